/*
 * Holds one ranking row, made of a code, a score and a time, that can be sorted and passed through
 * a Parcel. Its natural order places higher scores first and, among equal scores, larger times
 * first.
 */
package com.fennotec.flagswar;

import android.os.Parcel;
import android.os.Parcelable;

public class RankingEntry implements Comparable<RankingEntry>, Parcelable {
    private long time;
    private long score;
    private String code;




    /**
     * Fields are read in the order writeToParcel writes them: code, score, time.
     */
    private RankingEntry(Parcel p) {
        code = p.readString();
        score = p.readLong();
        time = p.readLong();
    }

    RankingEntry(String code, long score, long time) {
        this.code = code;
        this.score = score;
        this.time = time;
    }



    public String getCode() {
        return code;
    }


    /**
     * Changing the score changes where the entry sorts, so any sorted list holding it needs
     * sorting again.
     */
    void setScore(long score) {
        this.score = score;
    }



    long getScore() {
        return score;
    }

    // Standard parcelable stuff

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeLong(score);
        dest.writeLong(time);
    }

    public static final Creator<RankingEntry> CREATOR = new Creator<RankingEntry>() {
        public RankingEntry createFromParcel(Parcel in) { return new RankingEntry(in); }
        public RankingEntry[] newArray(int size) { return new RankingEntry[size]; }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(RankingEntry p1) {
        // Scores 10 and 7 put the 10 first; with equal scores, time 500 sorts before time 300.
        if (score > p1.score) return -1;
        else if (score < p1.score) return 1;
        //if they have the same score, the one with the greater time comes first
        if (time > p1.time) return -1;
        else if (time < p1.time) return 1;
        return 0;
    }

    @Override
    public String toString() {
        return "[" + code + " -> " + score + "]";
    }

}
