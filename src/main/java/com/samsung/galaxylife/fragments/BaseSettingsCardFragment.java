/*
 * Template for settings cards. onCreateView inflates a card, sets its title from getTitleRes,
 * inflates getContentRes into the card's stub and routes card clicks to onCardClicked. Subclasses
 * supply only these three members and can reach the inflated content through getContentView.
 */
package com.samsung.galaxylife.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.samsung.galaxylife.R;
import com.samsung.galaxylife.fm.util.FontManager;

public abstract class BaseSettingsCardFragment extends Fragment {
    /**
     * The layout inflated from the stub. It stays null until onCreateView has run.
     */
    private View mContentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final CardView cardView = (CardView) inflater.inflate(R.layout.fragment_settings_card, container, false);

        // A later setOnClickListener on the same card view replaces this listener, and
        // onCardClicked then no longer runs.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClicked(cardView);
            }
        });

        TextView title = (TextView) cardView.findViewById(R.id.setting_title);
        title.setText(getTitleRes());

        ViewStub cardContent = (ViewStub) cardView.findViewById(R.id.card_content);
        cardContent.setLayoutResource(getContentRes());

        mContentView = cardContent.inflate();

        FontManager.setTypeface(cardView, "fonts/Roboto-Light.ttf",
                R.id.setting_title
        );

        return cardView;
    }

    @Nullable
    @Override
    public CardView getView() {
        // The cast holds because onCreateView returns the CardView. It returns null before the
        // view exists.
        return (CardView) super.getView();
    }

    @Nullable
    public View getContentView() {
        return mContentView;
    }

    protected abstract int getTitleRes();
    protected abstract int getContentRes();
    protected abstract void onCardClicked(CardView v);
}
