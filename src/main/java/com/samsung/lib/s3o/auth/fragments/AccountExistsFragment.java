/*
 * Shows a sign-in form prefilled with an email passed through the fragment arguments, and hands
 * the resulting account to the flow's addAccount. newInstance stores the email in the arguments
 * bundle, and onCreateView reads it back to fill the email field and the title. The inherited
 * sign-in form logic calls onSignIn once its sign-in task completes.
 */
package com.samsung.lib.s3o.auth.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.utils.AccountData;
import com.samsung.lib.s3o.internal.utils.Preconditions;
import com.samsung.lib.s3o.internal.utils.TypefaceUtil;
import com.squareup.phrase.Phrase;

/**
 * Sign-in form for linking to an existing account with the given email.
 */
public class AccountExistsFragment extends BaseSignInFragment {

  private static final String ARG_USERNAME = "AccountExistsFragment.username";


  public AccountExistsFragment() {
    super();
  }

  public static AccountExistsFragment newInstance(@NonNull String email) {
    Bundle args = new Bundle();
    args.putString(ARG_USERNAME, email);

    AccountExistsFragment fragment = new AccountExistsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.s3o_fragment_account_exists, container, false);

    // Read from the bundle set in newInstance, so the fragment must be created through
    // newInstance; checkNotNull stops a missing email before it is shown.
    String email = getArguments().getString(ARG_USERNAME);
    Preconditions.checkNotNull(email, "email cannot be null");

    TextView emailEdit = (TextView) root.findViewById(R.id.edit_email);
    emailEdit.setText(email);

    // Update email in title
    TextView titleView = (TextView) root.findViewById(R.id.s3o_text_title);
    // Phrase substitutes the email into the {email} placeholder of the link-account prompt.
    CharSequence title = Phrase.from(root, R.string.s3o_prompt_link_account).put("email", email).format();
    titleView.setText(title);

    TypefaceUtil.setTypeface(root, "fonts/Montserrat-Light.ttf", R.id.s3o_text_title);

    return root;
  }

  @Override
  public void onSignIn(AccountData signInData) {
    getAuthFlowControl().addAccount(signInData);
  }

  @Nullable
  @Override
  public String getScreenName() {
    return "Link Accounts";
  }
}
