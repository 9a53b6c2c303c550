/*
 * Builds a custom action bar from the custom_actionbar layout. The constructor inflates the view,
 * wires its back button to the activity's onBackPressed, sets a default white arrow and gives the
 * title a light Roboto font. Chained setters then change the title, colour, background and arrow
 * on that one view. build installs the view into the framework or support action bar, whichever
 * the constructor picked.
 */
package com.samsung.galaxylife.util;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.galaxylife.R;
import com.samsung.galaxylife.fm.util.FontManager;

public class ActionBarUtil
{

    static public class ActionBarBuilder
    {

        private  Activity          mActivity;
        /**
         * Set only by the Activity constructor; it stays null on the AppCompatActivity path, where
         * build reads mSupportActionBar instead.
         */
        private  ActionBar         mActionBar;
        private android.support.v7.app.ActionBar mSupportActionBar;
        private  View              mView;
        private  ImageView         mBackButton;
        /**
         * Field initializers run before the constructor bodies, so this is the layout both
         * constructors inflate.
         */
        private int mLayout = R.layout.custom_actionbar;
        /**
         * Chooses which bar build configures; only the AppCompatActivity constructor sets it to
         * true.
         */
        private boolean isSupportActionBar = false;

        /**
         * Java picks this overload by the argument's declared type, so an AppCompatActivity passed
         * as a plain Activity lands here and build uses the framework bar.
         */
        public ActionBarBuilder(Activity activity)
        {
            mActivity = activity;
            mActionBar = activity.getActionBar();
            // Inflated with no parent, so the root's XML layout params are dropped; build supplies
            // MATCH_PARENT params when attaching it.
            mView = LayoutInflater.from(mActivity).inflate(mLayout, null);
            mBackButton = (ImageView) mView.findViewById(R.id.backButton);
            mBackButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mActivity.onBackPressed();
                }
            });
            // Sets the default arrow; a later setArrow call replaces it because both write to the
            // same mBackButton.
            setArrow(R.drawable.btn_back_white);
            FontManager.setTypeface(mView,
                    "fonts/Roboto-Light.ttf", R.id.titleTextView);
        }

        public ActionBarBuilder(AppCompatActivity activity)
        {
            mActivity = activity;
            mSupportActionBar = activity.getSupportActionBar();
            isSupportActionBar=true;
            mView = LayoutInflater.from(mActivity).inflate(mLayout, null);
            mBackButton = (ImageView) mView.findViewById(R.id.backButton);
            mBackButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mActivity.onBackPressed();
                }
            });
            setArrow(R.drawable.btn_back_white);
            FontManager.setTypeface(mView,
                    "fonts/Roboto-Light.ttf", R.id.titleTextView);
        }

        public ActionBarBuilder setTitle(int stringId)
        {
            TextView title = (TextView) mView.findViewById(R.id.titleTextView);
            title.setText(stringId);
            return this;
        }

        public ActionBarBuilder setTitle(String title1)
        {
            TextView title = (TextView) mView.findViewById(R.id.titleTextView);
            title.setText(title1);
            return this;
        }

        /**
         * color is a colour resource id resolved through the activity's resources, not a packed
         * ARGB value.
         */
        public ActionBarBuilder setTitle(int title, int color)
        {
            TextView title2 = (TextView) mView.findViewById(R.id.titleTextView);
            title2.setText(title);
            title2.setTextColor(mActivity.getResources().getColor(color));
            return this;
        }

        public ActionBarBuilder setBackground(int backgroundId)
        {
            Drawable colorDrawable = mActivity.getResources().getDrawable(
                    backgroundId);
            mView.setBackground(colorDrawable);
            return this;
        }

        public ActionBarBuilder setArrow(int arrow)
        {
            Drawable arrowDrawable = mActivity.getResources().getDrawable(arrow);
            mBackButton.setImageDrawable(arrowDrawable);
            return this;
        }

        /**
         * Hides the home icon and default title so only the custom view shows, stretched to
         * MATCH_PARENT both ways. Setters called after this still change the bar on screen, since
         * it holds the same view.
         */
        public void build()
        {
            if (isSupportActionBar)
            {
                mSupportActionBar.setDisplayShowHomeEnabled(false);
                mSupportActionBar.setDisplayShowTitleEnabled(false);
                mSupportActionBar.setDisplayShowCustomEnabled(true);
                mSupportActionBar.setCustomView(mView, new android.support.v7.app.ActionBar.LayoutParams(
                        android.app.ActionBar.LayoutParams.MATCH_PARENT,
                        android.app.ActionBar.LayoutParams.MATCH_PARENT));
            }
            else
            {
                mActionBar.setDisplayShowHomeEnabled(false);
                mActionBar.setDisplayShowTitleEnabled(false);
                mActionBar.setDisplayShowCustomEnabled(true);
                mActionBar.setCustomView(mView, new android.app.ActionBar.LayoutParams(
                        android.app.ActionBar.LayoutParams.MATCH_PARENT,
                        android.app.ActionBar.LayoutParams.MATCH_PARENT));

            }

        }


    }

}
