package com.fennotec.flagswar;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

/**
 * {@link FlagPickerAdapter} binds a list of countries with their flags and names to a
 * {@link RecyclerView} of {@code entry_flagpicker} views in the {@link FlagPickerFragment}.
 * It also assigns an onClick behaviour to the single entries.
 * <p>
 * Note, this adapter expects the last selected country code as constructor argument. It is used to
 * check the radio button of the last selection when reopening the flag picker.
 *
 * @see FlagPickerFragment
 */
public class FlagPickerAdapter extends RecyclerView.Adapter<FlagPickerAdapter.FlagPickerViewHolder> {

    /**
     * Row i holds the country name at index 0 and the acronym at index 1, in the map's iteration
     * order.
     */
    private String[][] entries;
    private String selectedCode;
    private FlagResources flagResolver;
    private Resources resources;
    private int pairBackground;
    private int defaultBackground;
    private FlagPickerFragment host;


    @Override
    public int getItemCount() {
        return entries.length;
    }

    @Override
    public void onBindViewHolder(FlagPickerViewHolder holder, int position) {
        // The acronym is kept in the card's tag so the shared listener can read it from the
        // clicked view; it is lower-cased before it is handed on.
        holder.flagCard.setTag(entries[position][1]);
        holder.flagCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = (String) v.getTag();
                host.notifyFlagSelected(code.toLowerCase());
                host.dismiss();
            }
        });
        // Each branch sets a value because holders are recycled. Only "np" gets a transparent
        // background; every other flag sits on black.
        if (entries[position][1].equals("np")) {
            holder.flagImage.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            holder.flagImage.setBackgroundColor(Color.BLACK);
        }
        holder.flagImage.setImageDrawable(flagResolver.loadFlagDrawable(resources, entries[position][1]));
        holder.nameText.setText(entries[position][0]);
        // Set background depending on position to make list more readable
        if (position % 2 == 0) holder.flagCard.setCardBackgroundColor(pairBackground);
        else holder.flagCard.setCardBackgroundColor(defaultBackground);
        // Check radio button when selected
        if (selectedCode.equals(entries[position][1].toLowerCase())) holder.radioButton.setChecked(true);
        else holder.radioButton.setChecked(false);
    }

    @Override
    public FlagPickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.entry_flagpicker, parent, false);
        return new FlagPickerViewHolder(v);
    }

    FlagPickerAdapter(FlagPickerFragment host,
                      Resources resources, FlagResources flagResolver,
                      Map<String, String> countryList,
                      String selectedCode) {
        // Initialize layout attributes
        this.host = host;
        this.resources = resources;
        this.flagResolver = flagResolver;
        // Compared with the lower-cased acronyms when binding, so it must be lower case and not
        // null, or binding throws.
        this.selectedCode = selectedCode;

        // Get colors for the entry backgrounds
        if (host.getContext() != null) {
            // If getContext() is null, both background colors stay 0, which is fully transparent.
            TypedValue defaultValue = new TypedValue();
            TypedValue pairValue = new TypedValue();
            this.host.getContext().getTheme().resolveAttribute(R.attr.background, defaultValue, true);
            this.host.getContext().getTheme().resolveAttribute(R.attr.flagEntry_pairBackgroundColor, pairValue, true);
            this.pairBackground = pairValue.data;
            this.defaultBackground = defaultValue.data;
        }

        // Split map into arrays for RecyclerView
        entries = new String[countryList.size()][2];
        // The array is sized from the map, so this loop fills every row exactly once.
        int i = 0;
        for (Map.Entry<String, String> entry : countryList.entrySet()){
            entries[i][0] = entry.getKey(); // Key of the map (country name)
            entries[i][1] = entry.getValue(); // Value of the map (country acronym)
            i++;
        }
    }

    /**
     * The ViewHolder class contains references to all UI elements that make up a list item.
     * It is used in the {@link FlagPickerAdapter}.
     *
     * @see FlagPickerAdapter
     */
    static class FlagPickerViewHolder extends RecyclerView.ViewHolder {
        CardView flagCard;
        ImageView flagImage;
        TextView nameText;
        RadioButton radioButton;

        FlagPickerViewHolder(View v) {
            super(v);
            flagCard = (CardView) v.findViewById(R.id.entry_flagPicker_cardView);
            flagImage = (ImageView) v.findViewById(R.id.entry_flagPicker_drawable);
            nameText = (TextView) v.findViewById(R.id.entry_flagPicker_name);
            radioButton = (RadioButton) v.findViewById(R.id.entry_flagPicker_radio);
        }
    }
}
