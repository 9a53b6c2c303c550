/*
 * Shows a screen telling the user that the account just used to sign in differs from the one used
 * before, and lets them continue with it or sign in again. launch packs both emails, a token and a
 * guid into the fragment arguments and swaps the fragment into R.id.fragment_container.
 * onCreateView reads the two emails back to build an HTML message. onClick reads the email, token
 * and guid again and passes them to the host activity through Listener. Each screen view and each
 * button tap is tagged as a Localytics event, and the tap event carries a label naming the button.
 */
package com.samsung.lib.s3osamsung.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.lib.s3osamsung.R;
import com.samsung.lib.s3osamsung.utils.LocalyticsUtil;
import com.samsung.lib.s3osamsung.utils.ManifestMetadata;

import java.util.HashMap;
import java.util.Map;

public class WrongAccountFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys: launch writes all four and onCreateView and onClick read them back, so a
     * rename must change both sides.
     */
    private static final String EXTRA_PREVIOUS_SAMSUNG_EMAIL = "previous_samsung_email";
    private static final String EXTRA_CURRENT_SAMSUNG_EMAIL = "current_samsung_email";
    private static final String EXTRA_SAMSUNG_TOKEN = "samsung_token";
    private static final String EXTRA_SAMSUNG_GUID = "samsung_guid";

    /**
     * Set in onAttach and cleared in onDetach, so button taps reach the host only while attached.
     */
    private Listener mListener;

    /**
     * The values travel in the argument Bundle rather than in fields, so they survive the fragment
     * being recreated. The transaction replaces the current fragment without a back stack entry.
     */
    public static void launch(FragmentActivity activity,
                              String previousSamsungEmail,
                              String currentSamsungEmail,
                              String samsungToken,
                              String samsungGuid) {
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_PREVIOUS_SAMSUNG_EMAIL, previousSamsungEmail);
        arguments.putString(EXTRA_CURRENT_SAMSUNG_EMAIL, currentSamsungEmail);
        arguments.putString(EXTRA_SAMSUNG_TOKEN, samsungToken);
        arguments.putString(EXTRA_SAMSUNG_GUID, samsungGuid);

        Fragment fragment = new WrongAccountFragment();
        fragment.setArguments(arguments);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        // Hosts that do not implement Listener fail at attach time with a NullPointerException,
        // before any button can be tapped.
        if (activity == null || !(activity instanceof Listener)) {
            throw new NullPointerException("Activity must implement WrongAccountFragment.Listener");
        }
        this.mListener = (Listener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wrong_account, container, false);

        TextView title = (TextView)rootView.findViewById(R.id.tv_title);
        TextView wrongLoginAccountMessage = (TextView)rootView.findViewById(R.id.tv_wrong_login_account_message);

        // title_welcome_back holds one format placeholder; String.format puts the app label into
        // it, or an empty string when the label cannot be loaded.
        String textTitle = getString(R.string.title_welcome_back);
        textTitle = String.format(textTitle, ManifestMetadata.getApplicationName(getContext()));
        title.setText(textTitle);

        // The arguments come from launch; this code expects them to be present.
        final Bundle arguments = this.getArguments();
        final String currentSamsungEmail = arguments.getString(EXTRA_CURRENT_SAMSUNG_EMAIL);
        final String previousSamsungEmail = arguments.getString(EXTRA_PREVIOUS_SAMSUNG_EMAIL);

        // The message format takes the current email first and the previous email second. The
        // filled text is then parsed as HTML, so markup in the resource, such as bold tags, is
        // rendered.
        String textWrongLoginAccountMessage = getString(R.string.s3o_wrong_login_account_message);
        wrongLoginAccountMessage.setText(Html.fromHtml(
                    String.format(textWrongLoginAccountMessage, currentSamsungEmail, previousSamsungEmail)));

        View continueButton = rootView.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this);

        // Both buttons share this fragment as their click listener; onClick tells them apart by
        // view id.
        View reloriginButton = rootView.findViewById(R.id.btn_re_login_with_another_account);
        reloriginButton.setOnClickListener(this);

        logLocalytics();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Continue passes the current, unmatched email with the token and guid stored at launch,
        // so the host can finish login with the account just used.
        if (v.getId() == R.id.btn_continue) {
            final Bundle arguments = this.getArguments();
            this.mListener.onContinueUsingUnmatchedEmailToLogin(arguments.getString(EXTRA_CURRENT_SAMSUNG_EMAIL),
                                                                arguments.getString(EXTRA_SAMSUNG_TOKEN),
                                                                arguments.getString(EXTRA_SAMSUNG_GUID));

            // This label becomes the Button attribute of the CTA event.
            logLocalyticsForCTA("Continue");
        }
        else if (v.getId() == R.id.btn_re_login_with_another_account) {
            // Re-login passes no data; the host decides how to restart sign-in.
            this.mListener.onReloginUsingAnotherEmail();

            logLocalyticsForCTA("Re-login with another account");
        }
    }

    private void logLocalytics() {
        final Map<String, String> map = new HashMap<>();
        map.put(LocalyticsUtil.ATTR_PACKAGE_NAME, getActivity().getPackageName());
        LocalyticsUtil.tagEvent(LocalyticsUtil.EVENT_LANDING_WRONG_SAMSUNG_ACCOUNT_SCREEN, map);
    }

    /**
     * Builds the CTA event with the package name and the given button label, e.g. "Continue" or
     * "Re-login with another account".
     */
    private void logLocalyticsForCTA(String button) {
        final Map<String, String> map = new HashMap<>();
        map.put(LocalyticsUtil.ATTR_PACKAGE_NAME, getActivity().getPackageName());
        map.put(LocalyticsUtil.ATTR_BUTTON, button);
        LocalyticsUtil.tagEvent(LocalyticsUtil.EVENT_WRONG_SAMSUNG_ACCOUNT_CTA, map);
    }

    /**
     * Contract the host activity implements to act on the two choices offered by this screen.
     */
    public interface Listener {

        /**
         * Call when user want to re-login using another email
         */
        void onReloginUsingAnotherEmail();

        /**
         * Call when user want to continue using current email (unmatch) to login
         * @param samsungEmail unmatch samsung email
         * @param samsungToken samsung token
         * @param samsungGuid samsung guid
         */
        void onContinueUsingUnmatchedEmailToLogin(String samsungEmail, String samsungToken, String samsungGuid);
    }
}
