/*
 * Shows a welcome screen with one setup button inside the host activity's R.id.fragment_container
 * and hands the button tap to the host activity through Listener. launch swaps the fragment in and
 * onAttach binds the host as listener. onCreateView builds the view and logs a landing event, and
 * onClick forwards the tap and logs a call-to-action event, both to Localytics. The listener
 * reference is held only between onAttach and onDetach.
 */
package com.samsung.lib.s3osamsung.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.lib.s3osamsung.R;
import com.samsung.lib.s3osamsung.utils.LocalyticsUtil;
import com.samsung.lib.s3osamsung.utils.ManifestMetadata;

import java.util.HashMap;
import java.util.Map;

public class SetupSamsungAcccountFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity cast to Listener in onAttach and cleared in onDetach, so taps reach the host
     * only while the fragment is attached.
     */
    private Listener mListener;

    /**
     * Replaces whatever fragment sits in R.id.fragment_container with a fresh instance; no back
     * stack entry is added, so Back does not return to the replaced fragment.
     */
    public static void launch(FragmentActivity activity) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container,
                            new SetupSamsungAcccountFragment());
        transaction.commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        // The host must implement Listener; any other activity fails here, at attach time, with a
        // NullPointerException rather than later on the first tap.
        if (activity == null || !(activity instanceof Listener)) {
            throw new NullPointerException("Activity must implement SamsungAuthFragment.Listener");
        }
        mListener = (Listener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setup_samsung_account, container, false);
        root.findViewById(R.id.btn_setup_samsung_account).setOnClickListener(this);

        TextView title = (TextView) root.findViewById(R.id.tv_title);
        // Fills the title's format placeholder with the app label, or with an empty string when
        // getApplicationName cannot load the label.
        String textTitle = getString(R.string.title_welcome_back, ManifestMetadata.getApplicationName(getContext()));
        title.setText(textTitle);

        // Runs each time the view is built, so a recreated view tags the landing event again.
        logLocalytics();

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_setup_samsung_account) {
            // The host is notified before the event is logged.
            this.mListener.onButtonSetupSamsungAccountClicked();

            logLocalyticsForCTA();
        }
    }

    /**
     * Tags the landing event with the host package name as its only attribute.
     */
    private void logLocalytics() {
        final Map<String, String> map = new HashMap<>();
        map.put(LocalyticsUtil.ATTR_PACKAGE_NAME, getActivity().getPackageName());
        LocalyticsUtil.tagEvent(LocalyticsUtil.EVENT_LANDING_SETUP_SAMSUNG_ACCOUNT_SCREEN, map);
    }

    private void logLocalyticsForCTA() {
        final Map<String, String> map = new HashMap<>();
        map.put(LocalyticsUtil.ATTR_PACKAGE_NAME, getActivity().getPackageName());
        LocalyticsUtil.tagEvent(LocalyticsUtil.EVENT_SETUP_SAMSUNG_ACCOUNT_CTA, map);
    }

    /**
     * Contract the host activity must implement to react to the setup button.
     */
    public interface Listener {

        /**
         * Call when user clicks on "Setup Samsung Account" Button
         */
        void onButtonSetupSamsungAccountClicked();
    }
}
