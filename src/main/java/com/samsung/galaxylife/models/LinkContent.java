/*
 * Builds shareable link records for deals, contests and articles and carries them between Android
 * components as a Parcelable. Each fromX factory makes a link from a fixed base address, a
 * one-letter kind and the item id. It picks the share image, falling back to the hero or main
 * image, and fills localized title and description patterns with MessageFormat. The write order in
 * writeToParcel and the read order in the Parcel constructor must stay in step.
 */
package com.samsung.galaxylife.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.samsung.galaxylife.R;

import java.text.MessageFormat;

public class LinkContent implements Parcelable {
	private static final String BASE_URL = "http://share-site.example";

	public final Uri    uri;
	public final Uri    imageURI;
	public final String title;
	public final String description;
	public final String provider;

	public LinkContent(Uri uri, Uri imageURI, String title, String description, String provider) {
		this.uri = uri;
		this.imageURI = imageURI;
		this.title = title;
		this.description = description;
		this.provider = provider;
	}

	/**
	 * The title pattern gets the deal title as {0} and the merchant name as {1}. The description
	 * pattern gets the link as {0} and the hashtag as {1}.
	 */
	public static LinkContent fromDeal(Context context, Deal deal, final String provider, final String hashtag) {
		final String URL = linkUrl("P", deal.getId());
		final String URI = sharePath(deal.getSharePath(), deal.getHeroPath());
		final String title = context.getString(R.string.gl_sharing_privilege_title_format);
		final String description = context.getString(R.string.gl_sharing_privilege_description_format);
		return new LinkContent(Uri.parse(URL), Uri.parse(URI),
				MessageFormat.format(title, deal.getTitleText(), deal.getMerchant().getName()),
				MessageFormat.format(description, URL, hashtag), provider);
	}

	/**
	 * Unlike fromDeal, the title is the contest's own title with no formatting; only the
	 * description goes through a pattern.
	 */
	public static LinkContent fromContest(Context context, Contest contest, final String provider, final String hashtag) {
		final String URL = linkUrl("C", contest.getId());
		final String URI = sharePath(contest.getSocialSharePath(), contest.getMainImage());
		final String description = context.getString(R.string.gl_sharing_contest_description_format);
		return new LinkContent(Uri.parse(URL), Uri.parse(URI), contest.getTitle(),
				MessageFormat.format(description, URL, hashtag), provider);
	}

	public static LinkContent fromArticle(Context context, Article article, final String provider, final String hashtag) {
		final String URL = linkUrl("A", article.getId());
		final String URI = sharePath(article.getSharePath(), article.getHeroPath());
		final String description = context.getString(R.string.gl_sharing_article_format);
		return new LinkContent(Uri.parse(URL), Uri.parse(URI), article.getTitleText(),
				MessageFormat.format(description, URL, hashtag), provider);
	}

	/**
	 * Long.toString keeps the id as raw digits, because MessageFormat would format a number
	 * argument with locale grouping. For type "P" and id 1234 the result is BASE_URL followed by
	 * "?item=P1234", not "P1,234".
	 */
	private static String linkUrl(final String type, final long id) {
		return MessageFormat.format("{0}?item={1}{2}", BASE_URL, type, Long.toString(id));
	}

	/**
	 * A null or empty share path falls back to the hero path.
	 */
	private static String sharePath(String sharePath, String heroPath) {
		return !TextUtils.isEmpty(sharePath) ? sharePath : heroPath;
	}

	public String getTitleAndDescription() {
		return title + " - " + description;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeParcelable(this.uri, flags);
		dest.writeParcelable(this.imageURI, flags);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.provider);
	}

	/**
	 * Java evaluates arguments left to right, so these reads follow the write order: link, image,
	 * title, description, provider.
	 */
	LinkContent(final Parcel in) {
		this((Uri)in.readParcelable(Uri.class.getClassLoader()), (Uri)in.readParcelable(Uri.class.getClassLoader()), in.readString(),
				in.readString(), in.readString());
	}

	public static final Parcelable.Creator<LinkContent> CREATOR = new Parcelable.Creator<LinkContent>() {
		@Override
		public LinkContent createFromParcel(final Parcel source) {
			return new LinkContent(source);
		}

		@Override
		public LinkContent[] newArray(final int size) {
			return new LinkContent[size];
		}
	};
}
