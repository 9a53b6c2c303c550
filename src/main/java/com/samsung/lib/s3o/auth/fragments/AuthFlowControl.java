package com.samsung.lib.s3o.auth.fragments;

import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;

import com.samsung.lib.s3o.auth.utils.AccountData;

/**
 * Defines the control that Prompt fragments have over a login/account access.
 */
public interface AuthFlowControl {

    /**
     * Connect a successful login.
     *
     * @param accountData The login data to connect.
     */
    void addAccount(AccountData accountData);

    /**
     * Advance to the next step in the authentication flow using the provided fragment.
     *
     * @param fragment The next fragment to display to the user.
     */
    void navigateTo(Fragment fragment);

    /**
     * Dismisses the Fragment/modal login dialog.
     */
    void dismiss();

    /**
     * Sets the header background resource to animate to.
     *
     * @param headerResId The resource ID for a drawable.
     */
    void setHeaderBackgroundResource(@DrawableRes int headerResId);

}
