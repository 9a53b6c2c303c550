/*
 * Backs a list of deals that can hold one inserted sign-in row, after which every later row is
 * covered by a blocker overlay and ignores taps. The setters choose the mode: setItemsWithSignIn
 * turns it on and records the sign-in row's index, while setItems and addItems turn it off.
 * getItemViewType uses that mode to pick one of two row layouts, and getView inflates or recycles
 * views per type. Only deal rows are rebound on each call. The like handler reads the account, so
 * setAccount needs to run before any like is clicked. A successful sign-in from the sign-in row
 * updates preferences, configuration and tracking.
 */
package com.samsung.galaxylife.fm.Adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.samsung.galaxylife.BaseAccountCallback;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fm.customviews.CheckBoxImageView;
import com.samsung.galaxylife.fm.util.Appboy.AppboyUtil;
import com.samsung.galaxylife.fm.util.PrefUtils;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.Merchant;
import com.samsung.galaxylife.models.S3OAccount;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.UIManipulation.UtilsUI;
import com.samsung.lib.s3o.S3OAccountManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PrivilegesItemsAdapter extends BaseAdapter {

    private static final String TAG = PrivilegesItemsAdapter.class.getSimpleName();
    /**
     * Both view types must lie in the range from 0 to getViewTypeCount() minus 1, which is why
     * they are 0 and 1 with a count of 2.
     */
    public static final int TYPE_SIGNIN = 0;
    public static final int TYPE_PRIVILEGE = 1;

    /**
     * onClick fires only for unblocked deal rows. onLike receives Volley's DELETE when a liked
     * deal is being unliked and POST when it is being liked.
     */
    public interface Callback {
        void onClick(Deal deal);
        void onLike(Deal deal, int value);
    }

    private Activity mActivity;
    private Callback mCallback;
    private List<Deal> mDeals;
    Typeface typefaceLight, typefaceRegular;
    private S3OAccount mAccount;

    private S3OAccountManager mAccountManager;
    /**
     * While isShowSignIn is true, startBlockPosition is the index of the sign-in row, and every
     * row at or after it is blocked. While it is false, startBlockPosition is left as it was but
     * is not read.
     */
    private boolean isShowSignIn = false;
    private int startBlockPosition = 0;

    public PrivilegesItemsAdapter(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
        mDeals = new ArrayList<>();
        mAccountManager = S3OAccountManager.get(activity);
        // Fonts are loaded from assets once here and reused for every inflated row rather than on
        // each bind.
        typefaceLight = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Light.ttf");
        typefaceRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    public void clearItems() {
        mDeals.clear();
        notifyDataSetChanged();
    }
    /**
     * Because addItems clears isShowSignIn, this also leaves sign-in mode.
     */
    public void setItems(final List<Deal> deals) {
        mDeals.clear();
        addItems(deals);
    }

    /**
     * With 5 deals and destinedRow 3, the sign-in row goes to index 3, the former rows 3 and 4
     * move to 4 and 5, and those two are blocked. With 2 deals and destinedRow 3 (or 2), the row
     * is appended at index 2 and nothing after it is blocked.
     */
    public void setItemsWithSignIn(final List<Deal> deals, final int destinedRow) {
        isShowSignIn = true;
        mDeals.clear();
        mDeals.addAll(deals);

        if (mDeals.size() > destinedRow) {
            mDeals.add(destinedRow, Deal.createSignIn());
            startBlockPosition = destinedRow;
        }else {
            //To be added, last row
            mDeals.add(Deal.createSignIn());
            startBlockPosition = mDeals.size() - 1;
        }
        notifyDataSetChanged();
    }


    /**
     * Appends without clearing and always leaves sign-in mode, even if a sign-in row is already in
     * the list.
     */
    public void addItems(final List<Deal> deals) {
        isShowSignIn = false;
        mDeals.addAll(deals);
        notifyDataSetChanged();
    }

    /**
     * Unlike setItems, this leaves isShowSignIn and startBlockPosition unchanged, so the row at
     * startBlockPosition still gets TYPE_SIGNIN after the replacement.
     */
    public void updateItems(final List<Deal> deals) {
        mDeals.clear();
        mDeals.addAll(deals);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own backing list, so changes made through it take effect without
     * notifyDataSetChanged.
     */
    public List<Deal> getDeals() {
        return mDeals;
    }

    public void setAccount(final S3OAccount account) {
        mAccount = account;
    }

    @Override
    public int getCount() {
        return mDeals.size();
    }

    @Override
    public Object getItem(int position) {
        return mDeals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mDeals.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: in sign-in mode with startBlockPosition 3, only position 3 is TYPE_SIGNIN, and
        // positions 0–2 and 4+ are TYPE_PRIVILEGE.
        return isShowSignIn ? ((position == startBlockPosition) ? TYPE_SIGNIN : TYPE_PRIVILEGE) : TYPE_PRIVILEGE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final int listViewItemType = getItemViewType(position);
        final Deal deal = mDeals.get(position);
        final Merchant merchant = deal.getMerchant();
        ViewHolderPrivilege mViewHolderPrivilege = null;
        // The sign-in row itself satisfies this too, but only deal rows read it, so in practice it
        // marks the deal rows below the sign-in row.
        final boolean blocked = isShowSignIn && position >= startBlockPosition;


        // The list recycles convertView only within the same view type. A recycled sign-in view
        // needs no rebinding because its text, fonts and button listener are fixed at inflation,
        // so only deal rows fetch their holder here.
        if (convertView == null) {
            //construct the view holder
            switch (listViewItemType) {
                case TYPE_PRIVILEGE:
                    final ViewHolderPrivilege viewHolderPrivilege = new ViewHolderPrivilege();
                    convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_row, viewGroup, false);
                    viewHolderPrivilege.ribbonTextView = (TextView) convertView.findViewById(R.id.ribbon);
                    viewHolderPrivilege.likeCheckBox = (CheckBoxImageView) convertView.findViewById(R.id.love);
                    viewHolderPrivilege.logo = (ImageView) convertView.findViewById(R.id.hero);
                    viewHolderPrivilege.merchantLogo = (ImageView) convertView.findViewById(R.id.merchant_logo);
                    viewHolderPrivilege.blockerView = convertView.findViewById(R.id.view_blocker);
                    viewHolderPrivilege.text = (TextView) convertView.findViewById(R.id.text);
                    viewHolderPrivilege.txtValidTill = (TextView) convertView.findViewById(R.id.txtValidTil);
                    viewHolderPrivilege.txtViewCount = (TextView) convertView.findViewById(R.id.txtViewCount);
                    viewHolderPrivilege.merchantName = (TextView) convertView.findViewById(R.id.merchant_name);
                    viewHolderPrivilege.isLoginScreen = false;

                    viewHolderPrivilege.text.setTypeface(typefaceLight);
                    viewHolderPrivilege.merchantName.setTypeface(typefaceLight);
                    viewHolderPrivilege.txtValidTill.setTypeface(typefaceRegular);
                    viewHolderPrivilege.txtViewCount.setTypeface(typefaceRegular);

                    mViewHolderPrivilege = viewHolderPrivilege;
                    convertView.setTag(viewHolderPrivilege);
                    break;
                case TYPE_SIGNIN:
                    final ViewHolderSignIn viewHoldersignIn = new ViewHolderSignIn();
                    convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_sign_in, viewGroup, false);

                    viewHoldersignIn.promoTextView = (TextView) convertView.findViewById(R.id.text_promo_signin);
                    viewHoldersignIn.descTextView = (TextView) convertView.findViewById(R.id.text_sign_in_desc);
                    viewHoldersignIn.signInButton = (Button) convertView.findViewById(R.id.button_sign_in);
                    viewHoldersignIn.isLoginScreen = true;

                    // Starts the account manager's login flow, and on success baseAccountCallback
                    // runs.
                    viewHoldersignIn.signInButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mAccountManager.addLoginAccount(mActivity, baseAccountCallback, null);
                        }
                    });

                    viewHoldersignIn.promoTextView.setTypeface(typefaceLight);
                    viewHoldersignIn.descTextView.setTypeface(typefaceLight);
                    viewHoldersignIn.signInButton.setTypeface(typefaceLight);
                    convertView.setTag(viewHoldersignIn);
                    break;
            }
        }else {
            if (listViewItemType == TYPE_PRIVILEGE)
                mViewHolderPrivilege = (ViewHolderPrivilege) convertView.getTag();


        }

        // Sign-in rows fall through unbound and are returned as inflated.
        switch (listViewItemType) {
            case TYPE_PRIVILEGE:
                // The blocker is reset to GONE before it may be shown, because a recycled view may
                // still carry a blocked state from another position.
                mViewHolderPrivilege.isLoginScreen = false;
                mViewHolderPrivilege.blockerView.setVisibility(View.GONE);
                if (blocked)
                    mViewHolderPrivilege.blockerView.setVisibility(View.VISIBLE);

                // The listener is recreated on every bind so it captures this position's deal and
                // blocked flag, and a blocked row swallows the tap.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!blocked)
                            mCallback.onClick(deal);
                    }
                });

                // INVISIBLE rather than GONE keeps the ribbon's space in the layout.
                mViewHolderPrivilege.ribbonTextView.setVisibility(deal.isAlmostFullyRedeemed() ? View.VISIBLE :
                        View.INVISIBLE);

                mViewHolderPrivilege.likeCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBoxImageView likeCheckBox = (CheckBoxImageView) v;

                        // anonymous users have to sign in before saving a deal
                        if (mAccount.anonymous)
                        {
                            // Undoes the toggle the tap just made. Login here is started with no
                            // callback, so none of the post-sign-in updates run from this path.
                            likeCheckBox.setChecked(false);
                            S3OAccountManager.get(mActivity).addLoginAccount(mActivity, null, null);
                        }
                        else {
                            // The method is chosen from the state before the toggle: a liked deal
                            // sends DELETE and then becomes unliked. The model, check box and
                            // tracking are then all updated to the new value without waiting for
                            // the request's outcome.
                            boolean isLiked = deal.isLiked();
                            mCallback.onLike(deal, isLiked ? Request.Method.DELETE : Request.Method.POST);
                            deal.setLiked(!isLiked);
                            likeCheckBox.setChecked(!isLiked);
                            LocalyticsUtil.trackSaved(deal, !isLiked);
                        }

                    }
                });
                // Set after the listener is attached, so a recycled check box shows this deal's
                // state and not that of the deal it last displayed.
                mViewHolderPrivilege.likeCheckBox.setChecked(deal.isLiked());
                mViewHolderPrivilege.text.setText(deal.getTitleText());
                mViewHolderPrivilege.txtValidTill.setText(UtilsUI.getValidTilText(mActivity, deal));
                mViewHolderPrivilege.txtViewCount.setText(UtilsUI.getViewCountText(mActivity, deal));
                mViewHolderPrivilege.merchantName.setText(merchant.getName());

                // The placeholder shows while the image loads and also covers the previous image
                // on a recycled row.
                Picasso.with(mActivity).load(deal.getHeroPath())
                        .placeholder(R.drawable.placeholder)
                        .into(mViewHolderPrivilege.logo);

                Picasso.with(mActivity).load(merchant.getLogoPath())
                        .placeholder(R.drawable.placeholder)
                        .fit()
                        .centerCrop()
                        .into(mViewHolderPrivilege.merchantLogo);
                break;
                }
        return convertView;
    }

    /**
     * A shared base so both holder types can be stored as the view tag and tell which layout they
     * belong to.
     */
    public static class ViewHolder {
        public boolean isLoginScreen;
    }

    public static class ViewHolderPrivilege extends ViewHolder {
        TextView ribbonTextView;
        CheckBoxImageView likeCheckBox;
        ImageView logo;
        ImageView merchantLogo;
        View blockerView;
        TextView text;
        TextView txtValidTill;
        TextView txtViewCount;
        TextView merchantName;
    }

   public static class ViewHolderSignIn extends ViewHolder {
        TextView promoTextView;
        TextView descTextView;
        Button signInButton;
    }


    /**
     * After sign-in from the sign-in row, the sign-in is recorded, the configuration is reloaded
     * and the new user is tracked; errors are ignored.
     */
    private final BaseAccountCallback<Bundle> baseAccountCallback = new BaseAccountCallback<Bundle>() {

        @Override
        public void onResult(Bundle accountInfo) {
            PrefUtils.setPrefOpsLoggedIn(mActivity, true);
            GLConfigurationHolder.getInstance(mActivity).forceRefresh(mActivity);
            AppboyUtil.trackS3OSamsungFreshUser(mActivity);
            LocalyticsUtil.trackS3OSamsungFreshUser(mActivity);
        }

        @Override
        public void onError(Exception error) {
        }
    };
}
