/*
 * Holds one contest's fields. ContestFactory parses them from a JSON object, the class carries
 * them between components as a Parcel, and toString prints them for debugging. Every field is
 * final and set once by the fifteen-argument constructor, which both the factory and the Parcel
 * constructor call. writeToParcel and the Parcel constructor must handle the same fifteen values
 * in the same order. The three TYPE_ strings name submission types, but the constructor and
 * factory store whatever submission string they receive without checking it.
 */
package com.samsung.galaxylife.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.galaxylife.util.JsonUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class Contest implements Parcelable {
    private final long mId;
    private final String mSubmissionType;
    private final long mStartDate;
    private final long mEndDate;
    private final String mMainImage;
    private final String mBrandImage;
    private final String mBrandLogo;
    private final String mTitle;
    private final String mMainText;
    private final String mBrandText;
    private final String mTerms;
    /**
     * Kept as the raw profile_fields string; it is not parsed here.
     */
    private final String mProfileFields;
    /**
     * Filled from the social_image_upload JSON key.
     */
    private final String mSocialSharePath;
    private final String mContestImage;
    /**
     * Falls back to 0 when character_limit is missing, because the factory reads it with optInt.
     */
    private final int mCharacterLimit;

    /**
     * Plain String constants, so comparing them with a submission type needs equals, not ==.
     */
    public static final String TYPE_TEXT_SUBMISSION = "text_submission";
    public static final String TYPE_PHOTO_CAPTION = "photo_caption";
    public static final String TYPE_PHOTO_UPLOAD = "photo_upload";

    public static final ContestFactory FACTORY = new ContestFactory();

    /**
     * Rebuilds a Contest through the package-private Parcel constructor.
     */
    public static final Creator<Contest> CREATOR = new Creator<Contest>() {
        @Override
        public Contest[] newArray(int size) {
            return new Contest[size];
        }

        @Override
        public Contest createFromParcel(Parcel source) {
            return new Contest(source);
        }
    };

    /**
     * Retained only in source, so this annotation does not exist at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SubmissionType {}

    public Contest(long id, String submissionType, long startDate, long endDate, String mainImage,
            String brandImage, String brandLogo, String title, String mainText, String brandText,
            String terms, String profileFields, String socialSharePath, String contestImage,
            int characterLimit) {
        super();
        this.mId = id;
        this.mSubmissionType = submissionType;
        this.mStartDate = startDate;
        this.mEndDate = endDate;
        this.mMainImage = mainImage;
        this.mBrandImage = brandImage;
        this.mBrandLogo = brandLogo;
        this.mTitle = title;
        this.mMainText = mainText;
        this.mBrandText = brandText;
        this.mTerms = terms;
        this.mProfileFields = profileFields;
        this.mSocialSharePath = socialSharePath;
        this.mContestImage = contestImage;
        this.mCharacterLimit = characterLimit;
    }

    public long getId() {
        return mId;
    }

    public String getSubmissionType() {
        return mSubmissionType;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public long getEndDate() {
        return mEndDate;
    }

    public String getMainImage() {
        return mMainImage;
    }

    public String getBrandImage() {
        return mBrandImage;
    }

    public String getBrandLogo() { return mBrandLogo; }

    public String getTitle() {
        return mTitle;
    }

    public String getMainText() {
        return mMainText;
    }

    public String getBrandText() {
        return mBrandText;
    }

    public String getProfileFields() {return mProfileFields;}

    public String getTerms() {
        return mTerms;
    }

    public String getSocialSharePath() {
        return mSocialSharePath;
    }

    public String getContestImage() {
        return mContestImage;
    }

    public int getCharacterLimit() {
        return mCharacterLimit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor: id, type, start and end, then ten strings from main
     * image to contest image, then the character limit as the final int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mSubmissionType);
        dest.writeLong(mStartDate);
        dest.writeLong(mEndDate);
        dest.writeString(mMainImage);
        dest.writeString(mBrandImage);
        dest.writeString(mBrandLogo);
        dest.writeString(mTitle);
        dest.writeString(mMainText);
        dest.writeString(mBrandText);
        dest.writeString(mTerms);
        dest.writeString(mProfileFields);
        dest.writeString(mSocialSharePath);
        dest.writeString(mContestImage);
        dest.writeInt(mCharacterLimit);
    }

    /**
     * Arguments are evaluated left to right, so each read takes the next value in the order
     * writeToParcel wrote it.
     */
    Contest(Parcel in) {
        this(in.readLong(), in.readString(), in.readLong(), in.readLong(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
    }

    /**
     * Builds a debug dump with one "label: value" line per field inside braces. Some labels differ
     * from the field names; the submission type, for example, prints as itemtype. An id of 7 makes
     * the text start with "{", a newline, then "id: 7".
     */
    @Override
    public String toString() {
        String string = "{\n";
        string += "id: " + mId + "\n";
        string += "itemtype: " + mSubmissionType + "\n";
        string += "start_date: " + mStartDate + "\n";
        string += "end_date: " + mEndDate + "\n";
        string += "main_path: " + mMainImage + "\n";
        string += "brand_path: " + mBrandImage + "\n";
        string += "brand_logo: " + mBrandLogo + "\n";
        string += "title: " + mTitle + "\n";
        string += "mainText: " + mMainText + "\n";
        string += "brandText: " + mBrandText + "\n";
        string += "profileFields: " + mProfileFields + "\n";
        string += "socialShareUpload: " + mSocialSharePath + "\n";
        string += "contestImage: " + mContestImage + "\n";
        string += "characterLimit: " + mCharacterLimit;
        string += "\n}";
        return string;
    }

    /**
     * Parses server JSON into a Contest; the shared instance is FACTORY.
     */
    public static class ContestFactory extends ModelFactory.Base<Contest> {

        @Override
        public Contest fromJsonObject(JSONObject jsonObject) throws JSONException {
            // Only id is read with getLong and is therefore required. start_date, end_date and
            // character_limit fall back to 0 through optLong and optInt. The terms come from the
            // terms_and_conditions key.
            return new Contest(jsonObject.getLong("id"),
                    JsonUtil.getString(jsonObject, "submission_type"),
                    jsonObject.optLong("start_date"),
                    jsonObject.optLong("end_date"),
                    JsonUtil.getString(jsonObject, "main_image"),
                    JsonUtil.getString(jsonObject, "brand_image"),
                    JsonUtil.getString(jsonObject, "brand_logo"),
                    JsonUtil.getString(jsonObject, "title"),
                    JsonUtil.getString(jsonObject, "main_text"),
                    JsonUtil.getString(jsonObject, "brand_text"),
                    JsonUtil.getString(jsonObject, "terms_and_conditions"),
                    JsonUtil.getString(jsonObject,"profile_fields"),
                    JsonUtil.getString(jsonObject, "social_image_upload"),
                    JsonUtil.getString(jsonObject, "contest_image"),
                    jsonObject.optInt("character_limit"));
        }

        /**
         * Unparcelling returns the shared FACTORY and reads nothing from the source.
         */
        public static final Creator<ContestFactory> CREATOR = new Creator<ContestFactory>() {
            public ContestFactory[] newArray(int size) {
                return new ContestFactory[size];
            }

            public ContestFactory createFromParcel(Parcel source) {
                return FACTORY;
            }

        };
    }
}
