/*
 * Models a roadblock entry that may point to a deal, an article or an external address, with a
 * description and an image. It is built from JSON through a shared factory and passed through
 * parcels. The type is stored as the raw string and converted on each getType call by a
 * case-insensitive match against the Type values, so unknown strings become INVALID. Nested deals
 * and articles are parsed by their own factories and written into the parcel as nested
 * Parcelables.
 */
package com.samsung.galaxylife.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.galaxylife.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Roadblock implements Parcelable {
	/**
	 * One shared factory instance; the RoadblockFactory creator hands back this same object
	 * instead of building a new one.
	 */
	public final static RoadblockFactory FACTORY = new RoadblockFactory();

	public enum Type {
		ARTICLE("article"),
		EXTERNAL("external"),
		FOR_YOU("foryou"),
		COMING_SOON("comingsoon"),
		PARTNER("partner"),
		CONTEST("contest"),
		INVALID("invalid");

		private final String type;

		Type(final String input) {
			this.type = input;
		}

		@Override
		public String toString() {
			return type;
		}

		/**
		 * Compares against each value's wire string, so "ForYou" matches FOR_YOU; a string with no
		 * match returns INVALID.
		 */
		public static Type fromString(final String input) {
			for (Type type : Type.values()) {
				if (input.equalsIgnoreCase(type.toString())) {
					return type;
				}
			}
			return INVALID;
		}
	}

	private final long    mId;
	private final String  mType;
	private final Deal    mDeal;
	private final String  mExternalUrl;
	private final String  mDescription;
	private final String  mImagePath;
	private final Article mArticle;

	public Roadblock(long id, String type, Deal deal, Article article, String externalUrl, String description, String imagePath) {
		this.mId = id;
		this.mType = type;
		this.mDeal = deal;
		this.mExternalUrl = externalUrl;
		this.mDescription = description;
		this.mImagePath = imagePath;
		this.mArticle = article;
	}

	public Deal getDeal() {
		return mDeal;
	}

	public long getId() {
		return mId;
	}

	public Type getType() {
		return Type.fromString(mType);
	}

	public String getExternalUrl() {
		return mExternalUrl;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getImagePath() {
		return mImagePath;
	}

	public Article getArticle() {
		return mArticle;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeLong(this.mId);
		dest.writeString(this.mType);
		dest.writeParcelable(this.mDeal, flags);
		dest.writeParcelable(this.mArticle, flags);
		dest.writeString(this.mExternalUrl);
		dest.writeString(this.mDescription);
		dest.writeString(this.mImagePath);
	}

	/**
	 * Read order mirrors writeToParcel: id, type, deal, article, then external URL, description
	 * and image path.
	 */
	Roadblock(final Parcel in) {
		this(in.readLong(), in.readString(), (Deal)in.readParcelable(Deal.class.getClassLoader()), (Article)in.readParcelable(Article.class.getClassLoader()), in.readString(), in.readString(),
				in.readString());
	}

	public static final Parcelable.Creator<Roadblock> CREATOR = new Parcelable.Creator<Roadblock>() {
		@Override
		public Roadblock createFromParcel(final Parcel source) {
			return new Roadblock(source);
		}

		@Override
		public Roadblock[] newArray(final int size) {
			return new Roadblock[size];
		}
	};

	public static class RoadblockFactory extends ModelFactory.Base<Roadblock> {
		/**
		 * Nothing is read from the source parcel, so unparcelling a factory yields FACTORY itself.
		 */
		public final static Parcelable.Creator<RoadblockFactory> CREATOR = new Parcelable.Creator<RoadblockFactory>() {
			@Override
			public RoadblockFactory createFromParcel(final Parcel source) {
				return FACTORY;
			}

			@Override
			public RoadblockFactory[] newArray(final int size) {
				return new RoadblockFactory[size];
			}
		};

		@Override
		public Roadblock fromJsonObject(final JSONObject json) throws JSONException {
			// Only "id" is required. The deal comes from the "privilege" key and the article from
			// "article", each through its own factory.
			return new Roadblock(json.getLong("id"), JsonUtil.optString(json, "type"), JsonUtil.optJsonObject(json, "privilege", Deal.FACTORY),
					JsonUtil.optJsonObject(json, "article", Article.FACTORY), JsonUtil.optString(json, "external_url"), JsonUtil.optString(json, "description"),
					JsonUtil.optString(json, "image_path"));
		}
	}
}
