/*
 * Shows a prompt to sign in with one social provider, chosen by the provider string passed to
 * newInstance, and hands the button click to the parent fragment. The parent must implement
 * Delegate. onAttach enforces this and keeps the reference until onDetach. The view shows the
 * provider's icon, title and button style, an optional title override from resources, and the
 * requesting app's icon when the package manager can find it.
 */
package com.samsung.lib.s3o.auth.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.internal.utils.TypefaceUtil;

public class SocialPromotionFragment extends AbstractAuthFlowFragment implements View.OnClickListener {
    private static final String ARG_PROVIDER = "SocialPromotionFragment.provider";

    private Delegate mDelegate;
    private String mProvider;

    /**
     * The provider is stored in the arguments Bundle so it survives fragment recreation;
     * onCreateView reads it back each time.
     */
    public static SocialPromotionFragment newInstance(@NonNull String initialProvider) {
        final Bundle args = new Bundle();
        args.putString(ARG_PROVIDER, initialProvider);
        final SocialPromotionFragment fragment = new SocialPromotionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final Fragment f = getParentFragment();
        // Attaching to a parent that is not a Delegate, or to no parent at all (null fails
        // instanceof), throws IllegalArgumentException.
        if (!(f instanceof Delegate)) {
            throw new IllegalArgumentException("Must attach to Delegate implementation");
        }

        mDelegate = (Delegate) f;
    }

    @Override
    public void onDetach() {
        // Cleared on detach so no reference to the parent outlives the attachment.
        mDelegate = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mProvider = getArguments().getString(ARG_PROVIDER);

        final View root = inflater.inflate(R.layout.s3o_fragment_social_promotion, container, false);
        final ImageView socialIconView = (ImageView) root.findViewById(R.id.s3o_img_social_icon);
        final ImageView requestorIconView = (ImageView) root.findViewById(R.id.s3o_img_requestor_icon);
        final TextView titleView = (TextView) root.findViewById(R.id.s3o_text_title);
        final View submitButton = root.findViewById(R.id.s3o_btn_submit);
        submitButton.setOnClickListener(this);

        // The recognised values are "samsung_account", "facebook" and "google". Any other string
        // leaves the layout's default icon, title and button background. A null provider makes the
        // string switch throw NullPointerException.
        switch (mProvider) {
            case "samsung_account":
                socialIconView.setImageResource(R.drawable.s3o_ic_samsung_48dp);
                titleView.setText(R.string.s3o_prompt_promote_samsung_account);
                submitButton.setBackgroundResource(R.drawable.s3o_button_background);
                break;
            case "facebook":
                socialIconView.setImageResource(R.drawable.s3o_ic_facebook_48dp);
                titleView.setText(R.string.s3o_prompt_promote_facebook);
                submitButton.setBackgroundResource(R.drawable.s3o_button_background_facebook);
                break;
            case "google":
                socialIconView.setImageResource(R.drawable.s3o_ic_google_48dp);
                titleView.setText(R.string.s3o_prompt_promote_google);
                submitButton.setBackgroundResource(R.drawable.s3o_button_background_google);
                break;
        }

        // A non-empty s3o_title_override resource replaces whichever provider-specific title was
        // set above.
        final String titleOverride = getString(R.string.s3o_title_override);
        if(!TextUtils.isEmpty(titleOverride)) {
            titleView.setText(titleOverride);
        }

        setRequestorDrawable(requestorIconView);

        TypefaceUtil.setTypeface("fonts/Montserrat-Light.ttf", titleView);
        TypefaceUtil.setTypeface("fonts/Montserrat-Regular.ttf", submitButton);
        TypefaceUtil.setTypeface(root, "fonts/Montserrat-Bold.ttf", R.id.s3o_text_by_concierge);

        return root;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.s3o_btn_submit) {
            // mProvider is the same string that chose the styling in onCreateView.
            mDelegate.doSocialLogin(mProvider);
        }
    }
    /**
     * The requester package name comes from the flow configuration. If the name is null or the
     * PackageManager cannot find the package, icon stays null. The view is then set to GONE,
     * taking no layout space, instead of showing an empty image.
     */
    private void setRequestorDrawable(@NonNull ImageView requestorIconView) {
        final String requestorPackageName = getConfiguration().getRequesterPackageName();
        final PackageManager pm = requestorIconView.getContext().getPackageManager();
        Drawable icon = null;
        if (requestorPackageName != null) {
            try {
                icon = pm.getApplicationIcon(requestorPackageName);
            } catch (PackageManager.NameNotFoundException e) {
                // no drawable for requester
            }
        }

        if (icon == null) {
            requestorIconView.setVisibility(View.GONE);
        } else {
            requestorIconView.setImageDrawable(icon);
            requestorIconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented by the parent fragment to run the sign-in for the given provider string.
     */
    public interface Delegate {
        void doSocialLogin(String provider);
    }
}
