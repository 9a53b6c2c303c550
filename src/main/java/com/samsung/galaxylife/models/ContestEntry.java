/*
 * Bundles one contest submission: the contest id, its submission type, the entered text and photo,
 * and the submitting profile. The constructor sets them once, and afterwards they are only read.
 */
package com.samsung.galaxylife.models;

import android.graphics.drawable.BitmapDrawable;

public class ContestEntry {

    private long mContestId;
    private String mSubmissionType;
    private String mSubmittedText;
    private BitmapDrawable mSubmittedPhoto;
    private S3OProfile mProfile;

    /**
     * Stores every argument as given, nulls included; nothing is validated.
     */
    public ContestEntry(long contestId, String submissionType, String text,
            BitmapDrawable photo, S3OProfile profile) {
        this.mContestId = contestId;
        this.mSubmissionType = submissionType;
        this.mSubmittedText = text;
        this.mSubmittedPhoto = photo;
        this.mProfile = profile;
    }

    public long getContestId() {
        return mContestId;
    }

    public String getSubmissionType() {
        return mSubmissionType;
    }

    public String getSubmittedText() {
        return mSubmittedText;
    }

    public BitmapDrawable getSubmittedPhoto() {
        return mSubmittedPhoto;
    }

    public S3OProfile getProfile() {
        return mProfile;
    }
}
