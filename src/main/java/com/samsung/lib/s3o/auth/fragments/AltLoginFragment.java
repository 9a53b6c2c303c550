/*
 * Shows a set of provider login buttons with the main provider's button hidden, and reports taps
 * to the parent fragment. The main provider comes from the arguments on first creation and from
 * saved state afterwards, and setMainProvider can change it later. Each button's view tag holds
 * its provider key: showAltProviders hides the button whose tag equals the main provider, and
 * onClick passes the tapped tag to the Delegate, which must be the parent fragment.
 */
package com.samsung.lib.s3o.auth.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.internal.utils.TypefaceUtil;

/**
 * A set of login buttons that represent only "alternative" providers.
 */
public class AltLoginFragment extends AbstractAuthFlowFragment implements View.OnClickListener {
    /**
     * The same key serves both the arguments bundle and the saved instance state.
     */
    private static final String ARG_MAIN_PROVIDER = "AltLoginFragment.mainProvider";

    private String mMainProvider;
    private Delegate mDelegate;

    /**
     * Buttons of the current view, set in onCreateView and cleared in onDestroyView.
     */
    private View[] mButtons;

    /**
     * Creates a fragment that hides the button of the main provider.
     *
     * @param mainProvider The main provider, whose button is hidden.
     * @return A new fragment.
     */
    public static AltLoginFragment newInstance(@NonNull String mainProvider) {
        Bundle args = new Bundle();
        args.putString(ARG_MAIN_PROVIDER, mainProvider);

        AltLoginFragment fragment = new AltLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public AltLoginFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only the parent fragment is checked, not the activity; attaching anywhere else throws.
        Fragment host = getParentFragment();
        if (host instanceof Delegate) {
            mDelegate = (Delegate) host;
        } else {
            throw new IllegalArgumentException("Must attach to Delegate implementation");
        }
    }

    @Override
    public void onDetach() {
        mDelegate = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments, so a value set through setMainProvider
        // survives recreation.
        if (savedInstanceState == null) {
            mMainProvider = getArguments().getString(ARG_MAIN_PROVIDER);
        } else {
            mMainProvider = savedInstanceState.getString(ARG_MAIN_PROVIDER);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARG_MAIN_PROVIDER, mMainProvider);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.s3o_fragment_alt_login, container, false);

        mButtons = findButtons(root, R.id.btn_login_google, R.id.btn_login_facebook, R.id.btn_login_samsung, R.id.btn_login_email);
        for (View button : mButtons) {
            button.setOnClickListener(this);
        }

        // Requires mMainProvider to be non-null, since showAltProviders calls equals on it.
        showAltProviders(mMainProvider, mButtons);

        TypefaceUtil.setTypeface("fonts/Montserrat-Regular.ttf", mButtons);

        return root;
    }

    @Override
    public void onDestroyView() {
        mButtons = null;
        super.onDestroyView();
    }


    @Override
    public void onClick(View v) {
        // The button's tag is its provider key, the same value compared against the main provider.
        String provider = (String) v.getTag();

        mDelegate.onAltProviderSelected(this, provider);
    }

    public void setMainProvider(String mainProvider) {
        mMainProvider = mainProvider;
        // Needs a live view: mButtons is null before onCreateView and after onDestroyView, and the
        // loop would fail on it.
        showAltProviders(mainProvider, mButtons);
    }

    private View[] findButtons(View root, @IdRes int... buttonIds) {
        View[] buttons = new View[buttonIds.length];
        for (int i = 0; i < buttonIds.length; i++) {
            buttons[i] = root.findViewById(buttonIds[i]);
        }
        return buttons;
    }

    private void showAltProviders(String mainProvider, View[] buttons) {
        for (View button : buttons) {
            // For example, if the main provider equals the Facebook button's tag, that button
            // becomes GONE and the other three stay VISIBLE; a button without a tag is never
            // hidden.
            boolean isMainProviderButton = mainProvider.equals(button.getTag());
            button.setVisibility((isMainProviderButton) ? View.GONE : View.VISIBLE);
        }
    }

    public interface Delegate {
        /**
         * Called when an alternative provider login button is pressed.
         *
         * @param caller The fragment that produced the event.
         * @param provider The key/tag of the button selected.
         */
        void onAltProviderSelected(AltLoginFragment caller, String provider);
    }
}
