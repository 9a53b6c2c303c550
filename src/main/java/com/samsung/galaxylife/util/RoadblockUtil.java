package com.samsung.galaxylife.util;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.samsung.galaxylife.ContestActivity;
import com.samsung.galaxylife.DealActivity;
import com.samsung.galaxylife.FeatureActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.fm.util.NetworkChecking;
import com.samsung.galaxylife.fm.util.UtilsActions;
import com.samsung.galaxylife.layout.ResizableImageView;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.Roadblock;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Object that can be used to populate a roadblock view based on roadblock content
 * settings.
 */
public class RoadblockUtil {
    private final Activity mActivity;
    private List<Roadblock> mRoadblocks;
    private List<Deal> mDeals;
    private int mIndex = 0;
    private static final String TAG = "RoadblockUtil";

    /**
     * Package-private constructor; use getInstance to create instances.
     * @param activity Activity with which the View will be associated for the start of
     *                 new activities.
     * @param roadblocks List of roadblock content.
     * @param deals List of deals which may be shown.
     */
    RoadblockUtil(Activity activity, List<Roadblock> roadblocks, List<Deal> deals) {
        mActivity = activity;
        mRoadblocks = roadblocks;
        mDeals = deals;
    }

    /**
     * Despite the name, a new instance is made on every call, so the rotation index is never
     * shared between callers.
     */
    public static synchronized RoadblockUtil getInstance(Activity activity, List<Roadblock> roadblocks, List<Deal> deals) {
        return new RoadblockUtil(activity, roadblocks, deals);
    }

    @Nullable
    public View getNext() {
        View view = null;
        Roadblock roadblock = getRoadblock();
        if (roadblock != null) {
            view = mActivity.getLayoutInflater().inflate(R.layout.roadblock, null);
            updateView(view, roadblock);
        }
        return view;
    }

    /**
     * Returns the next roadblock in the list.  If the list contains no roadblocks, null
     * is returned.
     */
    private Roadblock getRoadblock() {
        Roadblock roadblock = null;
        int count = mRoadblocks.size();
        if (count == 0) {
            roadblock = null;
        } else {
            // The index wraps, so calls cycle through the list. For example, with 3 roadblocks,
            // the 4th call returns the first roadblock again.
            if (mIndex >= count) {
                mIndex = 0;
            }
            roadblock = mRoadblocks.get(mIndex ++);
        }
        return roadblock;
    }

    /**
     * Update the properties of a roadblock with corresponding media from within the Galaxy
     * Life app.
     * @param view View corresponding to a roadblock.
     * @param roadblock Contains content associated with the roadblock.
     */
    private void updateView(View view, final Roadblock roadblock) {
        Log.d(TAG, "Showing roadblock " + roadblock.getId());
        ResizableImageView imageView = (ResizableImageView)view.findViewById(R.id.imageViewRoadBlock);

        Picasso.with(mActivity).load(roadblock.getImagePath()).into(imageView, null);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Offline taps only show a toast and are not tracked.
                if (NetworkChecking.noInternet(mActivity)) {
                    Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_LONG).show();
                } else {
                    LocalyticsUtil.trackRoadblock(roadblock);
                    Intent intent;
                    switch (roadblock.getType()) {
                        case ARTICLE:
                            intent = FeatureActivity.newIntent(mActivity, roadblock.getArticle());
                            mActivity.startActivity(intent);
                            break;

                        case EXTERNAL:
                            UtilsActions.goToLink(mActivity, roadblock.getExternalUrl());
                            break;

                        case FOR_YOU:
                        case COMING_SOON:
                        case PARTNER:
                            intent = DealActivity.newIntent(mActivity, roadblock.getDeal(), mDeals);
                            mActivity.startActivity(intent);
                            break;

                        case CONTEST:
                            intent = ContestActivity.newIntent(mActivity, roadblock.getId());
                            // SINGLE_TOP reuses a contest screen already on top instead of
                            // stacking a duplicate.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            mActivity.startActivity(intent);
                            break;

                        default:
                            break;
                    }
                }
            }
        });
    }
}
