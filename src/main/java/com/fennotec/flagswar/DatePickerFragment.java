package com.fennotec.flagswar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * The {@link DatePickerFragment} uses a dropdown menu to present a list of all possible dates
 * and lets the user chose. It returns the result to its {@link DateSelectionListener}.
 *
 * @see HistoryFragment
 */
public class DatePickerFragment extends androidx.fragment.app.DialogFragment {

    // Views and data
    private Spinner dateSpinner;
    /**
     * Both are read from the bundle in onCreate; either can stay null if getArguments() returns null.
     */
    private MonthYear selectedDate;
    private ArrayList<MonthYear> dateList;

    // Listener
    private DateSelectionListener listener;
    public interface DateSelectionListener {
        void onDateSelected(MonthYear newDate);
    }

    /**
     * Fills the {@link Spinner} view with data from {@link DatePickerFragment#dateList} array.
     *
     * @see DatePickerFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    private void populateSpinner() {
        // Check if the context is available or return with error
        if (getContext() == null) {
            // Without getContext() there is no adapter, and the spinner stays empty.
            ErrorReporter.report("createDateList(): getContext is null");
            return;
        }

        // Append dates to spinner. The dates are Parcelable objects.
        ArrayAdapter<MonthYear> arrayAdapter =
                new ArrayAdapter<>(
                        getContext(),
                        R.layout.fw_spinner_item,
                        dateList);
        arrayAdapter.setDropDownViewResource(R.layout.fw_spinner_dropdown_item);
        dateSpinner.setAdapter(arrayAdapter);
        // After filling the spinner, highlight the currently selected date
        dateSpinner.setSelection(dateList.indexOf(selectedDate));
    }

    /**
     * Hands a newly selected date of the {@link Spinner} to the listener and closes the dialog.
     *
     * @see DatePickerFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    public void setupSpinnerListener() {
        // The comparison uses getKey, so picking the same date again does nothing. selectedDate
        // must not be null, or the first event throws. It is never updated here, because the
        // dialog closes after a change.
        dateSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id) {
                        // Get new date
                        MonthYear newDate = (MonthYear) parent.getItemAtPosition(position);
                        // Only track new dates, because initially the spinner gets filled which
                        // yields onItemSelected events.
                        if (!selectedDate.getKey().equals(newDate.getKey())) {
                            // setListener must have been called before a change, or this throws a
                            // NullPointerException.
                            listener.onDateSelected(newDate);
                            dismiss();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
    }

    /**
     * Action listener needed to deliver new date out of this fragment to be processed in the
     * {@link HistoryFragment}.
     *
     * @param listener The {@link DateSelectionListener} implemented in {@link HistoryFragment}
     *                 that can receive the {@link MonthYear} object on exit.
     */
    public void setListener(HistoryFragment listener) {
        // The parameter type requires HistoryFragment to implement DateSelectionListener.
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Widens the dialog to full width while its height follows the content.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get date list and selected date from bundle
        if (getArguments() != null) {
            // These keys must match the ones the caller put into the bundle.
            dateList = getArguments().getParcelableArrayList("DATA_HISTORY_DATES_FRAGMENT");
            selectedDate = getArguments().getParcelable("DATA_SELECTED_DATE_FRAGMENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            // requestFeature must be called before any content is added to the window, so it comes
            // before inflating.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Create Views and inflate container
        View contView = inflater.inflate(R.layout.dfragment_datepicker, container, false);
        dateSpinner = (Spinner) contView.findViewById(R.id.dateSpinner);

        // Prepare the listener first, then fill the Spinner if a date list exists.
        setupSpinnerListener();
        // Without a date list, the listener is set but the spinner stays empty.
        if (dateList != null) populateSpinner();

        return contView;
    }
}
