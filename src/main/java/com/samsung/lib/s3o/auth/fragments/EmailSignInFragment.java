/*
 * Shows the email/password sign-in screen inside the login flow, with a register button that
 * pushes the registration screen. A completed sign-in is handed straight to the auth flow
 * controller as a new account.
 */
package com.samsung.lib.s3o.auth.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.utils.AccountData;
import com.samsung.lib.s3o.internal.utils.TypefaceUtil;

/**
 * S3O email/password sign in fragment.
 */
public class EmailSignInFragment extends BaseSignInFragment implements View.OnClickListener {

    @NonNull
    public static Fragment newInstance() {
        return new EmailSignInFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching to the container because the fragment framework
        // adds the returned view itself. Only the register button gets a click listener here.
        View v = inflater.inflate(R.layout.s3o_fragment_email_sign_in, container, false);
        v.findViewById(R.id.btn_register).setOnClickListener(this);

        TypefaceUtil.setTypeface(v, "fonts/Montserrat-Light.ttf", R.id.s3o_text_title);
        TypefaceUtil.setTypeface(v, "fonts/Montserrat-Regular.ttf", R.id.s3o_text_prompt_new,
                R.id.btn_register);
        TypefaceUtil.setTypeface(v, "fonts/Montserrat-Bold.ttf", R.id.s3o_text_by_concierge);

        return v;
    }

    @Override
    public void onSignIn(AccountData signInData) {
        // Receives the signed-in account data and adds it to the flow with no further request or
        // screen.
        getAuthFlowControl().addAccount(signInData);
    }

    @Nullable
    @Override
    public String getScreenName() {
        return "Account Sign-in";
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the register button routes here; clicks from any other view id are ignored.
        if (viewId == R.id.btn_register) {
            getAuthFlowControl().navigateTo(RegisterFragment.newInstance());
        }
    }
}
