/*
 * Sends user actions, screen views and service failures to the Localytics analytics SDK as named
 * events with string attribute maps. Most public methods read fields from a model object or their
 * arguments, put them into a fresh AttributesBuilder, and pass the built map to
 * Localytics.tagEvent. Several thin wrappers only fix a constant filter, card type or detail label
 * and then delegate to a shared method. Event and attribute names are constants in the nested
 * Events class, and AttributesBuilder turns numbers into decimal strings so that every attribute
 * value is a String. updateFromConfig sets session-wide Localytics values (customer id, location,
 * an authenticated identifier) rather than tagging an event, and nothing is held in static state
 * between calls.
 */
package com.samsung.galaxylife.util;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.localytics.android.Localytics;
import com.samsung.galaxylife.api.s3o.DeviceRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.db.NearbyDeal;
import com.samsung.galaxylife.fm.datamodels.Interest;
import com.samsung.galaxylife.models.Article;
import com.samsung.galaxylife.models.Contest;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.Merchant;
import com.samsung.galaxylife.models.Roadblock;
import com.samsung.galaxylife.models.S3OProfile;
import com.samsung.galaxylife.models.Store;
import com.squareup.okhttp.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no fields and only static members, so callers never create an instance, and each call builds
 * its own attribute map.
 */
public class LocalyticsUtil {

    /**
     * Update the current Localytics instance with user credentials and details.
     *
     * @param c is the current configuration
     */
    public static void updateFromConfig(GLConfiguration c) {
        // The configuration must carry a profile, because getPublicId is called on it without a
        // null check.
        S3OProfile profile = c.getProfile();
        // Sets the customer id from the profile's public id, so Localytics can tie the events
        // tagged after this call to that profile.
        Localytics.setCustomerId(profile.getPublicId());
        //set location, if available
        if (c.getLocation() != null) {
            // When the configuration has no location, nothing is sent here, and whatever location
            // Localytics already holds is left unchanged.
            Localytics.setLocation(c.getLocation());
        }
        //tag whether the user is authenticated
        Localytics.setIdentifier("isAuthenticated", String.valueOf(!c.getAccount().anonymous));
    }

    /**
     * The caller must format the package list into one string beforehand, because it is stored as
     * the single value of the "apps" attribute.
     */
    public static void trackInstalledPackages(String packageString) {
        Localytics.tagEvent(Events.INSTALLED_APPS, new AttributesBuilder()
                .track(Events.ATTR_APPS, packageString)
                .build());
    }

    /**
     * Report that the application has launched (and entered the foreground).
     */
    public static void trackAppLaunch(String trigger) {

        // Passes null for all six campaign fields. A HashMap keeps keys whose value is null, so
        // the launch map still holds those campaign keys, each mapped to null.
        trackAppLaunch(trigger, null, null, null, null, null, null);
    }

    /**
     * Puts all seven attributes into the map every time, whether or not they are null, so a launch
     * event always has the same set of keys.
     */
    public static void trackAppLaunch(String trigger,
                                      String campaignName, String campaignSource,
                                      String campaignMedium, String campaignTerm,
                                      String campaignContent, String campaignURI) {

        Localytics.tagEvent(Events.APP_LAUNCH, new AttributesBuilder()
                .track(Events.ATTR_TRIGGER, trigger)
                .track(Events.ATTR_CAMPAIGN_NAME, campaignName)
                .track(Events.ATTR_CAMPAIGN_SOURCE, campaignSource)
                .track(Events.ATTR_CAMPAIGN_MEDIUM, campaignMedium)
                .track(Events.ATTR_CAMPAIGN_TERM, campaignTerm)
                .track(Events.ATTR_CAMPAIGN_CONTENT, campaignContent)
                .track(Events.ATTR_CAMPAIGN_URI, campaignURI)
                .build());
    }

    /**
     * Log a simple event.
     * @param name is the name of the event.
     */
    public static void trackEvent(final String name) {
        // Tags the event with no attribute map, using the given name as it is, so any Events
        // constant or other string can be passed.
        Localytics.tagEvent(name);
    }

    /**
     * Log a Privilege Viewed event after a deal has been tapped. (PRIVILEGE_VIEWED)
     * @param d Deal to track, pre HTTP-fetch.
     * @param ts start time of the view in milliseconds
     */
    public static void trackPrivilegeViewed(Deal d, long ts) {


        // trackDuration measures from ts up to the moment of this call, so it must be called when
        // the view ends. For example, ts = 1000 and a current time of 4500 give a duration value
        // of "3500". The deal must have a merchant, because getName is called on it directly.
        Localytics.tagEvent(Events.PRIVILEGE_VIEWED, new AttributesBuilder()
                        .trackContentId(d.getId())
                        .trackContentTitle(d.getTitleText())
                        .trackMerchantName(d.getMerchant().getName())
                        .trackDuration(ts)
                        .build()
        );
    }

    /**
     * Reads the public fields of the NearbyDeal directly and stores nearbyTime exactly as the
     * caller passes it.
     */
    public static void trackNearbyPrivilegeViewed(NearbyDeal d, String nearbyTime) {
        Localytics.tagEvent(Events.NEARBY_PRIVILEGE_VIEWED, new AttributesBuilder()
                        .trackContentId(d.dealId)
                        .trackContentTitle(d.dealTitle)
                        .track(Events.ATTR_NEARBY_TIME, nearbyTime)
                        .build()
        );
    }

    /**
     * The privilege id goes through the long overload and becomes a decimal string, and the button
     * label is stored under the generic "type" key.
     */
    public static void trackPrivilegeTerms(long privId, String buttonLabel, long ts) {
        Localytics.tagEvent(Events.PRIVILEGE_TERMS_VIEWED, new AttributesBuilder()
                        .trackContentId(privId)
                        .track(Events.ATTR_PRIVILEGE_TERMS_VIEWED_TYPE, buttonLabel)
                        .trackDuration(ts)
                        .build()
        );
    }

    /**
     * Sends only the content id, so this event has no title or merchant attributes.
     */
    public static void trackPrivilegeReadMore(Deal deal) {
        Localytics.tagEvent(Events.PRIVILEGE_READ_MORE, new AttributesBuilder()
                .trackContentId(deal.getId())
                .build());
    }

    /**
     * Chooses the saved or unsaved event from the flag; overload resolution on the static Deal
     * type selects the private Deal methods.
     */
    public static void trackSaved(Deal d, boolean isSaved) {
        if (isSaved) {
            trackSaved(d);
        } else {
            trackUnsaved(d);
        }
    }

    /**
     * Has the same dispatch as the Deal version, but the Article overloads tag the insight events
     * instead of the privilege events.
     */
    public static void trackSaved(Article article, boolean isSaved) {
        if (isSaved) {
            trackSaved(article);
        } else {
            trackUnsaved(article);
        }
    }

    /**
     * Tag a saved event for a single deal (PRIVILEGE_SAVED)
     * @param d deal pre-HTTP download
     */
    private static void trackSaved(Deal d) {
        Localytics.tagEvent(Events.PRIVILEGE_SAVED, new AttributesBuilder()
                .trackContentId(d.getId())
                .trackContentTitle(d.getTitleText())
                .trackMerchantName(d.getMerchant().getName())
                .build());
    }

    /**
     * Tag an unsaved event for a single deal (PRIVILEGE_UNSAVED)
     * @param d deal pre-HTTP download
     */
    private static void trackUnsaved(Deal d) {
        // Carries the same three attributes as the saved event, so only the event name tells
        // saving and unsaving apart.
        Localytics.tagEvent(Events.PRIVILEGE_UNSAVED, new AttributesBuilder()
                .trackContentId(d.getId())
                .trackContentTitle(d.getTitleText())
                .trackMerchantName(d.getMerchant().getName())
                .build());
    }

    /**
     * Tag a saved event for a single article (INSIGHT_SAVED)
     * @param article article pre-HTTP download
     */
    private static void trackSaved(Article article) {
        // Article events carry no merchant attribute, unlike the deal events.
        Localytics.tagEvent(Events.INSIGHT_SAVED, new AttributesBuilder()
                .trackContentId(article.getId())
                .trackContentTitle(article.getTitleText())
                .build());
    }

    /**
     * Tag an unsaved event for a single article ({@value com.samsung.galaxylife.util.LocalyticsUtil.Events#INSIGHT_UNSAVED})
     * @param article article pre-HTTP download
     */
    private static void trackUnsaved(Article article) {
        Localytics.tagEvent(Events.INSIGHT_UNSAVED, new AttributesBuilder()
                .trackContentId(article.getId())
                .trackContentTitle(article.getTitleText())
                .build());
    }

    /**
     * Tag a privilege as redeemed.
     *
     * @param deal Deal object pre-HTTP fetch.
     * @param authed if the user was authenticated while completing this action.
     */
    public static void trackPrivilegeRedeemed(Deal deal, boolean authed) {
        // The flag is stored as "true" or "false" through String.valueOf.
        Localytics.tagEvent(Events.PRIVILEGE_REDEEMED, new AttributesBuilder()
                .trackContentId(deal.getId())
                .trackContentTitle(deal.getTitleText())
                .trackMerchantName(deal.getMerchant().getName())
                .track(Events.ATTR_AUTH, String.valueOf(authed))
                .build());
    }

    /**
     * Tag a privilege as verified.
     *
     * @param deal Deal object pre-HTTP fetch.
     */
    public static void trackPrivilegeVerified(Deal deal) {
        // Uses the same id, title and merchant attributes as the saved and redeemed events, with
        // no extra fields.
        Localytics.tagEvent(Events.PRIVILEGE_VERIFIED, new AttributesBuilder()
                .trackContentId(deal.getId())
                .trackContentTitle(deal.getTitleText())
                .trackMerchantName(deal.getMerchant().getName())
                .build());
    }

    /**
     * Tag a roadblock event. This is a roadblock being viewed.
     * @param rb the roadblock, pre-HTTP fetch
     */
    public static void trackRoadblock(Roadblock rb) {

        // The builder is filled step by step here, rather than in one chain, because one attribute
        // is added only on a condition.
        AttributesBuilder attrBuilder = new AttributesBuilder();

        // TextUtils.isEmpty is true for both null and empty strings, so in either case the URL key
        // is left out of the map entirely.
        if (!TextUtils.isEmpty(rb.getExternalUrl())) {
            //tag the external url only if its actually present
            attrBuilder.track(Events.ATTR_ROADBLOCK_EXTERNAL_URL, rb.getExternalUrl());
        }
        attrBuilder.trackContentId(rb.getId());
        // The roadblock's type must be non-null, because its toString result becomes the attribute
        // value.
        attrBuilder.track(Events.ATTR_ROADBLOCK_ROADBLOCK_TYPE, rb.getType().toString());

        Localytics.tagEvent(Events.ROADBLOCK, attrBuilder.build());
    }

    /**
     * All privilege tab wrappers below send through this method, so each one differs only in the
     * filter value.
     */
    public static void trackSortPrivileges(String sortFilter) {
        Localytics.tagEvent(Events.SORT_PRIVILEGES, new AttributesBuilder()
                .track(Events.ATTR_SORT_PRIVILEGES_SORT_FILTER_BY, sortFilter)
                .build());
    }

    public static void trackRecommendedTab() {

        // Each tab wrapper fixes a lowercase filter name: recommended, latest, trending, nearby or
        // saved.
        trackSortPrivileges("recommended");
    }

    public static void trackLatestTab() {
        trackSortPrivileges("latest");
    }

    public static void trackTrendingTab() {
        trackSortPrivileges("trending");
    }

    public static void trackNearbyTab() {
        trackSortPrivileges("nearby");
    }

    public static void trackSavedTab() {
        trackSortPrivileges("saved");
    }

    /**
     * Share events use a different event name for each content type, and each of them records the
     * provider under "Provider".
     */
    public static void trackShare(Deal d, String shareProvider) {
        Localytics.tagEvent(Events.PRIVILEGE_SHARED, new AttributesBuilder()
                .trackContentId(d.getId())
                .trackContentTitle(d.getTitleText())
                .trackMerchantName(d.getMerchant().getName())
                .track(Events.ATTR_SHARE_PROVIDER, shareProvider)
                .build());

    }

    /**
     * Contest exposes its title through getTitle instead of getTitleText, and a contest share
     * carries no merchant.
     */
    public static void trackShare(Contest c, String shareProvider) {
        Localytics.tagEvent(Events.CONTEST_SHARED, new AttributesBuilder()
                .trackContentId(c.getId())
                .trackContentTitle(c.getTitle())
                .track(Events.ATTR_SHARE_PROVIDER, shareProvider)
                .build());

    }

    /**
     * Has the same shape as the contest share, but tags the insight share event.
     */
    public static void trackShare(Article a, String shareProvider) {
        Localytics.tagEvent(Events.INSIGHT_SHARED, new AttributesBuilder()
                .trackContentId(a.getId())
                .trackContentTitle(a.getTitleText())
                .track(Events.ATTR_SHARE_PROVIDER, shareProvider)
                .build());
    }

    /**
     * Works out the duration the same way as the privilege view, so ts must be the start time on
     * the same millisecond clock.
     */
    public static void trackInsightViewed(Article a, long ts) {
        Localytics.tagEvent(Events.INSIGHT_VIEWED, new AttributesBuilder()
                .trackContentId(a.getId())
                .trackContentTitle(a.getTitleText())
                .trackDuration(ts)
                .build());
    }

    /**
     * The ad id is stored as content-id and the parent id as parent-content-id, both as decimal
     * strings.
     */
    public static void trackAppDownload(long appAdId, long parentId) {
        Localytics.tagEvent(Events.APP_DOWNLOAD, new AttributesBuilder()
                .trackContentId(appAdId)
                .trackParentContentId(parentId)
                .build());
    }

    /**
     * The attribute key here is the same string as the privilege sort key, but it is sent with a
     * different event name.
     */
    public static void trackSortInsights(String type) {
        Localytics.tagEvent(Events.SORT_INSIGHTS, new AttributesBuilder()
                .track(Events.ATTR_SORT_INSIGHTS_SORT_FILTER_BY, type)
                .build());
    }

    /**
     * Like the privilege tab wrappers, the two insight wrappers fix the filter values "latest" and
     * "saved".
     */
    public static void trackArticleLatest() {
        trackSortInsights("latest");
    }

    public static void trackArticleSaved() {
        trackSortInsights("saved");
    }

    /**
     * The settings and privileges wrappers send the literal labels "Experience" and "Privilege" to
     * the shared card event.
     */
    public static void trackSettingsStoresCardViewed() {
        trackStoresCardViewed("Experience");
    }

    public static void trackPrivilegesStoresCardViewed() {
        trackStoresCardViewed("Privilege");
    }

    public static void trackStoresCardViewed(String type) {
        Localytics.tagEvent(Events.STORES_CARD_VIEWED, new AttributesBuilder()
                .track(Events.ATTR_STORES_CARD_VIEWED_TYPE, type)
                .build());
    }

    /**
     * The location id goes through the long overload, so 42 is sent as "42".
     */
    public static void trackStoreViewed(long locId) {
        Localytics.tagEvent(Events.STORE_VIEWED, new AttributesBuilder()
                .track(Events.ATTR_STORE_VIEWED_LOC_ID, locId)
                .build());
    }

    public static void trackTransportModeViewed(String mode) {
        Localytics.tagEvent(Events.TRANSPORT_MODE_VIEWED, new AttributesBuilder()
                .track(Events.ATTR_TRANSPORT_MODE, mode)
                .build());
    }

    /**
     * TextUtils.join calls toString on each element and separates them with ", ", so the sent text
     * depends on Interest.toString. For example, two interests that print as A and B give "A, B".
     */
    public static void trackInterestChanged(List<Interest> interests) {
        Localytics.tagEvent(Events.INTERESTS_CHANGED, new AttributesBuilder()
                .track(Events.ATTR_INTERESTS, TextUtils.join(", ", interests))
                .build());
    }

    public static void trackRedemptionHistoryCardViewed() {
        // Tags the event with no attributes, like the About Us screen event below.
        Localytics.tagEvent(Events.REDEMPTION_HISTORY_CARD_VIEWED);
    }

    public static void trackAboutUsScreenViewed() {
        Localytics.tagEvent(Events.ABOUT_US_SCREEN_VIEWED);
    }

    /**
     * Every About Us wrapper below calls this method with a fixed label stored under the "detail"
     * key.
     */
    public static void trackAboutUsDetailViewed(String content) {
        Localytics.tagEvent(Events.ABOUT_US_DETAILED_VIEWED, new AttributesBuilder()
                .track(Events.ATTR_ABOUT_US_DETAILED_VIEWED_CONTENT, content)
                .build());
    }

    public static void trackAboutUsTerms() {
        trackAboutUsDetailViewed("T&C");
    }

    public static void trackAboutUsPrivacyPolicy() {
        trackAboutUsDetailViewed("Privacy Policy");
    }

    public static void trackAboutUsFaq() {
        trackAboutUsDetailViewed("FAQ");
    }

    public static void trackAboutUsEmail() {
        trackAboutUsDetailViewed("Email");
    }

    /**
     * The int page number widens to the long overload, so page 2 is sent as "2".
     */
    public static void trackSplashSignIn(int page) {
        Localytics.tagEvent(Events.SPLASH_SIGN_IN, new AttributesBuilder()
                .track(Events.ATTR_SPLASH_SIGN_IN_PAGE, page)
                .build());
    }

    public static void trackSettingsPageUnauth(String type) {
        // Uses the literal key "type", which is the same string as the type constants in Events.
        Localytics.tagEvent(Events.SETTINGS_PAGE_UNAUTH, new AttributesBuilder()
                .track("type", type)
                .build());
    }

    public static void trackViewContest(Contest c, long ts) {
        // The overloads of track that run here depend on the return types of getId and
        // getSubmissionType. In any case, each value is stored as a string.
        Localytics.tagEvent(Events.VIEW_CONTEST, new AttributesBuilder()
                        .track(Events.ATTR_VIEW_CONTEST_ID, c.getId())
                        .track(Events.ATTR_VIEW_CONTEST_TYPE, c.getSubmissionType())
                        .trackDuration(ts)
                        .build()
        );
    }

    /**
     * Sends the same contest id and type keys as the view event, but has no duration.
     */
    public static void trackContestSubmitted(Contest c) {
        Localytics.tagEvent(Events.CONTEST_SUBMITTED, new AttributesBuilder()
                        .track(Events.ATTR_VIEW_CONTEST_ID, c.getId())
                        .track(Events.ATTR_VIEW_CONTEST_TYPE, c.getSubmissionType())
                        .build()
        );
    }

    /**
     * Reports an HTTP-level failure. The endpoint comes from the request held by the response, the
     * status code is stored as a decimal string, and the message is the response's reason text.
     */
    public static void trackNetworkServiceError(Context c, Response response) {
        Localytics.tagEvent(Events.SERVICE_ERROR, new AttributesBuilder()
                        .track(Events.ATTR_ENDPOINT_URL, response.request().urlString())
                        .track(Events.ATTR_CLIENT_TOKEN, "")
                        .track(Events.ATTR_STATUS_CODE, String.valueOf(response.code()))
                        .track(Events.ATTR_ERROR_MESSAGE, response.message())
                        .track(Events.ATTR_DEVICE_ID, DeviceRequest.getDeviceId(c))
                        .build()
        );
    }

    /**
     * Reports a failure raised as an exception, where no HTTP response exists. The message comes
     * from Throwable.toString, which holds the class name and the message. The stack attribute
     * holds one frame picked by getGalaxyLifeStackTrace.
     */
    public static void trackServiceError(Context c, String endpoint, Throwable e) {
        Localytics.tagEvent(Events.SERVICE_ERROR, new AttributesBuilder()
                        .track(Events.ATTR_ENDPOINT_URL, endpoint)
                        .track(Events.ATTR_CLIENT_TOKEN, "")
                        .track(Events.ATTR_STATUS_CODE, "")
                        .track(Events.ATTR_ERROR_MESSAGE, e.toString())
                        .track(Events.ATTR_DEVICE_ID, DeviceRequest.getDeviceId(c))
                        .track(Events.ATTR_STACK_TRACE, getGalaxyLifeStackTrace(e))
                        .build()
        );
    }

    /**
     * Scans the frames of this throwable only, not those of its cause, from the innermost frame
     * outward. It returns the first frame that lies in the app's own package, or an empty string
     * when no frame matches.
     */
    private static String getGalaxyLifeStackTrace(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement stackTraceElement : e.getStackTrace()) {
            // StackTraceElement.toString includes the fully qualified class name, so the package
            // check is a plain substring test on that text.
            if (stackTraceElement.toString().contains("com.samsung.galaxylife")) {
                sb.append(stackTraceElement.toString());
                // Stopping here keeps the result to a single frame, the one nearest to where the
                // throwable was created.
                break;
            }
        }
        return sb.toString();
    }

    /**
     * The merchant name comes from the merchant argument, not from the deal, and the phone number
     * and location id come from the selected store.
     */
    public static void trackCalledStore(Deal deal, Merchant merchant, Store store) {
        Localytics.tagEvent(Events.GMAP_CALLED_STORE_NO, new AttributesBuilder()
                .track(Events.ATTR_CONTENT_ID, deal.getId())
                .track(Events.ATTR_CONTENT_TITLE, deal.getTitleText())
                .track(Events.ATTR_MERCHANT_NAME, merchant.getName())
                .track(Events.ATTR_STORE_PHONE, store.getPhone_number())
                .track(Events.ATTR_LOCATION_ID, store.getLocId())
                .build());
    }

    /**
     * Has the same attributes as the phone-call event, except that the phone number is left out.
     */
    public static void trackStoreNavigation(Deal deal, Merchant merchant, Store store) {
        Localytics.tagEvent(Events.GMAP_STORE_NAVIGATION, new AttributesBuilder()
                .track(Events.ATTR_CONTENT_ID, deal.getId())
                .track(Events.ATTR_CONTENT_TITLE, deal.getTitleText())
                .track(Events.ATTR_MERCHANT_NAME, merchant.getName())
                .track(Events.ATTR_LOCATION_ID, store.getLocId())
                .build());
    }

    /**
     * Adds the store's website under the merchant-website key, together with the deal, merchant
     * and location identifiers.
     */
    public static void trackStoreWebsite(Deal deal, Merchant merchant, Store store) {
        Localytics.tagEvent(Events.GMAP_STORE_WEBSITE, new AttributesBuilder()
                .track(Events.ATTR_CONTENT_ID, deal.getId())
                .track(Events.ATTR_CONTENT_TITLE, deal.getTitleText())
                .track(Events.ATTR_MERCHANT_NAME, merchant.getName())
                .track(Events.ATTR_MERCHANT_WEBSITE, store.getWebsite())
                .track(Events.ATTR_LOCATION_ID, store.getLocId())
                .build());
    }

    /**
     * Each coordinate is turned into text with String.valueOf(double), so a latitude of 37.5 is
     * sent as "37.5".
     */
    public static void trackNearByUserLocation(Location loc) {
        Localytics.tagEvent(Events.GMAP_NEARBY_USER_LOCATION, new AttributesBuilder()
                .track(Events.ATTR_NEARBY_LAT, String.valueOf(loc.getLatitude()))
                .track(Events.ATTR_NEARBY_LON, String.valueOf(loc.getLongitude()))
                .build());
    }

    /**
     * Has the same attribute set as the navigation event, but is tagged under the nearest-store
     * event name.
     */
    public static void trackNearestStore(Deal deal, Merchant merchant, Store store) {
        Localytics.tagEvent(Events.GMAP_NEAREST_STORE, new AttributesBuilder()
                .track(Events.ATTR_CONTENT_ID, deal.getId())
                .track(Events.ATTR_CONTENT_TITLE, deal.getTitleText())
                .track(Events.ATTR_MERCHANT_NAME, merchant.getName())
                .track(Events.ATTR_LOCATION_ID, store.getLocId())
                .build());
    }

    /**
     * Matches the website event's attributes, but is tagged as a store the user selected.
     */
    public static void trackSelectedStore(Deal deal, Merchant merchant, Store store) {
        Localytics.tagEvent(Events.GMAP_SELECTED_STORE, new AttributesBuilder()
                .track(Events.ATTR_CONTENT_ID, deal.getId())
                .track(Events.ATTR_CONTENT_TITLE, deal.getTitleText())
                .track(Events.ATTR_MERCHANT_NAME, merchant.getName())
                .track(Events.ATTR_MERCHANT_WEBSITE, store.getWebsite())
                .track(Events.ATTR_LOCATION_ID, store.getLocId())
                .build());
    }

    /**
     * The attribute key is the same string as the event name, and its value is always "Yes".
     */
    public static void trackS3OSamsungMigratedUser(Context context) {
        Localytics.tagEvent(Events.S3O_SAMSUNG_MIGRATED_USER, new AttributesBuilder()
                .track(Events.S3O_SAMSUNG_MIGRATED_USER, "Yes")
                .build());
    }

    /**
     * Follows the same pattern as the migrated-user event: the event name is reused as the key,
     * with the value "Yes".
     */
    public static void trackS3OSamsungCanceledUser(Context context) {
        Localytics.tagEvent(Events.S3O_SAMSUNG_CANCELLED_USER, new AttributesBuilder()
                .track(Events.S3O_SAMSUNG_CANCELLED_USER, "Yes")
                .build());
    }

    /**
     * Follows the same key and value pattern for the fresh-user case.
     */
    public static void trackS3OSamsungFreshUser(Context context) {
        Localytics.tagEvent(Events.S3O_SAMSUNG_FRESH_USER, new AttributesBuilder()
                .track(Events.S3O_SAMSUNG_FRESH_USER, "Yes")
                .build());
    }

    /**
     * Event names and attribute keys are shared here so that every tracking method uses the same
     * strings. Some keys, such as "type" and "sort-filter-by", are reused by several different
     * events.
     */
    public static class Events {
        public static final String APP_LAUNCH = "App Launch";
        public static final String PRIVILEGE_VIEWED = "Privilege Viewed";
        public static final String PRIVILEGE_SCREEN_VIEWED = "Privileges Screen Viewed";

        public static final String ATTR_TRIGGER = "trigger";
        public static final String ATTR_CAMPAIGN_NAME = "campaign-name";
        public static final String ATTR_CAMPAIGN_SOURCE = "campaign-source";
        public static final String ATTR_CAMPAIGN_MEDIUM = "campaign-medium";
        public static final String ATTR_CAMPAIGN_TERM = "campaign-term";
        public static final String ATTR_CAMPAIGN_CONTENT = "campaign-content";
        /**
         * The campaign URI is stored under the key "campaign-all".
         */
        public static final String ATTR_CAMPAIGN_URI = "campaign-all";

        /**
         * This key receives the raw elapsed milliseconds computed by trackDuration.
         */
        public static final String ATTR_DURATION_BUCKETED = "duration-bucketed";
        public static final String ATTR_CONTENT_TITLE = "content-title";
        public static final String ATTR_CONTENT_ID = "content-id";
        public static final String ATTR_PARENT_CONTENT_ID = "parent-content-id";
        public static final String ATTR_MERCHANT_NAME = "merchant-name";

        public static final String PRIVILEGE_TERMS_VIEWED = "Privilege T&C";
        public static final String ATTR_PRIVILEGE_TERMS_VIEWED_TYPE = "type";

        public static final String PRIVILEGE_VERIFIED = "Privilege Verified";
        public static final String PRIVILEGE_READ_MORE = "Privilege Read More";

        public static final String PRIVILEGE_SAVED = "Privilege Saved";
        public static final String PRIVILEGE_UNSAVED = "Privilege Unsaved";

        public static final String PRIVILEGE_REDEEMED = "Privilege Redeemed";
        public static final String ATTR_AUTH = "auth";

        public static final String ROADBLOCK = "Roadblock";
        public static final String ATTR_ROADBLOCK_EXTERNAL_URL = "content-external-url";
        public static final String ATTR_ROADBLOCK_ROADBLOCK_TYPE = "roadblock-type";

        public static final String SORT_PRIVILEGES = "Sort/Filter Privileges";
        public static final String ATTR_SORT_PRIVILEGES_SORT_FILTER_BY = "sort-filter-by";

        public static final String PRIVILEGE_SHARED = "Privilege Shared";
        public static final String CONTEST_SHARED = "Contest Shared";
        public static final String ATTR_SHARE_PROVIDER = "Provider";

        public static final String INSIGHT_VIEWED = "Insight Viewed";

        public static final String INSIGHT_SHARED = "Insight Shared";

        public static final String INSIGHT_SAVED = "Insight Saved";

        public static final String INSIGHT_UNSAVED = "Insight Unsaved";

        public static final String APP_DOWNLOAD = "App Download";

        public static final String INSIGHTS_SCREEN_VIEWED = "Insights Screen Viewed";

        public static final String SORT_INSIGHTS = "Sort/Filter Insights";
        public static final String ATTR_SORT_INSIGHTS_SORT_FILTER_BY = "sort-filter-by";

        public static final String STORES_CARD_VIEWED = "Stores Card Viewed";
        public static final String ATTR_STORES_CARD_VIEWED_TYPE = "type";
        public static final String TYPE_EXPERIENCE_STORE = "Experience Store";
        public static final String TYPE_PROFILE = "Profile";

        public static final String STORE_VIEWED = "Store Viewed";
        public static final String ATTR_STORE_VIEWED_LOC_ID = "loc-id";

        public static final String TRANSPORT_MODE_VIEWED = "Transport Mode Viewed";
        public static final String ATTR_TRANSPORT_MODE = "transport-mode";

        public static final String INTERESTS_CHANGED = "Interests Changed";
        public static final String ATTR_INTERESTS = "interests";
        public static final String TYPE_INTERESTS = "Interests";

        public static final String REDEMPTION_HISTORY_CARD_VIEWED = "Redemption History Card Viewed";

        public static final String ABOUT_US_SCREEN_VIEWED = "About Us Screen Viewed";
        public static final String ABOUT_US_DETAILED_VIEWED = "About Us Detail Viewed";
        public static final String ATTR_ABOUT_US_DETAILED_VIEWED_CONTENT = "detail";
        public static final String SPLASH_SIGN_IN = "Splash Sign In";
        public static final String ATTR_SPLASH_SIGN_IN_PAGE = "page";
        public static final String SETTINGS_PAGE_UNAUTH = "Settings Page Unauth";

        //apps tracking
        public static final String INSTALLED_APPS = "Installed Apps";
        public static final String ATTR_APPS = "apps";

        public static final String ATTR_VIEW_CONTEST_ID = "contest-id";
        public static final String ATTR_VIEW_CONTEST_TYPE = "contest-type";

        public static final String VIEW_CONTEST = "View Contest";
        public static final String CONTEST_SUBMITTED = "Contest Submitted";

        /** Service issue tracking */
        public static final String SERVICE_ERROR= "ServiceError";
        /**
         * Holds either the full request URL from a response or the endpoint string passed with an
         * exception.
         */
        public static final String ATTR_ENDPOINT_URL= "api";
        public static final String ATTR_CLIENT_TOKEN= "client-token";
        public static final String ATTR_STATUS_CODE= "status-code";
        public static final String ATTR_ERROR_MESSAGE= "error-message";

        public static final String GMAP_CALLED_STORE_NO = "GMap Called Store No";
        public static final String GMAP_STORE_NAVIGATION = "GMap Store Navigation";
        public static final String GMAP_STORE_WEBSITE = "GMap Store Website";
        public static final String GMAP_NEARBY_USER_LOCATION = "GMap NearBy User Location";
        public static final String GMAP_NEAREST_STORE = "GMap Nearest Store";
        public static final String GMAP_SELECTED_STORE = "GMap Selected Store";

        public static final String ATTR_LOCATION_ID= "location-id";
        public static final String ATTR_STORE_PHONE= "merchant-phone";
        public static final String ATTR_MERCHANT_WEBSITE= "merchant-website";
        public static final String ATTR_NEARBY_LAT= "nearby-lat";
        public static final String ATTR_NEARBY_LON= "nearby-lon";

        public static final String NEARBY_PRIVILEGE_VIEWED= "Nearby Privilege Viewed";
        public static final String ATTR_NEARBY_TIME = "nearby-time";

        public static final String ATTR_STACK_TRACE = "stack_trace";
        public static final String ATTR_DEVICE_ID = "device_id";
        /**
         * These three names are private to Events, but the outer class can still read them, since
         * it encloses the nested class.
         */
        private static final String S3O_SAMSUNG_CANCELLED_USER = "S3O_3.0_CANCELLED_USER ";
        private static final String S3O_SAMSUNG_FRESH_USER = "S3O_3.0_FRESH_USER ";
        private static final String S3O_SAMSUNG_MIGRATED_USER = "S3O_3.0_MIGRATED_USER";
    }

    /**
     * Each builder owns one HashMap that its track calls fill in. build returns that same map and
     * not a copy, so further track calls after build would change the map already handed out.
     */
    private static class AttributesBuilder {

        /**
         * Because this is a HashMap, null values are allowed and a repeated key keeps only the
         * last value put.
         */
        private Map<String, String> mAttributes = new HashMap<String, String>();

        public AttributesBuilder track(final String key, final String value) {
           // Returning this lets calls be chained; a later call with the same key replaces the
           // earlier value.
           mAttributes.put(key, value);
            return this;
        }

        /**
         * Calls with int and long values come through this overload, so 42 is stored as "42".
         */
        public AttributesBuilder track(final String key, final long value) {
            final String strVal = String.valueOf(value);
            return track(key, strVal);
        }

        /**
         * The content-id, title, parent-id and merchant helpers only fix the key and then delegate
         * to track.
         */
        public AttributesBuilder trackContentId(final long contentId) {
            return track(Events.ATTR_CONTENT_ID, contentId);
        }

        public AttributesBuilder trackContentTitle(final String title) {
            return track(Events.ATTR_CONTENT_TITLE, title);
        }

        public AttributesBuilder trackParentContentId(final long parentContentId) {
            return track(Events.ATTR_PARENT_CONTENT_ID, parentContentId);
        }

        public AttributesBuilder trackMerchantName(final String merchantName) {
            return track(Events.ATTR_MERCHANT_NAME, merchantName);
        }

        /**
         * startMs must come from System.currentTimeMillis for the difference to make sense. For
         * example, a start of 10000 and a current time of 12500 store "2500".
         */
        public AttributesBuilder trackDuration(long startMs) {
            final long durationMs = System.currentTimeMillis() - startMs;

            //elapsed time since startMs, in milliseconds
            final long bucketed = durationMs;
            return track(Events.ATTR_DURATION_BUCKETED, String.valueOf(bucketed));
        }

        /**
         * Returns the live map, so the caller receives every key that was put in, including keys
         * whose value is null.
         */
        public Map<String, String> build() {
            return mAttributes;
        }
    }
}
