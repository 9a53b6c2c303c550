/*
 * Lists deals in rows with an image, short text, merchant name, validity and view count, and opens
 * DealActivity for the tapped deal. The list passed in is stored by reference, so the caller's
 * later changes show up only after notifyDataSetChanged. Formatting of validity and view count is
 * delegated to UtilsUI.
 */
package com.samsung.galaxylife.fm.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.galaxylife.DealActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.util.UIManipulation.UtilsUI;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MyPrivilegesItemsAdapter extends BaseAdapter {

    private Context mContext;
    private List<Deal> mDeals;

    public MyPrivilegesItemsAdapter(Context context, List<Deal> deals) {
        mContext = context;
        mDeals = deals;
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // Child views are looked up only for a new row; recycled rows take theirs from the tag.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.my_privileges_item_list_row, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.logo = (ImageView) view.findViewById(R.id.imageHero);
            viewHolder.titleText = (TextView) view.findViewById(R.id.title);
            viewHolder.merchantText = (TextView) view.findViewById(R.id.merchant_name);
            viewHolder.validTil = (TextView) view.findViewById(R.id.txtValidTil);
            viewHolder.viewCount = (TextView) view.findViewById(R.id.txtViewCount);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Fonts are applied on every bind, recycled rows included.
        FontManager.setTypeface(view, "fonts/Roboto-Light.ttf", R.id.title);
        FontManager.setTypeface(view, "fonts/Roboto-Bold.ttf",
                R.id.merchant_name);
        FontManager.setTypeface(view, "fonts/Roboto-Regular.ttf",
                R.id.txtValidTil, R.id.txtViewCount);

        final Deal deal = mDeals.get(position);

        // The listener is rebuilt on each bind so it captures this position's deal.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SINGLE_TOP reuses a DealActivity that is already on top instead of stacking
                // another copy.
                Intent intent = DealActivity.newIntent(mContext, deal, null);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);
            }
        });

        // The share image takes priority over the merchant logo, and no load starts when both are
        // null. The merchant is dereferenced here and again below, so every deal needs one.
        if (deal.getSharePath() != null) {
            loadImage(viewHolder.logo, deal.getSharePath());
        } else if (deal.getMerchant().getLogoPath() != null) {
            loadImage(viewHolder.logo, deal.getMerchant().getLogoPath());
        }

        viewHolder.titleText.setText(deal.getShortText());
        viewHolder.merchantText.setText(deal.getMerchant().getName());

        // Both texts come from UtilsUI, which is given the context and the whole deal.
        viewHolder.validTil.setText(UtilsUI.getValidTilText(mContext, deal));

        viewHolder.viewCount.setText(UtilsUI
                .getViewCountText(mContext, deal));

        return view;
    }

    static class ViewHolder {
        ImageView logo;
        TextView titleText;
        TextView merchantText;
        TextView validTil;
        TextView viewCount;
    }

    /**
     * The placeholder covers the view until Picasso finishes loading the URL.
     */
    private void loadImage(ImageView imageView, String imageUrl) {
        Picasso.with(mContext)
                .load(imageUrl)
                .placeholder(R.drawable.placeholder)
                .into(imageView, null);
    }
}
