/*
 * Keeps one sorted country ranking per date string, plus a list of MonthYear labels in the order
 * the dates were added. It travels between Android components as a Parcelable. addDate builds each
 * ranking from a code-to-score map, and getRanking and getDefaultDate read the results back.
 */
package com.fennotec.flagswar;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CountryRanking implements Parcelable
{
    // sorted rankings, indexed by key
    private HashMap rankingsByDate;
    /**
     * Labels in the order addDate was called, so index 0 is the first date added.
     */
    private ArrayList dates;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The map is written before the list, and the Parcel constructor reads them back in that
        // same order.
        out.writeMap(rankingsByDate);
        out.writeList(dates);
    }

    public static final Parcelable.Creator<CountryRanking> CREATOR
            = new Parcelable.Creator<CountryRanking>()
    {
        @Override
        public CountryRanking createFromParcel(Parcel in)
        {
            return new CountryRanking(in);
        }

        @Override
        public CountryRanking[] newArray(int size)
        {
            return new CountryRanking[size];
        }
    };

    @SuppressWarnings("unchecked")
    private CountryRanking(Parcel in)
    {
        rankingsByDate = in.readHashMap(RankingEntry.class.getClassLoader());
        dates = in.readArrayList(MonthYear.class.getClassLoader());
    }

    CountryRanking()
    {
        rankingsByDate = new HashMap<String, ArrayList<RankingEntry>>();
        dates = new ArrayList<MonthYear>();
    }

    ArrayList<RankingEntry> getRanking(String date)
    {
        // With nothing loaded, an empty list comes back; otherwise it is a plain map lookup, which
        // gives null for a date that was never added.
        if (rankingsByDate.isEmpty())
        {
            return new ArrayList<RankingEntry>();
        }
        return (ArrayList<RankingEntry>) rankingsByDate.get(date);
    }

    ArrayList<MonthYear> getDates()
    {
        return dates;
    }

    MonthYear getDefaultDate()
    {
        if (dates.isEmpty())
        {
            return null;
        }
        return (MonthYear) dates.get(0);
    }

    @SuppressWarnings("unchecked")
    void addDate(Resources resources, String date, HashMap<String, Long> ranking)
    {
        ArrayList<RankingEntry> sortedRanking = new ArrayList<RankingEntry>();
        MonthYear monthYear;

        for (Map.Entry<String, Long> entry : ranking.entrySet())
        {
            // Each score gets a third argument of 0, and the sort below orders entries by
            // RankingEntry's own comparison.
            sortedRanking.add(new RankingEntry(entry.getKey(), entry.getValue(), 0));
        }
        Collections.sort(sortedRanking);
        monthYear = new MonthYear(resources, date);

        // Adding the same date twice appends a second label but replaces the earlier ranking in
        // the map.
        dates.add(monthYear);
        rankingsByDate.put(date, sortedRanking);
    }
}
