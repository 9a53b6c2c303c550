/*
 * Builds a two-page pager whose first page is always a deals fragment. The second page is a
 * rebates fragment when the configuration's rebates-country value is exactly "1", and an articles
 * fragment otherwise. Titles and fragments are kept in parallel arrays built once in the
 * constructor, so getCount, getItem and getPageTitle all index the same two positions.
 */
package com.samsung.galaxylife.fm.Adapters.HomeScreen;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.View;

import com.samsung.galaxylife.R;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fragments.ArticlesFragment;
import com.samsung.galaxylife.fragments.DealsFragment;
import com.samsung.galaxylife.fragments.RebateFragment;

public class ViewAdapterMain extends FragmentStatePagerAdapter {

    private Fragment[] fragments;
    private String[] title;

    public ViewAdapterMain(Context cntx, FragmentManager fm, GLConfiguration configuration) {
        super(fm);

        // The null check runs first, so equals is never called on null; a null value or any string
        // other than "1" takes the articles branch.
        if(configuration.getRebatesCountry()!=null && configuration.getRebatesCountry().equals("1"))
        {
            //Rebates support
            title = new String[] { cntx.getString(R.string.privileges), cntx.getString(R.string.rebates )};
            fragments = new Fragment[] { new DealsFragment(), new RebateFragment() };
        }
        else
        {
            title = new String[] { cntx.getString(R.string.privileges), cntx.getString(R.string.articles )};
            fragments = new Fragment[] { new DealsFragment(), new ArticlesFragment() };
        }

    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }


    /**
     * A fragment whose view has not been created returns null from getView and is skipped, so only
     * pages with a live view change visibility.
     */
    public void setVisibility(int visibility){

        for (int i = 0; i <getCount() ; i++) {
            View view = fragments[i].getView();
            if (view !=null){
                view.setVisibility(visibility);
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return title[position];
    }
}
