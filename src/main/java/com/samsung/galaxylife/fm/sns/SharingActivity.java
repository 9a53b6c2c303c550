/*
 * Shares a deal, contest or article to Facebook, Twitter or Instagram and then closes itself. A
 * newIntent overload packs a LinkContent into the intent, onCreate reads it back, and onResume
 * switches on its provider to choose the share path. The Instagram path needs storage permission
 * and the installed app. If either is missing it asks for permission or opens the store. When both
 * are present, Picasso loads the image asynchronously and the share is sent from the callback. The
 * checkProvider flag links these steps across resumes: once it is false, the next onResume only
 * finishes.
 */
package com.samsung.galaxylife.fm.sns;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.fm.util.Constants;
import com.samsung.galaxylife.fm.util.Utils;
import com.samsung.galaxylife.fm.util.UtilsImages_Screens_Pixels;
import com.samsung.galaxylife.models.Article;
import com.samsung.galaxylife.models.Contest;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.LinkContent;
import com.samsung.galaxylife.util.PermissionUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SharingActivity extends Activity {

    /**
     * Extra key written by every newIntent overload and read in onCreate.
     */
    private static final String LINK_CONTENT = "content";
    private LinkContent mLinkContent;

    /**
     * While true, each onResume starts a share. It is cleared after a permission denial or after
     * the store opens, so returning to this activity just finishes it.
     */
    private boolean checkProvider = true;

    /**
     * Strong reference to the Instagram image target, since Picasso only holds targets weakly.
     */
    private Target mInstaTarget;

    /**
     * The provider must be "facebook", "twitter" or "instagram". Any other value makes onResume
     * throw.
     */
    public static Intent newIntent(Context context, Deal deal, String provider, String hashtag) {
        Intent intent = new Intent(context, SharingActivity.class);
        intent.putExtra(LINK_CONTENT, LinkContent.fromDeal(context, deal, provider, hashtag));
        return intent;
    }

    public static Intent newIntent(Context context, Contest contest, String provider, String hashtag) {
        Intent intent = new Intent(context, SharingActivity.class);
        intent.putExtra(LINK_CONTENT, LinkContent.fromContest(context, contest, provider, hashtag));
        return intent;
    }

    public static Intent newIntent(Context context, Article article, String provider, String hashtag) {
        Intent intent = new Intent(context, SharingActivity.class);
        intent.putExtra(LINK_CONTENT, LinkContent.fromArticle(context, article, provider, hashtag));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must be started through a newIntent overload, because onResume reads the
        // provider from this object without a null check.
        mLinkContent = getIntent().getParcelableExtra(LINK_CONTENT);
    }

    /**
     * Builds a link share from title, description, page URI and image URI, shows the dialog and
     * finishes at once, without waiting for the dialog's result.
     */
    private void shareFb() {
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentTitle(mLinkContent.title)
                .setContentDescription(mLinkContent.description)
                .setContentUrl(mLinkContent.uri)
                .setImageUrl(mLinkContent.imageURI)
                .build();
        ShareDialog.show(this, shareLinkContent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on first start, after the permission dialog closes and on return from
        // another app, so the flag decides whether this is a fresh share or a return.
        if (checkProvider) {
            switch (mLinkContent.provider) {
                case Constants.FACEBOOK:
                    shareFb();
                    break;
                case "twitter":
                    shareTwitter();
                    break;
                case "instagram":
                    tryShareInsta();
                    break;
                default:
                    throw new IllegalStateException("Chosen social network doesn't exist.");
            }
        } else finish();
    }

    /**
     * With the app installed, the text goes as a plain-text send. Otherwise it is URL-encoded into
     * a web intent URL; for example "A & B" becomes "A+%26+B".
     */
    private void shareTwitter() {
        final Intent tweetIntent;
        if (Utils.isPackageExisted(this, "com.twitter.android")) {
            tweetIntent = new Intent(Intent.ACTION_SEND);
            tweetIntent.setPackage("com.twitter.android");
            tweetIntent.setType("text/plain");
            tweetIntent.putExtra(Intent.EXTRA_TEXT, mLinkContent.getTitleAndDescription());
        } else {
            String text = mLinkContent.getTitleAndDescription();

            try {
                text = URLEncoder.encode(text, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the raw text is appended to the URL unencoded.
                e.printStackTrace();
            }
            Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + text);
            tweetIntent = new Intent(Intent.ACTION_VIEW);
            tweetIntent.setData(uri);
        }
        startActivity(tweetIntent);
        finish();
    }

    /**
     * Request code 1 must match the case handled in onRequestPermissionsResult.
     */
    private void tryShareInsta() {
        int storagePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            if (!Utils.isPackageExisted(this, "com.instagram.android"))
                downloadInsta();
            else {
                // shareInsta finishes the activity once Picasso delivers the bitmap, because
                // loading is asynchronous.
                shareInsta();
            }
        } else {
            // Ask access for storage
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * On a grant it repeats the install check from tryShareInsta. On a denial it clears
     * checkProvider so the next onResume finishes, and shows a settings alert. Other request codes
     * are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    if (!Utils.isPackageExisted(this, "com.instagram.android"))
                        downloadInsta();
                    else {
                        shareInsta();
                    }
                } else {
                    checkProvider = false;
                    PermissionUtil.showPermissionSettingAlert(this, permissions, true);
                }
                break;
        }
    }

    private void shareInsta() {
        // A load already under way is not started again by the onResume that follows a grant.
        if (mInstaTarget != null) return;
        // Picasso keeps Target instances weakly, so the target is held in a field until a callback
        // arrives.
        mInstaTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                // A null Uri skips the share, and the activity still finishes below.
                Uri imageUri = UtilsImages_Screens_Pixels.getImageUri(SharingActivity.this, bitmap);
                if (imageUri != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    // Lets the receiving app read the content Uri, which it could not open
                    // otherwise.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, mLinkContent.getTitleAndDescription());
                    shareIntent.setPackage("com.instagram.android");
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        // If Instagram cannot take the intent, the store page is offered instead.
                        downloadInsta();
                    }
                }
                // Runs after every outcome of a loaded bitmap, including a null Uri or a store
                // redirect.
                finish();
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.d("TEST", "Failed to load bitmap.");
                // A failed load reports an error to the user and closes the activity, so nothing
                // is left waiting.
                Toast.makeText(SharingActivity.this, R.string.error_posting_story, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.d("TEST", "Loading.");
            }
        };
        // The target is passed from the field so that Picasso's weak reference stays reachable
        // until a callback runs.
        Picasso.with(this).load(mLinkContent.imageURI).into(mInstaTarget);
    }

    /**
     * checkProvider is cleared only when the store actually opens, so returning from it finishes
     * this activity. If no store app exists, a toast is shown and the flag stays unchanged.
     */
    private void downloadInsta() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        marketIntent.setData(Uri.parse("market://details?id=com.instagram.android"));
        try {
            startActivity(marketIntent);
            checkProvider = false;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Please download Play Store.", Toast.LENGTH_LONG).show();
        }
    }
}
