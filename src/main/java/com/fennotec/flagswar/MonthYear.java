/*
 * Pairs a "year-month" key string with a display label made from a localized month name and the
 * year. The label is built once in the public constructor. Both strings travel through a Parcel,
 * label first and then key, and the private constructor reads them back in that order.
 */
package com.fennotec.flagswar;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

public class MonthYear implements Parcelable {
    private String label;
    private String key;

    /**
     * Returns the label, not the key, so any text built from toString shows the localized month.
     */
    public String toString() {
        return label;
    }

    String getKey() {
        return key;
    }

    /**
     * For example "2020-03" keeps that string as the key and gets the mar string plus " 2020" as
     * the label.
     */
    MonthYear(Resources resources, String date) {
        key = date;
        label = formatLabel(resources, date);
    }

    /**
     * Read order must match writeToParcel, or label and key come back swapped.
     */
    private MonthYear(Parcel p) {
        label = p.readString();
        key = p.readString();
    }

    // Standard parcelable stuff

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(key);
    }

    public static final Creator<MonthYear> CREATOR = new Creator<MonthYear>() {
        public MonthYear createFromParcel(Parcel in) { return new MonthYear(in); }
        public MonthYear[] newArray(int size) { return new MonthYear[size]; }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    private String formatLabel(Resources resources, String date) {
        // A date with no "-" or with a non-numeric month throws here, from the index or from
        // parseInt.
        String[] parts = date.split("-");

        String month;
        int m = Integer.parseInt(parts[1]);
        switch (m) {
            case 1:
                month = resources.getString(R.string.jan);
                break;
            case 2:
                month = resources.getString(R.string.feb);
                break;
            case 3:
                month = resources.getString(R.string.mar);
                break;
            case 4:
                month = resources.getString(R.string.apr);
                break;
            case 5:
                month = resources.getString(R.string.may);
                break;
            case 6:
                month = resources.getString(R.string.jun);
                break;
            case 7:
                month = resources.getString(R.string.jul);
                break;
            case 8:
                month = resources.getString(R.string.aug);
                break;
            case 9:
                month = resources.getString(R.string.sep);
                break;
            case 10:
                month = resources.getString(R.string.oct);
                break;
            case 11:
                month = resources.getString(R.string.nov);
                break;
            case 12:
                month = resources.getString(R.string.dec);
                break;
            // A month outside 1 to 12 leaves the name empty, so the label starts with a space
            // before the year.
            default:
                month = "";
        }
        return month + " " + parts[0];
    }
}
