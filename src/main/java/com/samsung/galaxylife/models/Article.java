/*
 * Holds one feed article's fields. The nested factory parses them from JSON, and the class carries
 * them between Android components as a Parcel. ArticleFactory reads the scalar fields and splits
 * the recommended_contents array into recommended apps and deals. It then calls the
 * thirteen-argument constructor, which delegates to the eleven-argument one and adds the two
 * lists. writeToParcel and the Parcel constructor must handle the same fields in the same order.
 * After construction, only the liked flag changes, through setLiked from Likeable.
 */
package com.samsung.galaxylife.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.galaxylife.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article extends Entity implements Parcelable, Likeable {

    private final long mId;
    private final String mItemType;
    private final long mPublication;
    private final long mExpiration;
    private final String mHeroPath;
    private final String mSharePath;
    private final String mShortText;
    private final String mTitleText;
    private final String mFullText;
    private final String mVideo;
    /**
     * The recommendation lists are not final. The eleven-argument constructor leaves them null,
     * while the factory and the Parcel constructor always fill them, possibly with empty lists.
     */
    private List<RecommendedApp> mRecommendedApps;
    private List<Deal> mRecommendedDeals;
    private boolean mLiked;

    /**
     * Shared parser instance; ArticleFactory.CREATOR hands back this same object.
     */
    public static final ArticleFactory FACTORY = new ArticleFactory();

    /**
     * Used by the factory; the two lists are stored by reference as given.
     */
    public Article(long id, String itemType, long publication, long expiration, String heroPath,
            String sharePath, String shortText, String titleText, String fullText, String video,
            boolean liked, List<RecommendedApp> recommendedApps, List<Deal> recommendedDeals) {
        this(id, itemType, publication, expiration, heroPath, sharePath, shortText, titleText,
                fullText, video, liked);
        this.mRecommendedApps = recommendedApps;
        this.mRecommendedDeals = recommendedDeals;
    }

    public Article(long id, String itemType, long publication, long expiration, String heroPath,
            String sharePath, String shortText, String titleText, String fullText, String video,
            boolean liked) {
        this.mId = id;
        this.mItemType = itemType;
        this.mPublication = publication;
        this.mExpiration = expiration;
        this.mHeroPath = heroPath;
        this.mSharePath = sharePath;
        this.mShortText = shortText;
        this.mTitleText = titleText;
        this.mFullText = fullText;
        this.mVideo = video;
        this.mLiked = liked;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public Type getType() {
        return Type.ARTICLE;
    }

    public String getItemType() {
        return mItemType;
    }

    /**
     * Maps the raw item type to a label: "app" and "applist" both give Article-App, "celebrity"
     * gives Article-Celebrity, and "article" or any other value gives Article-Regular.
     */
    public String getSubtype() {
        String subtype = "";
        // Switching on a String calls its hashCode, so mItemType must not be null here or a
        // NullPointerException is thrown.
        switch (mItemType) {
            case "article":
                subtype = "Article-Regular";
                break;
            case "app":
            case "applist":
                subtype = "Article-App";
                break;
            case "celebrity":
                subtype = "Article-Celebrity";
                break;
            default:
                subtype = "Article-Regular";
        }
        return subtype;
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

    public String getVideo() {
        return mVideo;
    }

    public boolean isLiked() {
        return mLiked;
    }

    @Override
    public void setLiked(boolean liked) {
        mLiked = liked;
    }

    public List<RecommendedApp> getRecommendedApps() {
        return mRecommendedApps;
    }

    public List<Deal> getRecommendedDeals() {
        return mRecommendedDeals;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly. The boolean is written as 1 or 0
     * because it is read back with readInt() == 1.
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
        dest.writeString(mVideo);
        dest.writeInt(mLiked ? 1 : 0);
        dest.writeList(mRecommendedApps);
        dest.writeList(mRecommendedDeals);
    }

    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }

        @Override
        public Article createFromParcel(Parcel source) {
            return new Article(source);
        }
    };

    /**
     * Java evaluates arguments left to right, so the reads happen in the order writeToParcel wrote
     * them. Reordering the parameters would shift every later value.
     */
    Article(Parcel in) {
        this(in.readLong(), in.readString(), in.readLong(), in.readLong(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt() == 1);
        // Fresh lists are created first because readList adds into the list it is given. The class
        // loaders let the parcel rebuild each element type.
        mRecommendedApps = new ArrayList<RecommendedApp>();
        in.readList(mRecommendedApps, RecommendedApp.class.getClassLoader());
        mRecommendedDeals = new ArrayList<Deal>();
        in.readList(mRecommendedDeals, Deal.class.getClassLoader());
    }



    public static class ArticleFactory extends ModelFactory.Base<Article> {
        @Override
        public Article fromJsonObject(JSONObject jsonObject) throws JSONException {
            List<RecommendedApp> recommendedApps = new ArrayList<>();
            List<Deal> recommendedDeals = new ArrayList<>();
            // A missing or non-array recommended_contents becomes an empty array, so the article
            // gets two empty lists rather than null.
            JSONArray jsonArray = jsonObject.optJSONArray("recommended_contents");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
            }
            for (int index = 0; index < jsonArray.length(); index++) {
                // Each entry must carry an item_type string and an item object. Otherwise
                // getString or getJSONObject throws JSONException and the whole article fails to
                // parse.
                String item_type = jsonArray.getJSONObject(index).getString("item_type");
                JSONObject item = jsonArray.getJSONObject(index).getJSONObject("item");
                // The match is case-sensitive: AppLink entries become apps, Privilege entries
                // become deals, and any other item_type is skipped. For example, entries typed
                // AppLink, Privilege and Video give one app and one deal.
                if (item_type.equals("AppLink")) {
                    recommendedApps.add(RecommendedApp.fromJsonObject(item));
                } else if (item_type.equals("Privilege")) {
                    Deal deal = Deal.FACTORY.fromJsonObject(item);
                    recommendedDeals.add(deal);
                }
            }
            // id and publication are required and throw when absent; expiration falls back to 0
            // and liked to false when missing.
            return new Article(jsonObject.getLong("id"),
                    JsonUtil.getString(jsonObject, "itemtype"),
                    jsonObject.getLong("publication"),
                    jsonObject.optLong("expiration"),
                    JsonUtil.getString(jsonObject, "hero_path"),
                    JsonUtil.getString(jsonObject, "share_path"),
                    JsonUtil.getString(jsonObject, "shorttext"),
                    JsonUtil.getString(jsonObject, "titletext"),
                    JsonUtil.getString(jsonObject, "fulltext"),
                    JsonUtil.getString(jsonObject, "video"),
                    jsonObject.optBoolean("liked", false),
                    recommendedApps,
                    recommendedDeals);
        }

        /**
         * Unparcelling a factory reads nothing from the source and returns the shared FACTORY
         * instance.
         */
        public static final Creator<ArticleFactory> CREATOR = new Creator<ArticleFactory>() {
            public ArticleFactory[] newArray(int size) {
                return new ArticleFactory[size];
            }

            public ArticleFactory createFromParcel(Parcel source) {
                return FACTORY;
            }
        };
    }
}
