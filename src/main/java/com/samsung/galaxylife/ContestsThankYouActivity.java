/*
 * Thank-you screen that receives a contest and a configuration as Parcelable extras. When both are
 * present it reveals the share section and wires three share buttons. A tap records the share with
 * two analytics helpers, queues a shares request through the app's Volley queue, and opens a share
 * activity with a fixed hashtag.
 */
package com.samsung.galaxylife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.samsung.galaxylife.api.NullListener;
import com.samsung.galaxylife.api.shares.SharesRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.util.Appboy.AppboyUtil;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.fm.util.UtilsActions;
import com.samsung.galaxylife.models.Contest;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.RequestUtil;

public class ContestsThankYouActivity extends Activity {
	private static final String EXTRA_CONTEST = "contest";
	private static final String EXTRA_CONFIG = "config";

	private Contest mContest;
	private GLConfiguration mConfig;
	private ImageView mFacebookShareButton;
	private ImageView mInstagramShareButton;
	private ImageView mTwitterShareButton;
	
	public static Intent newIntent(Context context, Contest contest, GLConfiguration config) {
		Intent intent = new Intent(context, ContestsThankYouActivity.class);
		intent.putExtra(EXTRA_CONTEST, contest);
		intent.putExtra(EXTRA_CONFIG, config);

		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contests_thank_you);
		FontManager.setTypeface(this, "fonts/Roboto-Light.ttf", R.id.contests_thank_you, R.id.contests_thank_you_confirmation, R.id.contests_share);

		mFacebookShareButton = (ImageView) findViewById(R.id.contest_share_facebook);
		mInstagramShareButton = (ImageView) findViewById(R.id.contest_share_instagram);
		mTwitterShareButton = (ImageView) findViewById(R.id.contest_share_twitter);
		mContest = getIntent().getParcelableExtra(EXTRA_CONTEST);
		mConfig = getIntent().getParcelableExtra(EXTRA_CONFIG);

		// Without either extra the share views keep their layout visibility and the buttons get no
		// listeners, so shareContest, which uses mConfig, is never reached.
		if (null != mContest && null != mConfig) {
			findViewById(R.id.contests_share).setVisibility(View.VISIBLE);
			findViewById(R.id.contests_share_container).setVisibility(View.VISIBLE);
			setupSharing();
		}
	}
	
	private void setupSharing() {
		setupSharing(mTwitterShareButton, mContest, "twitter");
		setupSharing(mInstagramShareButton, mContest, "instagram");
		setupSharing(mFacebookShareButton, mContest, "facebook");
	}

	/**
	 * The method string serves as both the analytics label and the share target, so one listener
	 * per button carries it along.
	 */
	private void setupSharing(View view, final Contest contest, final String method) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				shareContest(contest, method);
			}
		});
	}
	
	private void shareContest(final Contest contest, final String method) {
		LocalyticsUtil.trackShare(contest, method);
        AppboyUtil.trackShare(this, contest, method);
		
		final RequestQueue queue = RequestUtil.getRequestQueue(this);
		// The response listener is a no-op and the error listener is null, so the outcome is
		// ignored and the share activity starts without waiting for it.
		queue.add(new SharesRequest(mConfig, contest.getId(), "contest", method, new NullListener<>(), null));
		
		UtilsActions.startShareActivity(this, contest, method, "#galaxylife");
	}
}
