package com.samsung.lib.s3o.auth.fragments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.localytics.android.Localytics;
import com.samsung.lib.s3o.auth.S3OAuthConfiguration;
import com.samsung.lib.s3o.auth.activities.AbstractAuthFlowActivity;
import com.samsung.lib.s3o.auth.utils.AnalyticsEventStore;
import com.samsung.lib.s3o.auth.utils.LocalyticsUtil;
import com.samsung.lib.s3o.auth.utils.Logger;

@SuppressWarnings("WeakerAccess")
public class AbstractAuthFlowFragment extends Fragment implements AnalyticsEventStore {

  protected static final String EVENT_VIEWED = "viewed";

  protected static final String TAG = "S3OAuthenticator";

  protected Logger mLog;

  private AuthFlowControl mAuthFlowControl;
  private S3OAuthConfiguration mConfiguration;

  private AnalyticsEventStore mEventStoreDelegate;

  @Override
  public void onAttach(Context context) {
    // The logger is created once and kept across detach and attach, since onDetach does not clear
    // it.
    if (mLog == null) {
      // Provide shared logger to subclasses
      mLog = Logger.forAuthenticator(context);
    }

    super.onAttach(context);

    // Optionally attempt to get control from applicable parents, but settings can still be set by
    // manipulating the parent in another way.
    if (context instanceof AuthFlowControl) {
      // When the host does not implement AuthFlowControl, the field keeps its previous value or
      // stays null, so subclasses calling getAuthFlowControl may get null.
      mAuthFlowControl = (AuthFlowControl) context;
    }

    // The configuration is read from the hosting activity's intent.
    mConfiguration = AbstractAuthFlowActivity.getConfigurationExtra(getActivity().getIntent());
    // The cast is unconditional: a host that is not an AnalyticsEventStore throws
    // ClassCastException on attach.
    mEventStoreDelegate = (AnalyticsEventStore) context;
  }


  @Override
  public void onDetach() {
    // Cleared so the fragment does not hold the activity after detach; the event methods throw if
    // used while detached.
    mAuthFlowControl = null;
    mEventStoreDelegate = null;
    super.onDetach();
  }

  @Override
  public void onResume() {
    super.onResume();

    String screenName = getScreenName();
    if (screenName != null) {
      // Screens that return null from getScreenName are not tagged.
      Localytics.tagScreen(screenName);
    }
  }

  protected AuthFlowControl getAuthFlowControl() {
    return mAuthFlowControl;
  }

  public S3OAuthConfiguration getConfiguration() {
    return mConfiguration;
  }

  /**
   * Define the name of this subsection of the Auth flow process.
   *
   * @return The current section name, or null if the screen is not tagged.
   */
  protected
  @Nullable String getScreenName() {
    return null;
  }

  @Override
  @NonNull
  public LocalyticsUtil.EventBuilder getEvent(@NonNull String eventKey) {
    return mEventStoreDelegate.getEvent(namespacedKey(eventKey));
  }

  @Override
  public boolean hasEvent(@NonNull String eventKey) {
    return mEventStoreDelegate.hasEvent(namespacedKey(eventKey));
  }

  @Override
  public void removeEvent(@NonNull String eventKey) {
    mEventStoreDelegate.removeEvent(namespacedKey(eventKey));
  }

  @Override
  @NonNull
  public LocalyticsUtil.EventBuilder popEvent(@NonNull String eventKey) {
    return mEventStoreDelegate.popEvent(namespacedKey(eventKey));
  }

  private String namespacedKey(String eventKey) {
    // Keys are prefixed with the class's simple name, e.g. "viewed" in AccountExistsFragment
    // becomes "AccountExistsFragment.viewed", so each screen's events are kept apart in the shared
    // store.
    return this.getClass().getSimpleName() + "." + eventKey;
  }
}
