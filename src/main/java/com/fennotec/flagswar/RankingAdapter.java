/*
 * Binds a list of RankingEntry objects to ranking cards. Positions one to three get a medal image,
 * a larger card height, flag width and text size (factors 1.4, 1.2, 1.1), and narrower side
 * margins. All other positions show their place number at the base size. Each bind computes these
 * sizes into instance fields and then applies them to the holder's views. The entry whose code
 * equals selectedCode gets the highlight background. Theme colors and the base margin and text
 * size are resolved once in the constructor.
 */
package com.fennotec.flagswar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * {@link RankingAdapter} binds a list of Countries with their flags, scores, and rankings to a
 * {@link RecyclerView} of {@code entry_ranking} views. It also assigns a highlighted style to the
 * top three entries with a medal icon showing gold, silver, or copper.
 * <p>
 * Note, this adapter expects a country code and an ArrayList of {@link RankingEntry} as
 * constructor arguments. The entry with that code gets a highlighted background.
 */
public class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.RankingViewHolder> {

    /**
     * The list is stored as passed, not copied, so the adapter reads whatever the caller's list
     * holds.
     */
    private ArrayList<RankingEntry> entries;
    /**
     * Compared with equals on every bind, so a null code would throw there.
     */
    private String selectedCode;
    private FlagResources flagResolver;
    private Resources resources;

    // Layout and style attributes
    private int topMargin;
    /**
     * Used as the top and bottom margin of every card. topMargin is passed as the left and right
     * margin.
     */
    private int margin;
    /**
     * Base text size in pixels. The sizes for the top three are multiples of it.
     */
    private int textSize;
    private int highlightBackground;
    private int defaultBackground;
    /**
     * These style fields are scratch values that every switch branch overwrites. They are
     * meaningful only during one onBindViewHolder call.
     */
    private int entryHeight;
    private int flagWidth;
    private int placeTextSize;
    private int nameTextSize;
    private int pointsTextSize;

    /**
     * One card per ranking entry.
     */
    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Holders are recycled, so the medal and place number are hidden and the medal image cleared
     * first. Otherwise a holder last used for a top-three entry would keep its medal.
     */
    @Override
    public void onBindViewHolder(RankingViewHolder holder, int position) {
        holder.placeText.setVisibility(View.GONE);
        holder.medalImage.setVisibility(View.GONE);
        holder.medalImage.setImageResource(0);

        // Modify the layout. The highlighted top three boxes shall stand out.
        switch (position + 1) {
            // First place. Highlight gold-ish.
            case 1:
                holder.medalImage.setVisibility(View.VISIBLE);
                holder.medalImage.setImageResource(R.drawable.medal_gold);
                holder.medalImage.getLayoutParams().width =
                        resources.getDimensionPixelSize(R.dimen.ranking_goldMedal_width);
                // Side margins shrink toward the top. With margin_xl at 40px, first place gets 8,
                // second 20, third 25 and every other place 40.
                this.topMargin =
                        resources.getDimensionPixelSize(R.dimen.margin_xl) / 5;
                this.entryHeight =
                        (int) (resources.getDimensionPixelSize(R.dimen.ranking_aRankingEntry_height)
                        * 1.4);
                this.flagWidth =
                        (int) (resources.getDimensionPixelSize(R.dimen.ranking_flagDrawable_width)
                        * 1.4);
                // The float product is truncated. With textSize 12, first place gets 15, second 14
                // and third 13.
                this.placeTextSize = (int) (textSize * 1.3f);
                this.nameTextSize = (int) (textSize * 1.3f);
                this.pointsTextSize = (int) (textSize * 1.3f);
                break;

            // Second place. Highlight silver-ish.
            case 2:
                holder.medalImage.setVisibility(View.VISIBLE);
                holder.medalImage.setImageResource(R.drawable.medal_silver);
                holder.medalImage.getLayoutParams().width =
                        resources.getDimensionPixelSize(R.dimen.ranking_silverMedal_width);
                this.topMargin =
                        resources.getDimensionPixelSize(R.dimen.margin_xl) / 2;
                this.entryHeight =
                        (int) (resources.getDimensionPixelSize(R.dimen.ranking_aRankingEntry_height)
                        * 1.2);
                this.flagWidth =
                        (int) (resources.getDimensionPixelSize(R.dimen.ranking_flagDrawable_width)
                        * 1.2);
                this.placeTextSize = (int) (textSize * 1.2f);
                this.nameTextSize = (int) (textSize * 1.2f);
                this.pointsTextSize = (int) (textSize * 1.2f);
                break;

            // Third place. Highlight bronze-ish.
            case 3:
                holder.medalImage.setVisibility(View.VISIBLE);
                holder.medalImage.setImageResource(R.drawable.medal_copper);
                holder.medalImage.getLayoutParams().width =
                        resources.getDimensionPixelSize(R.dimen.ranking_copperMedal_width);
                // The division is floating point and then truncated. With margin_xl at 30px, 18.75
                // becomes 18.
                this.topMargin =
                        (int) (resources.getDimensionPixelSize(R.dimen.margin_xl) / 1.6);
                this.entryHeight =
                        (int) (
                        resources.getDimensionPixelSize(R.dimen.ranking_aRankingEntry_height)
                        * 1.1);
                this.flagWidth =
                        (int) (
                        resources.getDimensionPixelSize(R.dimen.ranking_flagDrawable_width)
                        * 1.1);
                this.placeTextSize = (int) (textSize * 1.1f);
                this.nameTextSize = (int) (textSize * 1.1f);
                this.pointsTextSize = (int) (textSize * 1.1f);
                break;

            // All the other ones. Display regular box.
            default:
                // Only this branch shows the place number, and the medal stays hidden from the
                // reset above.
                holder.placeText.setVisibility(View.VISIBLE);
                this.topMargin = resources.getDimensionPixelSize(R.dimen.margin_xl);
                this.entryHeight =
                        resources.getDimensionPixelSize(R.dimen.ranking_aRankingEntry_height);
                this.flagWidth =
                        resources.getDimensionPixelSize(R.dimen.ranking_flagDrawable_width);
                this.placeTextSize = textSize;
                this.nameTextSize = textSize;
                this.pointsTextSize = textSize;
        }

        // Adjust layout settings with final parameters
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        entryHeight);
        // Apply layout parameters from above
        layoutParams.setMargins(
                topMargin,
                margin,
                topMargin,
                margin);
        // New layout params are built on every bind, replacing any size or margins left on the
        // recycled card.
        holder.entryCard.setLayoutParams(layoutParams);

        // Make sure flag doesn't get a layout breaking width
        LinearLayout.LayoutParams layoutParams1 =
                new LinearLayout.LayoutParams(
                        flagWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // The flag width is fixed and its height wraps. setAdjustViewBounds below lets the height
        // follow the image's aspect ratio.
        holder.flagImage.setLayoutParams(layoutParams1);

        // Highlight the selected country, all others get the default background
        if (selectedCode.equals(entries.get(position).getCode()))
            holder.entryCard.setCardBackgroundColor(highlightBackground);
        else holder.entryCard.setCardBackgroundColor(defaultBackground);

        // Adapt placement
        holder.placeText.setText(String.valueOf(position + 1));
        // Every size here is already in pixels, so COMPLEX_UNIT_PX stops setTextSize from scaling
        // it again as sp.
        holder.placeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, placeTextSize);

        // Adapt flag image
        if (entries.get(position).getCode().equals("np")) {
            // The code "np" gets a transparent background behind its flag, and every other code
            // gets black.
            holder.flagImage.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            holder.flagImage.setBackgroundColor(Color.BLACK);
        }
        holder.flagImage.setImageDrawable(
                flagResolver.loadFlagDrawable(resources, entries.get(position).getCode()));
        holder.flagImage.setAdjustViewBounds(true);

        // Adapt title
        holder.nameText.setText(flagResolver.getFlagName(entries.get(position).getCode()));
        holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);

        // Adapt points
        holder.pointsText.setText(String.valueOf(entries.get(position).getScore()));
        // The score is shown as a plain decimal number.
        holder.pointsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pointsTextSize);
    }

    @Override
    public RankingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.entry_ranking, parent, false);
        // Each holder is created without a parent attachment, and RecyclerView adds it to the list
        // itself.
        return new RankingViewHolder(v);
    }

    /**
     * The two card colors come from the theme of the given context, so the ranking follows the
     * active theme.
     */
    RankingAdapter(Context c, Resources resources, FlagResources flagResolver, ArrayList<RankingEntry> rankingList, String cCode) {
        // Initialize layout attributes
        this.resources = resources;
        this.flagResolver = flagResolver;
        this.selectedCode = cCode;
        this.entries = rankingList;
        TypedValue highlightValue = new TypedValue();
        TypedValue defaultValue = new TypedValue();
        c.getTheme().resolveAttribute(R.attr.rankingEntry_highlightBackgroundColor, highlightValue, true);
        c.getTheme().resolveAttribute(R.attr.rankingEntry_BackgroundColor, defaultValue, true);
        this.highlightBackground = highlightValue.data;
        this.defaultBackground = defaultValue.data;
        this.margin = this.resources.getDimensionPixelSize(R.dimen.margin_m);
        // getDimension returns a float in pixels, and the cast truncates it, so 13.5 becomes 13.
        this.textSize = (int) (this.resources.getDimension(R.dimen.textSize_xxs));
    }

    /**
     * The ViewHolder class contains references to all UI elements that make up a list item.
     * It is used in the {@link RankingAdapter}.
     *
     * @see RankingAdapter
     */
    static class RankingViewHolder extends RecyclerView.ViewHolder {
        CardView entryCard;
        ImageView medalImage;
        TextView placeText;
        ImageView flagImage;
        TextView nameText;
        TextView pointsText;

        /**
         * The six views are looked up once per inflated entry_ranking view, so binding does not
         * repeat findViewById.
         */
        RankingViewHolder(View v) {
            super(v);
            entryCard = (CardView) v.findViewById(R.id.entry_ranking_cardView);
            medalImage = (ImageView) v.findViewById(R.id.entry_ranking_medal);
            placeText = (TextView) v.findViewById(R.id.entry_ranking_place);
            flagImage = (ImageView) v.findViewById(R.id.entry_ranking_flag);
            nameText = (TextView) v.findViewById(R.id.entry_ranking_name);
            pointsText = (TextView) v.findViewById(R.id.entry_ranking_points);
        }
    }
}
