/*
 * Shows a full-screen dialog listing flags so the user can pick a country. The arguments bundle
 * carries the current country code and a FlagResources object, and onCreate turns that object into
 * a name-to-code map. onCreateView builds the list with FlagPickerAdapter and scrolls to just
 * above the current country. The adapter reports a pick through notifyFlagSelected, which passes
 * it to the listener given to setListener.
 */
package com.fennotec.flagswar;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.TreeMap;

public class FlagPickerFragment extends DialogFragment {

    public interface OnFlagSelectedListener {
        void onFlagSelected(String code);
    }

    private String selectedCountry = "";
    /**
     * The empty map stays in place when no FlagResources argument arrives, so the list is empty
     * and getScrollPosition returns 0.
     */
    private Map<String, String> flagsByName = new TreeMap<>();
    private FlagResources flagsResource;

    private RecyclerView recyclerView;
    private OnFlagSelectedListener listener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog's window is resized to fill the screen in both directions, so the list is not
        // drawn in a small centred box.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetch arguments
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getString returns null when the key is absent; getScrollPosition then matches no
            // entry.
            selectedCountry = bundle.getString("DATA_SELECTED_COUNTRY_FRAGMENT");
            flagsResource = bundle.getParcelable("DATA_FLAGS_RESOURCE_FRAGMENT");
        }

        // Get reverse-mapping of flags (name => country code)
        if (flagsResource != null)
            flagsByName = flagsResource.getReverseNames();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the window's content is set, so the title bar is
        // removed here, before the view is returned and attached.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.dfragment_flagpicker, container, false);

        recyclerView = view.findViewById(R.id.flagPicker_list);
        setupRecyclerView();

        return view;
    }

    /**
     * Configures the recyclerView
     */
    private void setupRecyclerView() {
        Resources res = getResources();
        FlagPickerAdapter adapter = new FlagPickerAdapter(this, res, flagsResource, flagsByName, selectedCountry);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(getContext(), R.anim.animation_recyclerview_layout);
        recyclerView.setLayoutAnimation(controller);
        // The list is built and scrolled in the same step, so it opens already positioned at the
        // current country.
        recyclerView.scrollToPosition(getScrollPosition());
    }

    /**
     * Allows the adapter to notify the listener the country selection.
     * @param isoCode country's code
     */
    public void notifyFlagSelected(String isoCode) {
        // setListener must have been called before the adapter reports a pick; listener is
        // otherwise null and this call throws.
        listener.onFlagSelected(isoCode);
    }

    /**
     * Return the position for proper scroll.
     */
    public int getScrollPosition() {
        // The counter is the entry's index in the map's iteration order. An index of 12 gives 7,
        // which keeps five rows above the selection. An index of 3 gives 3, since 3 - 5 is
        // negative. With no match, the result is the number of entries.
        int scroll = 0;
        for (Map.Entry<String, String> entry : flagsByName.entrySet()) {
            if (entry.getValue().equals(selectedCountry))
                return (scroll - 5) >= 0 ? (scroll - 5) : scroll;

            scroll++;
        }
        return scroll;
    }

    /**
     * Registers the listener object for notify
     * @param listener object
     */
    public void setListener(VoteFragment listener) {
        // The argument is stored in an OnFlagSelectedListener field, so VoteFragment has to
        // implement that interface.
        this.listener = listener;
    }

}
