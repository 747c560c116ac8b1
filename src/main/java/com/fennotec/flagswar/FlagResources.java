/*
 * Maps country codes to flag images, canvas images and display names, and travels between
 * components as a Parcelable. loadFlags fills the maps and gives each code a type: 1 for images
 * packaged as drawable resources and found by name from the acronym array, and 2 for PNG files in
 * the app's files directory, taken from the remote map. The drawable getters branch on that type.
 * Other values fall back to the flag_00 or canvas_00 drawable, and unknown names fall back to a
 * placeholder. Either loadFlags or the parcel constructor must fill the maps before any getter is
 * called.
 */
package com.fennotec.flagswar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FlagResources implements Parcelable {
    private HashMap<String, Integer> flagTypes;
    private HashMap<String, String> flagNames;
    private HashMap<String, Integer> flagIds;
    private HashMap<String, Integer> canvasIds;
    private Resources resources;
    private String packageName;
    private String filesPath;
    private int defaultFlagId;
    private int defaultCanvasId;
    private String defaultName;
    private boolean loaded;

    public static final Parcelable.Creator<FlagResources> CREATOR
            = new Parcelable.Creator<FlagResources>() {
        public FlagResources createFromParcel(Parcel in) {
            return new FlagResources(in);
        }

        public FlagResources[] newArray(int size) {
            return new FlagResources[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
     * matched in the other. resources is not in the parcel, and loaded is set true because the
     * maps arrive filled.
     */
    private FlagResources(Parcel source) {
        flagIds = new HashMap<>();
        canvasIds = new HashMap<>();

        packageName = source.readString();
        filesPath = source.readString();
        flagTypes = source.readHashMap(String.class.getClassLoader());
        flagNames = source.readHashMap(String.class.getClassLoader());
        flagIds = source.readHashMap(String.class.getClassLoader());
        canvasIds = source.readHashMap(String.class.getClassLoader());
        defaultName = source.readString();
        defaultFlagId = source.readInt();
        defaultCanvasId = source.readInt();
        loaded = true;
    }

    FlagResources(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
        filesPath = context.getFilesDir().getPath();
        loaded = false;
        flagTypes = new HashMap<>();
        flagNames = new HashMap<>();
        flagIds = new HashMap<>();
        canvasIds = new HashMap<>();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(filesPath);
        dest.writeMap(flagTypes);
        dest.writeMap(flagNames);
        dest.writeMap(flagIds);
        dest.writeMap(canvasIds);
        dest.writeString(defaultName);
        dest.writeInt(defaultFlagId);
        dest.writeInt(defaultCanvasId);
    }

    /**
     * Finds the canvas by resource name instead of through canvasIds, so any code with a packaged
     * canvas_<code> drawable works. For example, "FR" looks up canvas_fr. getIdentifier returns 0
     * when there is no such drawable, which selects the default canvas. Locale.ROOT keeps the
     * lowercased name independent of the device locale.
     */
    Drawable loadCanvas(Resources resources, String code) {
        int id = resources.getIdentifier("canvas_" + code.toLowerCase(Locale.ROOT), "drawable", packageName);
        if (id != 0) {
            return resources.getDrawable(id);
        } else {
            return resources.getDrawable(defaultCanvasId);
        }
    }

    /**
     * Type 1 uses the resource id stored by loadFlags, and type 2 decodes canvas_<code>.png from
     * the files directory.
     */
    Drawable loadCanvasDrawable(Resources resources, String code) {
        if (flagTypes.get(code) == 1) {
            return (resources.getDrawable(canvasIds.get(code)));
        } else if (flagTypes.get(code) == 2) {
            Bitmap flagAsBitmap = BitmapFactory.decodeFile(filesPath + "/canvas_" + code + ".png");
            return new BitmapDrawable(resources, flagAsBitmap);

        } else {
            return resources.getDrawable(defaultCanvasId);
        }
    }

    /**
     * Same branching as loadCanvasDrawable, but for flag images. The decoded file gets the
     * display's target density, so it is scaled like the resource drawables.
     */
    Drawable loadFlagDrawable(Resources resources, String code) {
        if (flagTypes.get(code) == 1) {
            return (resources.getDrawable(flagIds.get(code)));
        } else if (flagTypes.get(code) == 2) {
            Bitmap flagAsBitmap = BitmapFactory.decodeFile(filesPath + "/flag_" + code + ".png");
            BitmapDrawable aux = new BitmapDrawable(resources, flagAsBitmap);
            aux.setTargetDensity(resources.getDisplayMetrics());
            return aux;
        } else {
            return resources.getDrawable(defaultFlagId);
        }
    }

    /**
     * Membership is tested on flagTypes, not flagNames. A built-in code whose string lookup failed
     * in loadFlags is therefore still found, gets no default, and yields null.
     */
    String getFlagName(String countryCode) {
        if (flagTypes.containsKey(countryCode)) {
            return flagNames.get(countryCode);
        } else {
            ErrorReporter.report("Setting Flag string : Fail (" + countryCode + ")");
            return defaultName;
        }
    }

    /**
     * Maps display names back to codes, sorted by name. If two codes share a name, the one visited
     * last in the HashMap's iteration order wins.
     */
    TreeMap<String, String> getReverseNames() {
        TreeMap<String, String> reverseMap = new TreeMap<>();
        for (Map.Entry<String, String> entry : flagNames.entrySet()) {
            reverseMap.put(entry.getValue(), entry.getKey());
        }
        return reverseMap;
    }

    /**
     * Built-in codes are stored lower-cased. For example, "ES" becomes key "es", its name comes
     * from the string resource ES, and its images from the drawables flag_es and canvas_es.
     */
    void loadFlags(HashMap<String, String> remoteFlagsRes) {
        int idx;
        defaultName = "???";
        defaultCanvasId = R.drawable.canvas_00;
        defaultFlagId = R.drawable.flag_00;

        String[] acronyms = resources.getStringArray(R.array.acronym_array);
        for (String code : acronyms) {

            flagTypes.put(code.toLowerCase(Locale.ROOT), 1);
            idx = resources.getIdentifier(code.toUpperCase(), "string", packageName);
            if (idx != 0)
                flagNames.put(code.toLowerCase(Locale.ROOT), resources.getString(idx));
            else
                ErrorReporter.report("Setting Base Flag string : Fail");


            idx = resources.getIdentifier("flag_" + code.toLowerCase(Locale.ROOT), "drawable", packageName);
            if (idx != 0)
                flagIds.put(code.toLowerCase(Locale.ROOT), idx);

            idx = resources.getIdentifier("canvas_" + code.toLowerCase(Locale.ROOT), "drawable", packageName);
            if (idx != 0)
                canvasIds.put(code.toLowerCase(Locale.ROOT), idx);
        }

        //Flags whose images are read from the files directory
        for (Map.Entry<String, String> entry : remoteFlagsRes.entrySet()) {
            // Remote entries are added after the built-ins, so a remote key equal to a built-in
            // one switches that code to type 2 and replaces its name. Remote keys are used as
            // given, not lower-cased.
            flagTypes.put(entry.getKey(), 2);
            flagNames.put(entry.getKey(), entry.getValue());
        }

        loaded = true;
    }

    boolean isLoaded() {
        return loaded;
    }
}
