package com.samsung.galaxylife.util.UIManipulation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.samsung.galaxylife.R;
import com.samsung.galaxylife.fm.customviews.RoundedTransformation;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.S3OProfile;
import com.samsung.galaxylife.util.UtilsTime;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class UtilsUI {
    static final String TAG = "UtilsUI";
    static final int PROFILE_PICTURE_SIZE = 400; // Size of profile picture in pixels
    // Strong references to targets whose loads are in progress, since Picasso keeps them weakly.
    private static final Set<Target> sPendingTargets = new HashSet<Target>();


    /**
     * Returns "" for a null deal or a null or non-positive expiration. The text ends in " | " so a
     * view count can follow it.
     */
    public static CharSequence getValidTilText(Context context, Deal deal) {
        CharSequence charSequence = "";
        if (deal != null) {
            Long expiration = deal.getExpiration();
            if (expiration != null && expiration > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(expiration * 1000);
                String validTilDate = UtilsTime.getEnglishDate(calendar, true);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(context.getText(R.string.valid_till));
                stringBuilder.append(" ");
                charSequence = stringBuilder.append(validTilDate).append(" | ").toString();
            }
        }
        return charSequence;
    }

    public static CharSequence getViewCountText(Context context, Deal deal) {
        CharSequence charSequence = "";
        if (deal != null) {
            int viewCount = deal.getViewCount();
            // A negative view count means the count is hidden and "" is returned.
            if(viewCount > -1) {
                charSequence = String.format("%d %s",
                        viewCount,
                        context.getString(R.string.views));
            }
        }
        return charSequence;
    }

    /**
     * Turns a profile picture URL into a Bitmap image and passes it to a {@link Target} object.
     *
     * @param imageView ImageView to update with the bitmap
     * @param profile User's Profile object
     * @param target  Target to receive bitmap
     */
    public static void loadProfilePictureBitmap(@NonNull final ImageView imageView, @NonNull S3OProfile profile, @NonNull final Target target) {
        final Context context = imageView.getContext();
        String imageUrl = profile.getProfileImageUrl();

        // An empty URL shows the placeholder right away, and the target is never called.
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setImageResource(R.drawable.profile);
        } else {
            Picasso.with(context)
                    .load(imageUrl)
                    .into(target);
        }
    }

    /**
     * Overloaded method to receive the returned bitmap and update the image view.
     *
     * @param imageView ImageView to update with the bitmap
     * @param profile   User's Profile object
     */
    public static void loadProfilePictureBitmap(@NonNull final ImageView imageView, @NonNull S3OProfile profile) {
        loadProfilePictureBitmap(imageView, profile, new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                sPendingTargets.remove(this);
                loadProfilePictureBitmap(imageView, bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                sPendingTargets.remove(this);
                Log.e(TAG, "Failed to load profile picture.");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                sPendingTargets.add(this);
                Log.e(TAG, "Preparing to load profile picture.");
            }
        });
    }

    /**
     * Overloaded method to update given ImageView with the bitmap image.
     *
     * @param imageView ImageView to update with the bitmap
     * @param bitmap    Profile picture's bitmap object
     */
    public static void loadProfilePictureBitmap(@NonNull final ImageView imageView, @NonNull final Bitmap bitmap) {
        Context context = imageView.getContext();
        // getDimension is in pixels and the cast drops the fraction.
        int border = (int) context.getResources().getDimension(R.dimen.avatar);

        // Fall back to a fixed border when the dimension resolves to zero
        if(border == 0) {
            border = 4;
        }

        RoundedTransformation transformation = new RoundedTransformation(context, 4, border, true, Color.WHITE);

        imageView.setImageBitmap(transformation.transform(bitmap));
    }

    public static int getScrollY(View mHeader, ListView listView) {
        int scrollY = 0;
        View child0 = listView.getChildAt(0);
        if (child0 != null) {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int top = child0.getTop();

            int headerHeight = 0;
            if (firstVisiblePosition >= 1) {
                headerHeight = mHeader.getHeight();
            }

            // Assumes every row is as tall as child0. The header height is added only once
            // position 0 has scrolled away. Example: first=2, top=-30, row 100, header 200 gives
            // 30 + 200 + 200 = 430.
            scrollY = -top + firstVisiblePosition * child0.getHeight() + headerHeight;
        }
        return scrollY;
    }


    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // The cast truncates: 3 dp at density 1.5 gives 4, not 5. This uses system metrics, not
        // the activity's.
        int px = (int) (dp * displayMetrics.density);
        return px;
    }

    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int dp = (int) (px / displayMetrics.density);
        return dp;
    }

    /**
     * Resizes a Bitmap image to PROFILE_PICTURE_SIZE x PROFILE_PICTURE_SIZE
     *
     * @param inputImage The original Bitmap
     * @return The resized Bitmap
     */
    public static Bitmap resizeProfilePicture(Bitmap inputImage) {
        // The output is always square, so the aspect ratio is not kept. false turns off filtering.
        return Bitmap.createScaledBitmap(inputImage, PROFILE_PICTURE_SIZE, PROFILE_PICTURE_SIZE, false);
    }


}
