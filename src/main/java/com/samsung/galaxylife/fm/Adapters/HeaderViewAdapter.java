/*
 * Builds a title-only pager that mirrors another PagerAdapter. The page count and each title are
 * read from the wrapped adapter at call time, and each page is a freshly inflated header view in
 * Roboto Light.
 */
package com.samsung.galaxylife.fm.Adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.galaxylife.R;
import com.samsung.galaxylife.fm.util.FontManager;

public class HeaderViewAdapter extends PagerAdapter {
    private Activity mActivity;
    private PagerAdapter mPages;

    public HeaderViewAdapter(Activity activity, PagerAdapter pages) {
        mActivity = activity;
        mPages = pages;
    }

    @Override
    public int getCount() {
        // One header page for each page of the home pager, named as that page.
        return mPages.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with a null parent, because the view is added to the container explicitly
        // below.
        final View view = mActivity.getLayoutInflater().inflate(
                R.layout.header_viewpager_item, null);

        FontManager.setTypeface(view, "fonts/Roboto-Light.ttf",
                R.id.header_text);

        ((TextView) view.findViewById(R.id.header_text))
                .setText(mPages.getPageTitle(position));

        // Returning the view itself as the key lets isViewFromObject match it by identity.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((TextView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
