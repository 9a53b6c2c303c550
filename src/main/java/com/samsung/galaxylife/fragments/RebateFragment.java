/*
 * Shows the rebates screen: a join panel with promotional tiles for users who have not joined, and
 * an embedded web view of the rebates site for users who have. The configuration passed to
 * onConfigurationLoaded picks the path. Users with a join date get a RebateAuthRequest, whose
 * callback stores the RebateAuth and loads the site with identifying headers. Everyone else gets a
 * ShopbackOauthRequest, whose string result feeds a RebateTilesRequest that fills the tile images.
 * The proceed button, enabled only while the terms box is ticked, sends JoinRebatesRequest, and
 * its success chains into the same auth request. Every request goes out through RequestUtil, with
 * the attached activity as context.
 */
package com.samsung.galaxylife.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.samsung.galaxylife.BaseGLActivity;
import com.samsung.galaxylife.BaseGLFragment;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.api.rebates.JoinRebatesRequest;
import com.samsung.galaxylife.api.rebates.RebateAuthRequest;
import com.samsung.galaxylife.api.rebates.RebateTilesRequest;
import com.samsung.galaxylife.api.rebates.ShopbackOauthRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.util.Appboy.AppboyUtil;
import com.samsung.galaxylife.models.RebateAuth;
import com.samsung.galaxylife.models.RebateTile;
import com.samsung.galaxylife.util.RequestUtil;
import com.samsung.lib.s3o.S3OAccountManager;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network results come back through the final listener fields below, which read and write the view
 * fields set up in onCreateView, so none of them should run before the view exists.
 */
public class RebateFragment extends BaseGLFragment implements View.OnClickListener {

    /**
     * Null until onConfigurationLoaded runs; refreshRebateInfo checks for that before using it.
     */
    private GLConfiguration mConfig;

    /**
     * Stays null when the host activity is not a BaseGLActivity; the Volley callbacks test it
     * before touching the UI.
     */
    private BaseGLActivity mActivity;
    private Button mRebateRegister;
    private Button mRebateStart;
    private ProgressBar loadingProgress;

    private View mRebateIconsTop;
    private View mRebateIconsBottom;
    /**
     * Created in onCreateView and filled by showRebates, then sent again with every refresh;
     * repeated calls to showRebates overwrite the same keys.
     */
    private Map<String, String> extraHeaders;

    private boolean mChecked;
    /**
     * Same length as mRebateTilesLayout, index for index: slot i holds the view found by the id at
     * position i.
     */
    private ImageView[] mRebateTilesContent;
    private int[] mRebateTilesLayout;
    /**
     * Has to match the six ids listed in onCreateView, because the lookup loop and the tile loop
     * both run up to this count.
     */
    private int totalTiles = 6;

    private WebView webView;

    private TextView mEmail;
    private TextView mRebateTnc;

    private View mGuestView;
    private View mRebateTiles1;
    private View mRebateTiles2;
    private View mGLUserViewHeader;
    private View mGLUserViewFooter;

    private RelativeLayout navigationButtons;
    private ImageButton backButton;

    private ImageButton forwardButton;
    private static final String TAG = "RebateFragment";
    private RebateAuth mRebateAuth;

    @Override
    protected String getScreen() {
        return "RebateFragment";
    }

    /**
     * When set, showRebates loads this URL instead of the one from the RebateAuth.
     */
    public String SBUrl;

    /**
     * Signed-in users who have joined (non-empty join date) go straight to auth, and from there to
     * the web view. Signed-in users who have not joined see the join panel, and the tiles flow
     * starts. Guests see the guest panel with the same tiles flow.
     */
    @Override
    public void onConfigurationLoaded(GLConfiguration config) {
        Log.d("RebateFragment", "ConfigLoaded");
        mConfig = config;

        if (mConfig != null && !mConfig.getAccount().anonymous) {
            if (mConfig.getRebatesJoinDate() != null && !mConfig.getRebatesJoinDate().isEmpty()) {
                RequestUtil.execute(mActivity, new RebateAuthRequest(mConfig, mAuthCallback, mErrorCallback));
            } else {
                RequestUtil.execute(mActivity, new ShopbackOauthRequest(getActivity(), mConfig.getRebatesTiles(), Uri.parse(mConfig.getRebatesUrl()).getHost(), mShopbackAuthCallback, mErrorCallback));
                showSignedInView();
            }
        } else {
            showGuestView();
            RequestUtil.execute(mActivity, new ShopbackOauthRequest(getActivity(), mConfig.getRebatesTiles(), Uri.parse(mConfig.getRebatesUrl()).getHost(), mShopbackAuthCallback, mErrorCallback));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any other activity type leaves mActivity unset, so the callback null checks skip their
        // UI work.
        if (activity instanceof BaseGLActivity) {
            mActivity = (BaseGLActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rebate, container, false);
        Log.d("RebateFragment","viewcreated");
        webView = (WebView) view.findViewById(R.id.webview);

        navigationButtons = (RelativeLayout) view.findViewById(R.id.nav_container);
        backButton = (ImageButton) view.findViewById(R.id.nav_back_button);
        forwardButton = (ImageButton) view.findViewById(R.id.nav_forward_button);
        ImageButton refreshButton = (ImageButton) view.findViewById(R.id.nav_refresh_button);

        mRebateRegister = (Button) view.findViewById(R.id.rebate_register);
        mRebateStart = (Button) view.findViewById(R.id.rebate_proceed);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);

        // SRC_IN tints the spinner's drawable with the purple colour and keeps its shape.
        loadingProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.gl_purple), PorterDuff.Mode.SRC_IN);
        loadingProgress.setVisibility(ProgressBar.INVISIBLE);
        // Fills tile slot i from layout id i; a slot stays null if the id is not in this layout,
        // and the tiles callback skips null slots.
        mRebateTilesContent = new ImageView[totalTiles];

        mRebateTilesLayout = new int[]{
                R.id.rebate_tiles_content_1,
                R.id.rebate_tiles_content_2,
                R.id.rebate_tiles_content_3,
                R.id.rebate_tiles_content_4,
                R.id.rebate_tiles_content_5,
                R.id.rebate_tiles_content_6};

        for (int i = 0; i < totalTiles; i++) {
            mRebateTilesContent[i] = (ImageView) view.findViewById(mRebateTilesLayout[i]);
        }

        mEmail = (TextView) view.findViewById(R.id.rebate_email);
        mRebateTnc = (TextView) view.findViewById(R.id.rebate_tnc_text);
        mGLUserViewHeader = view.findViewById(R.id.rebate_gl_user_view_header);
        mGLUserViewFooter = view.findViewById(R.id.rebate_gl_user_view_footer);
        mGuestView = view.findViewById(R.id.rebate_guest_view);
        mRebateTiles1 = view.findViewById(R.id.rebate_tiles_1);
        mRebateTiles2 = view.findViewById(R.id.rebate_tiles_2);
        mRebateIconsTop = view.findViewById(R.id.rebate_icons_top);
        mRebateIconsBottom = view.findViewById(R.id.rebate_icons_bottom);

        CheckBox mRebateCheckbox = (CheckBox) view.findViewById(R.id.rebate_tnc_checkbox);

        mRebateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mChecked = isChecked;
                if (mChecked) {
                    mRebateStart.setEnabled(true);
                } else {
                    mRebateStart.setEnabled(false);
                }

            }
        });

        webView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // JavaScript and DOM storage are turned on for the rebates site, and it is sent its own
        // user agent string from resources.
        webSettings.setUserAgentString(getString(R.string.user_agent_shopback));
        extraHeaders = new HashMap<>();
        // setWebContentsDebuggingEnabled exists only from KitKat, and here it is further limited
        // to builds whose application flags mark them debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mRebateStart.setOnClickListener(this);
        mRebateRegister.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        // Starts the configuration load; the flow continues in onConfigurationLoaded once the
        // configuration arrives.
        this.initConfigurationLoader(1);

        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.rebate_proceed:
                // After a successful join, mSuccessCallback asks for rebate auth, and that
                // response opens the web view.
                RequestUtil.execute(mActivity, new JoinRebatesRequest(mConfig, mSuccessCallback, mErrorCallback));
                break;

            case R.id.rebate_register:
                // showSignedInView hides this button, so this path is only reachable from the
                // guest layout.
                S3OAccountManager.get(mActivity).addLoginAccount(mActivity, mActivity, null);
                break;

            case R.id.nav_back_button:
                if (webView.canGoBack()) {
                    webView.goBack();
                }

                break;

            case R.id.nav_forward_button:
                if (webView.canGoForward()) {
                    webView.goForward();
                }

                break;

            case R.id.nav_refresh_button:
                // Loading the current URL again, instead of a plain reload, sends extraHeaders
                // again with the request.
                webView.loadUrl(webView.getUrl(), extraHeaders);
                break;

            default:
                break;
        }
    }

    private void showGuestView() {
        mGuestView.setVisibility(View.VISIBLE);
        mGLUserViewHeader.setVisibility(View.GONE);
        mGLUserViewFooter.setVisibility(View.GONE);
    }

    /**
     * Uses the loaded profile and terms URL, so mConfig must already be set. The register button
     * is hidden because the user is already signed in.
     */
    private void showSignedInView() {
        mGuestView.setVisibility(View.VISIBLE);
        mEmail.setText(mConfig.getProfile().getEmail());

        // Builds an HTML anchor from the configured terms URL and the link label. It is passed as
        // the single MessageFormat argument to the rebate_tnc string, then rendered with
        // Html.fromHtml.
        String url = "<a href=\"" + mConfig.getRebatesTnc() + "\">" + getString(R.string.rebate_terms_tnc) + "</a>";
        mRebateTnc.setText(Html.fromHtml(MessageFormat.format(getString(R.string.rebate_tnc), url)));
        // Without LinkMovementMethod the rendered anchor would show up but ignore taps.
        mRebateTnc.setMovementMethod(LinkMovementMethod.getInstance());

        mGLUserViewHeader.setVisibility(View.VISIBLE);
        mGLUserViewFooter.setVisibility(View.VISIBLE);
        mRebateRegister.setVisibility(View.GONE);
    }

    /**
     * Needs mRebateAuth and the profile in mConfig. mAuthCallback stores the auth response before
     * calling here.
     */
    private void showRebates() {
        mGuestView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        try {
            // The rebate id is URL-encoded before it goes into a header. If encoding throws, the
            // rebate-id header is simply left out, or keeps its value from an earlier call.
            extraHeaders.put("rebate-id", URLEncoder.encode(mRebateAuth.getRebateId(), "utf-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        extraHeaders.put("account", mConfig.getProfile().getPublicId());
        extraHeaders.put("device-model", Build.MODEL);
        extraHeaders.put("email", mConfig.getProfile().getEmail());

        // For example, with SBUrl null the page comes from mRebateAuth.getRebateUrl(); with SBUrl
        // set, that URL is used instead, and the same headers go with it either way.
        webView.loadUrl(SBUrl == null ? mRebateAuth.getRebateUrl() : SBUrl, extraHeaders);
        navigationButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Fallback when no tile images can be shown: the two tile rows are hidden and the static icon
     * rows appear instead.
     */
    private void showNoTilesView() {
        mRebateTiles1.setVisibility(View.GONE);
        mRebateTiles2.setVisibility(View.GONE);
        mRebateIconsTop.setVisibility(View.VISIBLE);
        mRebateIconsBottom.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Asks for rebate auth again, and so reloads the web view, only when the configuration is
     * loaded and shows a join date. Otherwise it does nothing.
     */
    public void refreshRebateInfo() {
        if(mConfig != null) {
            if(mConfig.getRebatesJoinDate() != null && !mConfig.getRebatesJoinDate().isEmpty()) {
                RequestUtil.execute(mActivity, new RebateAuthRequest(mConfig, mAuthCallback, mErrorCallback));
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {

        /**
         * Starts true and is cleared by onPageFinished. The 60-second check in onPageStarted reads
         * it to decide whether to show the error toast. There is one flag per client, and nothing
         * sets it back to true.
         */
        boolean isTimeout = true;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself, which also keeps its
            // back/forward history. Returning true means this method has dealt with the URL.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // Only pages on the rebates host stay inside the WebView, except redirect links
                String host = Uri.parse(url).getHost();
                // For example, a link whose host matches the configured rebates host and whose
                // path has no "/redirect/" returns false and stays in the view. A link to any
                // other host opens in an outside app through ACTION_VIEW.
                if (host != null && host.equalsIgnoreCase(Uri.parse(mConfig.getRebatesUrl()).getHost())) {
                    if(url.contains("/redirect/")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            } else if (url.startsWith("mailto:")) {
                // mailto links go to an email app through ACTION_SENDTO.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Any other scheme is taken as handled and never loaded.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Show an error if the page has not finished loading within a minute
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Sleeps 60000 ms (one minute) on a background thread so the UI thread is
                        // never blocked.
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The check goes back to the UI thread, because views and toasts must be
                    // touched there. isAdded stops getResources from being called after the
                    // fragment has been detached.
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                                if (isTimeout && isAdded()) {
                                    loadingProgress.setVisibility(ProgressBar.INVISIBLE);
                                    Toast.makeText(mActivity, getResources().getString(R.string.gl_error_generic_message), Toast.LENGTH_LONG).show();
                                }

                        }

                    });
                }
            }).start();

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Marks the load as done so the pending timeout check does nothing.
            isTimeout = false;
            loadingProgress.setVisibility(ProgressBar.INVISIBLE);
            // Back and forward buttons follow the WebView history after each page, so they can
            // only be tapped when there is a page to move to.
            if (!webView.canGoBack()) {
                backButton.setEnabled(false);
                backButton.setClickable(false);
            } else {
                backButton.setEnabled(true);
                backButton.setClickable(true);
            }

            if (!webView.canGoForward()) {
                forwardButton.setEnabled(false);
                forwardButton.setClickable(false);
            } else {
                forwardButton.setEnabled(true);
                forwardButton.setClickable(true);
            }
        }

        /**
         * Every HTTP authentication challenge, for any host or realm, is answered by proceeding
         * with the fixed credential strings below.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              @NonNull HttpAuthHandler handler, String host, String realm) {
            handler.proceed("HTTP_AUTH_USERNAME", "HTTP_AUTH_PASSWORD");
        }
    }

    /**
     * Join succeeded: the registration event is tracked, then rebate auth is requested, which
     * leads on to showRebates.
     */
    private final Response.Listener<JSONObject> mSuccessCallback = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            if (mActivity != null) {
                AppboyUtil.trackRegisterRebate(mActivity);
                RequestUtil.execute(mActivity, new RebateAuthRequest(mConfig, mAuthCallback, mErrorCallback));
            }
        }
    };

    /**
     * Tile images load only while the fragment still has an activity. Empty data, a missing "data"
     * key, or a JSON parse error all fall back to showNoTilesView.
     */
    private final Response.Listener<JSONObject> mTilesSuccessCallback = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            if (response.has("data")) {
                if (getActivity() != null) {
                    try {
                        JSONArray data = response.getJSONArray("data");
                        if (data.length() > 0) {
                            // RebateTile is built from the whole data array, and its URL list is
                            // read by tile index.
                            RebateTile rebateTile = new RebateTile(data);
                            List<String> rebateUrls = rebateTile.getmRebateTiles();
                            for (int i = 0; i < totalTiles; i++) {
                                // Each image is resized to its view's measured size. A view that
                                // has not been laid out yet reports 0 and is skipped; centerInside
                                // keeps the whole image inside those bounds.
                                if (mRebateTilesContent[i] != null && mRebateTilesContent[i].getWidth() > 0 && mRebateTilesContent[i].getHeight() > 0) {
                                    Picasso.with(getActivity()).load(rebateUrls.get(i)).resize(mRebateTilesContent[i].getWidth(), mRebateTilesContent[i].getHeight()).centerInside().into(mRebateTilesContent[i]);
                                }
                            }
                        } else {
                            showNoTilesView();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showNoTilesView();
                    }
                }
            } else {
                showNoTilesView();
            }
        }
    };

    /**
     * Shared by the join, auth and Shopback OAuth requests, so the log text names the join request
     * whichever one failed.
     */
    private final Response.ErrorListener mErrorCallback = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Hands the error to the base fragment first, then logs it and shows a short toast if
            // an activity is attached.
            handleErrorResponse(error);
            Log.e("RebateFragment", "Rebate Join error", error);
            if (mActivity != null) {
                Toast.makeText(mActivity, R.string.gl_error_generic_message, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same handling as mErrorCallback, but the tile rows are also swapped for the static icons.
     */
    private final Response.ErrorListener mTilesErrorCallback = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            handleErrorResponse(error);
            Log.e("RebateFragment", "Rebate get tiles error", error);
            if (mActivity != null) {
                Toast.makeText(mActivity, R.string.gl_error_generic_message, Toast.LENGTH_SHORT).show();
                showNoTilesView();
            }
        }
    };

    private final Response.Listener<RebateAuth> mAuthCallback = new Response.Listener<RebateAuth>() {

        @Override
        public void onResponse(RebateAuth response) {
            if (mActivity != null) {
                // Stored before showRebates, which reads it for the rebate id and URL.
                mRebateAuth = response;
                AppboyUtil.trackJoinRebate(mActivity);
                showRebates();
            }
        }
    };

    /**
     * The string result of the Shopback OAuth request is passed unchanged into the tiles request,
     * together with the tiles setting and the host of the rebates URL.
     */
    private final Response.Listener<String> mShopbackAuthCallback = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            if (getActivity() != null) {
                RequestUtil.execute(mActivity, new RebateTilesRequest(getActivity(), mConfig.getRebatesTiles(), Uri.parse(mConfig.getRebatesUrl()).getHost(), response, mTilesSuccessCallback, mTilesErrorCallback));
            }
        }
    };

    /**
     * Inside the anonymous listeners, super would point at the listener's own parent type. This
     * method lets them reach the fragment superclass's onErrorResponse.
     */
    private void handleErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
    }
}
