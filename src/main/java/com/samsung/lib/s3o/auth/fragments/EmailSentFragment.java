package com.samsung.lib.s3o.auth.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.internal.utils.TypefaceUtil;
import com.squareup.phrase.Phrase;

/**
 * Page that indicates an email has been sent
 * (only used in certain cases when email is what the account is verified with).
 */
public class EmailSentFragment extends AbstractAuthFlowFragment implements View.OnClickListener {

  public static EmailSentFragment newInstance() {
    return new EmailSentFragment();
  }

  public EmailSentFragment() {
    /* Required empty public constructor */
  }

  @Override
  protected
  @Nullable String getScreenName() {
    return "Account Registration";
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
    View root = inflater.inflate(R.layout.s3o_fragment_email_sent, container, false);

    // Falls back to "null" when the requester package is missing or not installed, and that
    // literal text then shows in the title.
    final String requestorName = getRequestorName(getContext(), getConfiguration().getRequesterPackageName());

    // Update requestor name in title
    TextView titleView = (TextView) root.findViewById(R.id.s3o_text_title);
    // The string must contain a {requestor_name} placeholder, or Phrase throws.
    CharSequence title = Phrase.from(root, R.string.s3o_prompt_check_validation_email)
        .put("requestor_name", requestorName)
        .format();
    titleView.setText(title);

    root.findViewById(R.id.s3o_btn_submit).setOnClickListener(this);

    TypefaceUtil.setTypeface(root, "fonts/Montserrat-Light.ttf", R.id.s3o_text_title);
    TypefaceUtil.setTypeface(root, "fonts/Montserrat-Regular.ttf", R.id.s3o_btn_submit);
    TypefaceUtil.setTypeface(root, "fonts/Montserrat-Bold.ttf", R.id.s3o_text_by_concierge);

    return root;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.s3o_btn_submit) {
      // Submitting acts like the back button and leaves this screen.
      getActivity().onBackPressed();
    }
  }


  /**
   * Resolves the display name of the requesting app, or "null" if it is unknown.
   */
  @NonNull
  private static String getRequestorName(@NonNull Context context, @Nullable String requestorPackage) {
    return requestorPackage == null ? "null" : getAppName(context, requestorPackage);
  }


  /**
   * @param packageName The package name of the app.
   * @return The installed app's label, or "null" if the package is not installed.
   */
  @NonNull
  private static String getAppName(@NonNull Context context, @NonNull String packageName) {
    String name = "null";
    PackageManager pm = context.getPackageManager();
    try {
      // Flag 0 asks for no extra metadata; only the label is needed.
      ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
      name = String.valueOf(appInfo.loadLabel(pm));
    } catch (PackageManager.NameNotFoundException e) {
      //no name found
    }
    return name;
  }
}
