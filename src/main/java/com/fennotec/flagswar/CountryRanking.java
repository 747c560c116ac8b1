package com.fennotec.flagswar;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Parcelable holder of one sorted RankingEntry list per key, plus the MonthYear built from each
 * key in the order it was added.
 */
public class CountryRanking implements Parcelable
{
    // sorted rankings, indexed by key
    private HashMap rankingsByCountry;
    private ArrayList countries;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // This write order must match the read order in CountryRanking(Parcel).
        out.writeMap(rankingsByCountry);
        out.writeList(countries);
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
        // Class loaders are required to unmarshal the RankingEntry and MonthYear parcelables.
        rankingsByCountry = in.readHashMap(RankingEntry.class.getClassLoader());
        countries = in.readArrayList(MonthYear.class.getClassLoader());
    }

    CountryRanking()
    {
        rankingsByCountry = new HashMap<String, ArrayList<RankingEntry>>();
        countries = new ArrayList<MonthYear>();
    }

    ArrayList<RankingEntry> getRanking(String country)
    {
        // With no rankings at all this returns an empty list. If other keys exist, an unknown key
        // returns null.
        if (rankingsByCountry.isEmpty())
        {
            return new ArrayList<RankingEntry>();
        }
        return (ArrayList<RankingEntry>) rankingsByCountry.get(country);
    }

    ArrayList<MonthYear> getCountries()
    {
        return countries;
    }

    MonthYear getFirstCountry()
    {
        // Returns null when nothing has been added; otherwise it returns the earliest added entry.
        if (countries.isEmpty())
        {
            return null;
        }
        return (MonthYear) countries.get(0);
    }

    @SuppressWarnings("unchecked")
    void addCountry(Resources resources, String country, HashMap<String, Long> ranking)
    {
        ArrayList<RankingEntry> sortedRanking = new ArrayList<RankingEntry>();
        MonthYear monthYear;

        for (Map.Entry<String, Long> entry : ranking.entrySet())
        {
            sortedRanking.add(new RankingEntry(entry.getKey(), entry.getValue(), 0));
        }
        Collections.sort(sortedRanking);
        monthYear = new MonthYear(resources, country);

        countries.add(monthYear);
        rankingsByCountry.put(country, sortedRanking);
    }
}
