/*
 * Shows up to nine interests in a fixed grid, lets the user tick any of them, and posts the ticked
 * ones, finishing with RESULT_OK once the post succeeds. Everything waits on the configuration:
 * onCreate starts its loader, and onConfigurationLoaded stores it and then either fills the grid
 * from a list passed in the intent or loads /api/interests through ResourceListLoader. The shared
 * state is mSelectedInterests: populateGrid seeds it with interests already marked, the checkbox
 * listeners add and remove entries, enableBtn ties the button's state and label to whether it is
 * empty, and postPreferences turns it into the JSON array sent by InterestsRequest.
 */
package com.samsung.galaxylife.fm.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.samsung.galaxylife.BaseGLActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.api.ResourceList;
import com.samsung.galaxylife.api.interests.InterestsRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.datamodels.Interest;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.loaders.RequestLoader;
import com.samsung.galaxylife.loaders.ResourceListLoader;
import com.samsung.galaxylife.util.ActionBarUtil;
import com.samsung.galaxylife.util.DebugLogger;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.RequestUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestActivity extends BaseGLActivity
        implements Response.Listener<JSONObject>, Response.ErrorListener {
    /**
     * The same key writes the extra in newInstance and reads it in onConfigurationLoaded.
     */
    private static final String ARG_INTERESTS = "mDeal";
    private static final String TAG = "DialogPrivileges";
    private static final int LOADER_CONFIG = 1;
    private static final int LOADER_INTERESTS = 2;

    private View[] mGridItems;
    private TextView mUpdateBtn;
    private List<Interest> mSelectedInterests;
    private GLConfiguration mConfig;

    /**
     * A null list still puts the extra, so onConfigurationLoaded shows the back arrow and then
     * loads interests from the server.
     */
    public static Intent newInstance(Context context, List<Interest> interests) {
        Intent intent = new Intent(context, InterestActivity.class);
        // The cast requires an ArrayList; any other List implementation throws ClassCastException
        // here.
        intent.putParcelableArrayListExtra(ARG_INTERESTS, (ArrayList<? extends Parcelable>) interests);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interest);

        // Created before any loader starts, since populateGrid, the listeners and onResume all
        // read it.
        mSelectedInterests = new ArrayList<Interest>();

        // Nine slots fixed by the layout; populateGrid fills them in list order.
        mGridItems = new View[]{
                findViewById(R.id.item1),
                findViewById(R.id.item2),
                findViewById(R.id.item3),
                findViewById(R.id.item4),
                findViewById(R.id.item5),
                findViewById(R.id.item6),
                findViewById(R.id.item7),
                findViewById(R.id.item8),
                findViewById(R.id.item9)
        };

        mUpdateBtn = (TextView) findViewById(R.id.okTextView);
        mUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postPreferences();
            }
        });

        FontManager.setTypeface(this, "fonts/Roboto-Light.ttf",
                R.id.titleTextView, R.id.okTextView);

        // No interests are fetched until this configuration load reports back.
        initConfigurationLoader(LOADER_CONFIG);
    }

    private void populateGrid(List<Interest> interests) {
        int position = 0;
        for (final Interest interest : interests) {
            // Extra interests are dropped: with 12 interests, positions 0 to 8 are filled and the
            // last three are never shown.
            if (position >= mGridItems.length) {
                break;
            }

            final View currentRow = mGridItems[position];
            ((TextView) currentRow.findViewById(R.id.text)).setText(interest.getName());
            final ImageView picture = ((ImageView) currentRow.findViewById(R.id.image));
            Picasso.with(this).load(interest.getIconPath())
                    .placeholder(R.drawable.interest_placeholder)
                    .into(picture);

            final CheckBox interestCheck = ((CheckBox) currentRow.findViewById(R.id.interestCheck));

            FontManager.setTypeface(currentRow, "fonts/Roboto-Regular.ttf", R.id.text);

            // Tapping the row clicks the checkbox, so the change goes through its listener and the
            // selection list stays in step.
            currentRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    interestCheck.performClick();
                }
            });
            // Runs before this interest's listener is attached below, so that listener does not
            // see it; already-marked interests are added to the list directly instead.
            interestCheck.setChecked(interest.isInterested());
            if (interest.isInterested()) {
                mSelectedInterests.add(interest);
                interestCheck.setChecked(true);
                enableBtn();
            }

            interestCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        mSelectedInterests.add(interest);
                    } else {
                        // remove(Object) drops the first entry equal to this interest.
                        mSelectedInterests.remove(interest);
                    }
                    enableBtn();
                }
            });

            ++position;
        }
    }

    private void enableBtn() {
        // An empty selection disables the button and shows the pick_as_many text; one or more
        // entries enable it and show discover_privileges.
        mUpdateBtn.setEnabled(!mSelectedInterests.isEmpty());
        if (mUpdateBtn.isEnabled()) {
            mUpdateBtn.setText(R.string.discover_privileges);
        } else {
            mUpdateBtn.setText(R.string.pick_as_many);
        }
    }

    private void postPreferences() {
        // Tracked before the request is queued, so it is recorded even if the post later fails.
        LocalyticsUtil.trackInterestChanged(mSelectedInterests);
        RequestQueue queue = RequestUtil.getRequestQueue(this);
        // The activity is both the success listener and the error listener: onResponse finishes
        // it, while onErrorResponse keeps it open and shows a toast.
        queue.add(new InterestsRequest(mConfig, jsonInterests(), this, this));
    }

    private JSONArray jsonInterests() {
        JSONArray jsonArray = new JSONArray();
        try {
            for (Interest interest : mSelectedInterests) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", interest.getId());
                // Only ticked interests are sent, each marked true; unticked ones are left out
                // rather than sent as false.
                jsonObject.put("interested", true);
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            DebugLogger.log("TEST", "Failed to parse selected interests.");
        }
        return jsonArray;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        Toast.makeText(this, R.string.error_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        // Lets an activity that started this one for a result see that the selection was saved.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onConfigurationLoaded(GLConfiguration config) {
        mConfig = config;

        // With the extra present, a back arrow is shown and a passed list is used directly; a null
        // list falls back to the server load.
        if (getIntent().hasExtra(ARG_INTERESTS)) {
            new ActionBarUtil.ActionBarBuilder(this)
                    .setArrow(R.drawable.btn_back)
                    .build();
            List<Interest> interestList = getIntent().getParcelableArrayListExtra(ARG_INTERESTS);
            if(interestList==null){
                getLoaderManager().initLoader(LOADER_INTERESTS,
                        ResourceListLoader.createArguments(
                                "/api/interests",
                                Interest.FACTORY,
                                config),
                        new InterestsLoaderCallback());
            }
            else {
                populateGrid(getIntent().getParcelableArrayListExtra(ARG_INTERESTS));
            }
        } else {
            // Without the extra, the action bar is hidden and interests always come from the
            // server.
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            getLoaderManager().initLoader(LOADER_INTERESTS,
                    ResourceListLoader.createArguments(
                            "/api/interests",
                            Interest.FACTORY,
                            config),
                    new InterestsLoaderCallback());
        }
    }

    /**
     * A configuration failure is ignored, so mConfig stays null, no interest load starts and the
     * grid stays empty.
     */
    @Override
    protected void onConfigurationError(GLConfigurationLoader loader, Exception e) {
    }

    /**
     * onResume runs before the first config load finishes; until then onConfigurationLoaded starts
     * this loader.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with the same id instead of starting a new one;
        // once anything is selected, this reload is skipped.
        if(mConfig != null && mSelectedInterests.isEmpty()){
            getLoaderManager().initLoader(LOADER_INTERESTS,
                    ResourceListLoader.createArguments(
                            "/api/interests",
                            Interest.FACTORY,
                            mConfig),
                    new InterestsLoaderCallback());
        }
    }

    @Override
    protected String getScreen() {
        return "InterestActivity";
    }

    private class InterestsLoaderCallback
            extends RequestLoader.Callbacks<ResourceList<Interest>> {
        @Override
        public RequestLoader<ResourceList<Interest>> onCreateLoader(int id, Bundle args) {
            return new ResourceListLoader<Interest>(InterestActivity.this, args);
        }

        @Override
        public void onLoadSuccess(
                RequestLoader<ResourceList<Interest>> loader,
                ResourceList<Interest> response) {
            populateGrid(response.getItems());
        }

        @Override
        public void onLoadError(
                RequestLoader<ResourceList<Interest>> loader,
                Exception error) {
            // Load failures are only logged; the grid stays unfilled and the user sees no message.
            Log.w(TAG, "Failed to load items", error);
        }
    }
}
