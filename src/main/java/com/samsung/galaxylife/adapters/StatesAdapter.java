/*
 * Feeds a list of regions into rows that show each region's name and a tick for the chosen one.
 * The chosen region lives in the shared static UtilsLocation.chosenState, so it outlives any
 * single bind and is visible to other code. selectedView remembers which row view currently shows
 * the highlight. getView first resets each row to plain, then highlights it again when its name
 * matches the chosen region. A click toggles that choice, and picking a new region calls back the
 * owning DealsFragment.
 */
package com.samsung.galaxylife.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.galaxylife.R;
import com.samsung.galaxylife.fm.datamodels.Region;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.fm.util.UtilsImages_Screens_Pixels;
import com.samsung.galaxylife.fm.util.UtilsLocation;
import com.samsung.galaxylife.fragments.DealsFragment;

import java.util.ArrayList;
import java.util.List;

public class StatesAdapter extends BaseAdapter {

    private static final String TAG = "StatesAdapter";

    /**
     * The adapter keeps its own list; the add and set methods copy the caller's regions into it
     * with addAll instead of keeping the caller's list.
     */
    private List<Region> mRegions;
    private DealsFragment mFragment;
    private Activity mActivity;

    /**
     * Row view that now shows the highlight, or null; it is compared by identity with recycled and
     * clicked views.
     */
    private View selectedView;

    public StatesAdapter(DealsFragment aFragment) {
        mFragment = aFragment;
        // The activity is read once here and is used later only for the dp-to-pixel conversion in
        // getView.
        mActivity = mFragment.getActivity();
        mRegions = new ArrayList<Region>();
    }

    public StatesAdapter(DealsFragment aFragment, List<Region> aRegions) {
        this(aFragment);
        addItems(aRegions);
    }

    public void clearItems(){
        mRegions.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears, then lets addItems refill the list and send the single change notification.
     */
    public void setRegions(List<Region> aRegions){
        mRegions.clear();
        addItems(aRegions);
    }

    public void addItems(List<Region> aRegions){
        mRegions.addAll(aRegions);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mRegions.size();
    }

    @Override
    public Object getItem(int aPosition) {
        return mRegions.get(aPosition);
    }

    @Override
    public long getItemId(int aPosition) {
        // The position doubles as the id, so ids do not stay the same when the list changes.
        return aPosition;
    }

    /**
     * Makes the name bold and shows the tick; clearHighlight undoes both but hides the tick with
     * GONE.
     */
    public void highlight(View v) {
        FontManager.setTypeface(v, Typeface.BOLD, "fonts/Roboto-Light.ttf", R.id.state_name);
        v.findViewById(R.id.tick).setVisibility(View.VISIBLE);
    }

    public void clearHighlight(View v) {
        FontManager.setTypeface(v, "fonts/Roboto-Light.ttf", R.id.state_name);
        v.findViewById(R.id.tick).setVisibility(View.GONE);
    }

    static class ViewHolder {
        TextView stateNameTextView;
        ImageView tickImageView;
    }

    @Override
    public View getView(int aPosition, View v, ViewGroup vgParent) {
        ViewHolder localViewHolder;

        if (v == null) {
            v = LayoutInflater.from(vgParent.getContext()).inflate(R.layout.state_row, vgParent, false);

            localViewHolder = new ViewHolder();
            localViewHolder.stateNameTextView = (TextView) v.findViewById(R.id.state_name);
            localViewHolder.tickImageView = (ImageView) v.findViewById(R.id.tick);
            v.setTag(localViewHolder);
        } else {
            localViewHolder = (ViewHolder) v.getTag();
        }

        final Region region = mRegions.get(aPosition);

        localViewHolder.stateNameTextView.setText(region.getName());
        localViewHolder.tickImageView.setVisibility(View.INVISIBLE);  // make invisible for "initial" state
        // The typeface is reset too, because a recycled view may still be bold from highlighting
        // another region.
        FontManager.setTypeface(v, "fonts/Roboto-Light.ttf", R.id.state_name);

        // Regions are matched by name rather than by object, so any Region with the same name
        // highlights this row.
        Region chosenRegion = UtilsLocation.chosenState;
        if (null != chosenRegion && chosenRegion.getName().equals(region.getName())){ // null check as this is executed first time when chosenState is null
            highlight(v);
            selectedView = v;
        } else if (selectedView == v) {
            selectedView = null;
        }

        int paddingLeft = (int)UtilsImages_Screens_Pixels.convertDpToPixel(15, mActivity);
        int paddingNormal = (int)UtilsImages_Screens_Pixels.convertDpToPixel(8, mActivity);
        localViewHolder.stateNameTextView.setPadding(paddingLeft,paddingNormal,paddingNormal,paddingNormal);

        // A new listener is set on every bind so it captures this position's region; its v
        // parameter is the clicked row and shadows the outer one.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old highlight is cleared first in both branches, so tapping the selected row
                // again deselects it without calling the fragment.
                if (null != selectedView) clearHighlight(selectedView);

                if (selectedView == v) { // reset chosen state
                    UtilsLocation.chosenState = null;
                    selectedView = null;
                } else { // set new chosen state
                    UtilsLocation.chosenState = region;
                    highlight(v);
                    selectedView = v;
                    mFragment.onStateSelected();
                }
            }
        });

        return v;
    }

}
