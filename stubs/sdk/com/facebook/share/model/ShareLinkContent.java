// Stand-in for the Facebook SDK's link share content. The link is shared as text, which carries no
// preview, so only the title and the link are kept.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {

    private final String mContentTitle;
    private final Uri mContentUrl;

    private ShareLinkContent(Builder builder) {
        mContentTitle = builder.mContentTitle;
        mContentUrl = builder.mContentUrl;
    }

    public String getContentTitle() {
        return mContentTitle;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }

    public static class Builder {

        private String mContentTitle;
        private Uri mContentUrl;

        public Builder setContentTitle(String contentTitle) {
            mContentTitle = contentTitle;
            return this;
        }

        /** Part of the link preview only. */
        public Builder setContentDescription(String contentDescription) {
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        /** Part of the link preview only. */
        public Builder setImageUrl(Uri imageUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
