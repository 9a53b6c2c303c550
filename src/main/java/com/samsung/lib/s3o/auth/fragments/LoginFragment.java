/*
 * Picks a main provider, themes the header for it, and installs a promotion child for that
 * provider plus an alternative-login child. Choosing a social provider launches
 * SocialLoginActivity for a result. The returned credentials become a SocialLoginDialogFragment
 * task, shown in onResume, whose result adds the account to the flow or shows a resolution screen
 * or an error. Choosing email swaps the main child for the email/password form. Two analytics
 * events run alongside: "viewed" for the screen, and EVENT_AUTH_ATTEMPT, timed from the external
 * provider request through the server request.
 */
package com.samsung.lib.s3o.auth.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.activities.SocialLoginActivity;
import com.samsung.lib.s3o.auth.dialogs.BaseTaskDialogFragment;
import com.samsung.lib.s3o.auth.dialogs.SamsungAuthDialogFragment;
import com.samsung.lib.s3o.auth.dialogs.SocialLoginDialogFragment;
import com.samsung.lib.s3o.auth.utils.AlertUtils;
import com.samsung.lib.s3o.internal.utils.TypefaceUtil;

/**
 * S3O authentication screen.
 */
public class LoginFragment extends AbstractAuthFlowFragment
        implements BaseTaskDialogFragment.Listener, SocialPromotionFragment.Delegate, AltLoginFragment.Delegate {

    /**
     * Request code matched in onActivityResult for the social login activity.
     */
    private static final int REQUEST_SOCIAL_LOGIN = 1;

    private static final String STATE_MAIN_PROVIDER = "LoginFragment.mainProvider";

    private static final String FRAG_TASK = "LoginFragment.task";
    private static final String FRAG_DIALOG = "LoginFragment.dialog";

    // Event key to time duration between start/end of request for auth with external provider
    private static final String EVENT_AUTH_ATTEMPT = "authAttempt";


    /**
     * Provider whose header and child fragments are shown; it is saved across configuration
     * changes under STATE_MAIN_PROVIDER.
     */
    private String mMainProvider;
    /**
     * Task waiting to be shown in onResume. onActivityResult sets it and runs before the fragment
     * resumes, a point at which showing a dialog right away can fail because state is already
     * saved.
     */
    private BaseTaskDialogFragment mNextTask;

    @Nullable
    @Override
    protected String getScreenName() {
        return "Auth Options";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.s3o_fragment_login, container, false);

        boolean multipleProviders = getResources().getBoolean(R.bool.s3o_multiple_providers);
        if (!multipleProviders) {
            // If a single provider is enabled, always start with 'samsung_account' and hide alt
            // providers fragment
            setMainProvider("samsung_account");
            v.findViewById(R.id.s3o_text_or).setVisibility(View.GONE);
            v.findViewById(R.id.s3o_fragment_alt_login).setVisibility(View.GONE);
        } else {
            // In multi-provider mode, saved state wins over an existing mMainProvider, and device
            // accounts are consulted only when neither is set.
            if (savedInstanceState != null) {
                // Restore provider that was active before config change
                setMainProvider(savedInstanceState.getString(STATE_MAIN_PROVIDER));
            } else if (mMainProvider == null) {
                // Find the best provider to show to the user based on the accounts that are
                // configured on the device.
                setMainProvider(resolveMainProvider(getContext()));
            }
        }

        FragmentManager fm = getChildFragmentManager();
        // Checking the container first avoids adding a second pair of children when the child
        // fragment manager restores them after recreation.
        if (fm.findFragmentById(R.id.s3o_fragment_main_login) == null) {
            // Install the main and alternative login child fragments
            fm.beginTransaction()
                    .add(R.id.s3o_fragment_main_login, SocialPromotionFragment.newInstance(mMainProvider))
                    .add(R.id.s3o_fragment_alt_login, AltLoginFragment.newInstance(mMainProvider))
                    .commit();
        }

        TypefaceUtil.setTypeface(v, "fonts/Montserrat-Regular.ttf", R.id.s3o_text_or);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save main provider
        outState.putString(STATE_MAIN_PROVIDER, mMainProvider);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Not restarted when onStop kept the event across a configuration change.
        if (!hasEvent("viewed")) {
            getEvent("viewed").startDurationBucketed();
        }
    }

    @Override
    public void onStop() {
        if (!getActivity().isChangingConfigurations()) {
            popEvent("viewed").stopDurationBucketed().tag("Auth Options Viewed");
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SOCIAL_LOGIN: {
                // The external request timer stops on every result, whether it succeeded or not.
                getEvent(EVENT_AUTH_ATTEMPT).stopExternalProviderRequest();
                if (resultCode == Activity.RESULT_OK) {
                    // Successfully authenticated with provider, prepare task fragment to complete
                    // sign in with S3O
                    getEvent(EVENT_AUTH_ATTEMPT).startChinchillaRequest();
                    // Reads the account name, token and provider extras from the result; mNextTask
                    // defers the task to onResume.
                    String email =
                            data.getStringExtra("com.samsung.lib.s3o.auth.activities.accountName");
                    String secret =
                            data.getStringExtra("com.samsung.lib.s3o.auth.activities.accessToken");
                    String provider =
                            data.getStringExtra("com.samsung.lib.s3o.auth.activities.provider");
                    mNextTask = SocialLoginDialogFragment.newInstance(email, secret, provider);
                } else {
                    // Auth attempt failed, save event
                    popEvent(EVENT_AUTH_ATTEMPT).tagAuthAttempt();
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared after showing so that each result shows its task only once.
        if (mNextTask != null) {
            mNextTask.show(this, FRAG_TASK);
            mNextTask = null;
        }
    }

    /**
     * Stores the provider and picks its header background; for example, "email" selects
     * s3o_bg_email_header and any unlisted value selects the concierge pink colour. mainProvider
     * must be non-null, because a switch on a null String throws NullPointerException.
     */
    public void setMainProvider(String mainProvider) {
        mMainProvider = mainProvider;
        // Update theme for the appropriate provider
        int headerRes;
        switch (mainProvider) {
            case "google":
                headerRes = R.drawable.s3o_bg_google_header;
                break;
            case "facebook":
                headerRes = R.color.s3o_facebook_blue;
                break;
            case "samsung_account":
                headerRes = R.color.s3o_samsung_blue;
                break;
            case "email":
                headerRes = R.drawable.s3o_bg_email_header;
                break;
            default:
                headerRes = R.color.s3o_concierge_pink;
                break;
        }
        getAuthFlowControl().setHeaderBackgroundResource(headerRes);
    }

    @Override
    public void doSocialLogin(String provider) {
        Activity activity = getActivity();
        // Counts the attempt and starts its external-request timer before launching;
        // onActivityResult stops the timer.
        getEvent(EVENT_AUTH_ATTEMPT).countAttempt().setSubmissionPending().setAuthProvider(provider).startExternalProviderRequest();

        Intent intent = null;

        // If requester exists and can respond to social login flow, default to using requester's implementation
        String requesterPackage = getConfiguration().getRequesterPackageName();
        if (requesterPackage != null) {
            intent = buildSocialLoginIntent(provider, requesterPackage);
            // The requester's package is used only if it actually declares SocialLoginActivity; an
            // empty query result falls back to this app's own package.
            if (activity.getPackageManager().queryIntentActivities(intent, 0).size() == 0) {
                intent = null;
            }
        }

        // Otherwise, use same package as current login activity
        if (intent == null) {
            intent = buildSocialLoginIntent(provider, activity.getPackageName());
        }

        // The result comes back to this fragment's onActivityResult under REQUEST_SOCIAL_LOGIN.
        startActivityForResult(intent, REQUEST_SOCIAL_LOGIN);
    }

    @Override
    public void onAltProviderSelected(AltLoginFragment altLoginFragment, String provider) {
        // Email swaps the main child for the email form and passes the new provider to both the
        // header and the alternative list. The three social providers launch login, and unknown
        // values are ignored.
        switch (provider) {
            case "email": {
                setMainProvider(provider);
                altLoginFragment.setMainProvider(provider);
                // Show email and password fields
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.s3o_fragment_main_login, EmailSignInFragment.newInstance())
                        .commit();
            }
            break;
            case "google":
            case "facebook":
            case "samsung_account":
                doSocialLogin(provider);
                break;
        }
    }

    private Intent buildSocialLoginIntent(String provider, String packageName) {
        Intent intent = new Intent();
        // Targets SocialLoginActivity by explicit class name in the given package and passes the
        // provider as an extra.
        intent.setClassName(packageName, SocialLoginActivity.class.getName());
        intent.putExtra("com.samsung.lib.s3o.auth.activities.provider", provider);
        return intent;
    }

    @Override
    public void onTaskDialogCompleted(BaseTaskDialogFragment taskFragment) {
        // The social login task completes sign-in; the Samsung re-auth after a stale token retries
        // it with the fresh token.
        if (taskFragment instanceof SocialLoginDialogFragment) {
            popEvent(EVENT_AUTH_ATTEMPT).stopChinchillaRequest().setSubmissionSuccess().tagAuthAttempt();
            // After a successful callback from social login, complete auth flow
            SocialLoginDialogFragment loginTaskFragment = (SocialLoginDialogFragment) taskFragment;
            getAuthFlowControl().addAccount(loginTaskFragment.getAccountData());
        } else if (taskFragment instanceof SamsungAuthDialogFragment) {
            // A completed re-auth supplies fresh credentials, so a new social login task is shown
            // and a new server-request timing starts on the still-open attempt event.
            SamsungAuthDialogFragment authTask = (SamsungAuthDialogFragment) taskFragment;
            getEvent(EVENT_AUTH_ATTEMPT).startChinchillaRequest();
            SocialLoginDialogFragment.newInstance(authTask.getAccountName(), authTask.getAccessToken(),
                    authTask.getProvider()).show(this, FRAG_TASK);
        }
    }

    @Override
    public void onTaskDialogError(BaseTaskDialogFragment taskFragment, Throwable error) {
        if (taskFragment instanceof SocialLoginDialogFragment) {
            popEvent(EVENT_AUTH_ATTEMPT).stopChinchillaRequest().setSubmissionFailure(error).tagAuthAttempt();
            SocialLoginDialogFragment loginTask = (SocialLoginDialogFragment) taskFragment;
            // A resolution is preferred over an alert: a task dialog is shown as a child task and
            // any other fragment is navigated to. Errors from other tasks go straight to the
            // alert.
            Fragment resolutionFragment = loginTask.getResolutionFragment();
            if (resolutionFragment != null) {
                // Show resolution fragment instead of an error alert
                if (resolutionFragment instanceof BaseTaskDialogFragment) {
                    ((BaseTaskDialogFragment) resolutionFragment).show(this, FRAG_TASK);
                } else {
                    getAuthFlowControl().navigateTo(resolutionFragment);
                }
                return;
            }
        }

        AlertUtils.alertTaskError(this, error, FRAG_DIALOG);
    }

    @Override
    public void onTaskDialogCancelled(BaseTaskDialogFragment taskFragment) {
        if (taskFragment instanceof SocialLoginDialogFragment) {
            // The attempt event is closed without marking success or failure.
            popEvent(EVENT_AUTH_ATTEMPT).stopChinchillaRequest().tagAuthAttempt();
        }
        AlertUtils.toastTaskCanceled(this);
    }

    @NonNull
    private static String resolveMainProvider(Context context) {
        boolean hasGoogle = false;
        boolean hasFacebook = false;

        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            switch (account.type) {
                case "com.google":
                    hasGoogle = true;
                    break;
                case "com.facebook.auth.login":
                    hasFacebook = true;
                    break;
                case "com.osp.app.signin":
                    return "samsung_account";
            }
        }
        if (hasFacebook) {
            return "facebook";
        }
        if (hasGoogle) {
            return "google";
        }
        // Final fallback
        return "samsung_account";
    }
}
