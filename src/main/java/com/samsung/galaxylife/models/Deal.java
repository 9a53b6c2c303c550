/*
 * Holds one privilege offer with its merchant. DealFactory parses it from JSON, and the class
 * carries it between components as a Parcel. Most fields are final; the liked flag changes through
 * setLiked. The merchant is set only by the seventeen-argument constructor, which delegates the
 * rest to the sixteen-argument one. Derived helpers report whether the deal is not yet published
 * and whether it has an online offer URL, and build a tracking label and a subtype. createSignIn
 * makes a placeholder whose showLogin flag is set while every other field is empty, zero or null.
 */
package com.samsung.galaxylife.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.samsung.galaxylife.util.JsonUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Deal extends Entity implements Parcelable, Likeable {

    private final long mId;
    private final String mItemType;
    private final long mPublication;
    private final long mExpiration;
    private final String mHeroPath;
    private final String mSharePath;
    private final String mShortText;
    private final String mTitleText;
    private final String mFullText;
    private final String mOfferUrl;
    private final boolean mAlmostFullyRedeemed;
    private final String mTerms;
    private final int mViewCount;
    private final int mRedemptionQuota;
    private final String mRedemptionRate;
    private boolean mLiked;
    /**
     * Null when the deal is built with the sixteen-argument constructor or by createSignIn, or
     * when a parcel carried a null merchant.
     */
    private Merchant mMerchant;
    /**
     * Set only by createSignIn. It is not written to the Parcel, so an unparcelled Deal reports
     * false.
     */
    private boolean showLogin;

    /**
     * Shared parser; DealFactory.CREATOR returns this same instance.
     */
    public static final DealFactory FACTORY = new DealFactory();

    public Deal(long id, String itemType, long publication, long expiration, String heroPath,
            String sharePath, String shortText, String titleText, String fullText, String offerUrl,
            boolean almostFullyRedeemed, String terms, int viewCount, int redemptionQuota,
            String redemptionRate, boolean liked) {
        this.mId = id;
        this.mItemType = itemType;
        this.mPublication = publication;
        this.mExpiration = expiration;
        this.mHeroPath = heroPath;
        this.mSharePath = sharePath;
        this.mShortText = shortText;
        this.mTitleText = titleText;
        this.mFullText = fullText;
        this.mOfferUrl = offerUrl;
        this.mAlmostFullyRedeemed = almostFullyRedeemed;
        this.mTerms = terms;
        this.mViewCount = viewCount;
        this.mRedemptionQuota = redemptionQuota;
        this.mRedemptionRate = redemptionRate;
        this.mLiked = liked;
    }

    /**
     * The merchant parameter sits between viewCount and redemptionQuota, which is also its
     * position in the parcel layout, so the Parcel constructor can call this constructor directly.
     */
    public Deal(long id, String itemType, long publication, long expiration, String heroPath,
            String sharePath, String shortText, String titleText, String fullText, String offerUrl,
            boolean almostFullyRedeemed, String terms, int viewCount, Merchant merchant,
            int redemptionQuota, String redemptionRate, boolean liked) {
        this(id, itemType, publication, expiration, heroPath, sharePath, shortText, titleText,
                fullText, offerUrl, almostFullyRedeemed, terms, viewCount, redemptionQuota,
                redemptionRate, liked);
        this.mMerchant = merchant;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public Type getType() {
        return Type.DEAL;
    }

    public String getItemType() {
        return mItemType;
    }

    public long getPublication() {
        return mPublication;
    }

    public long getExpiration() {
        return mExpiration;
    }

    public String getHeroPath() {
        return mHeroPath;
    }

    public String getSharePath() {
        return mSharePath;
    }

    public String getShortText() {
        return mShortText;
    }

    public String getTitleText() {
        return mTitleText;
    }

    public String getFullText() {
        return mFullText;
    }

    public String getOfferUrl() {
        return mOfferUrl;
    }

    public boolean isAlmostFullyRedeemed() {
        return mAlmostFullyRedeemed;
    }

    public String getTerms() {
        return mTerms;
    }

    public int getViewCount() {
        return mViewCount;
    }

    public Merchant getMerchant() {
        return mMerchant;
    }

    public int getRedemptionQuota() {
        return mRedemptionQuota;
    }

    public String getRedemptionRate() {
        return mRedemptionRate;
    }

    public boolean isLiked() {
        return mLiked;
    }

    @Override
    public void setLiked(boolean liked) {
        mLiked = liked;
    }

    /**
     * Compares the current time in whole seconds with mPublication, so publication is treated as
     * seconds since the epoch. For example, at 5,000 ms the current time is 5: a publication of 6
     * makes the deal coming soon, while a publication of 5 does not.
     */
    public boolean isComingSoon() {
        long nowUnixTs = new Date().getTime() / 1000;
        return nowUnixTs < this.mPublication;
    }

    /**
     * Builds title, dash, id: a title of Spa with id 42 gives "Spa - 42". The StringBuilder
     * constructor throws on a null title, so the title must be set.
     */
    public String getGaLabel() {
        return new StringBuilder(mTitleText).append(" - ").append(mId).toString();
    }

    /**
     * True only for a non-null, non-empty offer URL; the same test picks the label in getSubtype.
     */
    public boolean isOnlineOffer() {
        return !TextUtils.isEmpty(mOfferUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor, which follows the seventeen-argument constructor's
     * parameter order. Booleans go out as 1 or 0, and showLogin is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mItemType);
        dest.writeLong(mPublication);
        dest.writeLong(mExpiration);
        dest.writeString(mHeroPath);
        dest.writeString(mSharePath);
        dest.writeString(mShortText);
        dest.writeString(mTitleText);
        dest.writeString(mFullText);
        dest.writeString(mOfferUrl);
        dest.writeInt(mAlmostFullyRedeemed ? 1 : 0);
        dest.writeString(mTerms);
        dest.writeInt(mViewCount);
        // readParcelable gives back null when a null merchant was written here.
        dest.writeParcelable(mMerchant, flags);
        dest.writeInt(mRedemptionQuota);
        dest.writeString(mRedemptionRate);
        dest.writeInt(mLiked ? 1 : 0);
    }

    public static final Creator<Deal> CREATOR = new Creator<Deal>() {
        @Override
        public Deal[] newArray(int size) {
            return new Deal[size];
        }

        @Override
        public Deal createFromParcel(Parcel source) {
            return new Deal(source);
        }
    };

    /**
     * Left-to-right argument evaluation makes each read take the next value in write order; the
     * booleans are decoded with == 1.
     */
    Deal(Parcel in) {
        this(in.readLong(), in.readString(), in.readLong(), in.readLong(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt() == 1, in.readString(), in.readInt(),
                (Merchant) in.readParcelable(Merchant.class.getClassLoader()), in.readInt(),
                in.readString(), in.readInt() == 1);
    }

    /**
     * A null or empty offer URL gives Privilege-Regular; anything else gives Privilege-Online.
     */
    public String getSubtype() {
        return TextUtils.isEmpty(mOfferUrl) ? "Privilege-Regular" : "Privilege-Online";
    }

    /**
     * Builds a debug dump of the fields as "label: value" lines inside braces. The merchant line,
     * built from the merchant's own toString, is added only when a merchant exists.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("id: "+ mId + "\n");
        sb.append("itemtype: "+ mItemType + "\n");
        sb.append("publication: "+ mPublication + "\n");
        sb.append("expiration: "+ mExpiration + "\n");
        sb.append("hero_path: "+ mHeroPath + "\n");
        sb.append("share_path: "+ mSharePath + "\n");
        sb.append("shorttext: "+ mShortText + "\n");
        sb.append("titletext: "+ mTitleText + "\n");
        sb.append("full_text: "+ mFullText + "\n");
        sb.append("offer_url: "+ mOfferUrl + "\n");
        sb.append("almost_fully_redeemed: "+ mAlmostFullyRedeemed + "\n");
        sb.append("view_count: "+ mViewCount + "\n");
        sb.append("redemption_quota: "+ mRedemptionQuota + "\n");
        sb.append("redemption_rate: "+ mRedemptionRate);
        if (mMerchant != null) {
            sb.append("\nmerchant: " + mMerchant.toString());
        }
        sb.append("\n}");
        return sb.toString();
    }

    /**
     * Builds a placeholder deal: the id and all numbers are zero, strings are empty, the merchant
     * is null, liked is false, and only showLogin is true.
     */
    public static Deal createSignIn() {
        Deal deal = new Deal(0,"",0,0,"", "","","","","",false,"",0,null,0,"",false);
        deal.showLogin = true;
        return deal;
    }

    public boolean showLogin() {
        return showLogin;
    }


    public static class DealFactory extends ModelFactory.Base<Deal> {

        @Override
        public Deal fromJsonObject(JSONObject jsonObject) throws JSONException {
            // id, publication, almost_fully_redeemed, view_count, merchant and redemption_quota
            // are required and throw JSONException when absent. expiration defaults to 0 and liked
            // to false. The terms come from the tandc key.
            return new Deal(jsonObject.getLong("id"),
                    JsonUtil.getString(jsonObject, "itemtype"),
                    jsonObject.getLong("publication"),
                    jsonObject.optLong("expiration"),
                    JsonUtil.getString(jsonObject, "hero_path"),
                    JsonUtil.getString(jsonObject,"share_path"),
                    JsonUtil.getString(jsonObject, "shorttext"),
                    JsonUtil.getString(jsonObject, "titletext"),
                    JsonUtil.getString(jsonObject, "fulltext"),
                    JsonUtil.getString(jsonObject, "offer_url"),
                    jsonObject.getBoolean("almost_fully_redeemed"),
                    JsonUtil.getString(jsonObject, "tandc"),
                    jsonObject.getInt("view_count"),
                    Merchant.fromJsonObject(jsonObject.getJSONObject("merchant")),
                    jsonObject.getInt("redemption_quota"),
                    JsonUtil.getString(jsonObject, "redemption_rate"),
                    jsonObject.optBoolean("liked", false));
        }

        /**
         * Unparcelling returns the shared FACTORY and reads nothing from the source.
         */
        public static final Creator<DealFactory> CREATOR = new Creator<DealFactory>() {
            public DealFactory[] newArray(int size) {
                return new DealFactory[size];
            }

            public DealFactory createFromParcel(Parcel source) {
                return FACTORY;
            }
        };
    }
}
