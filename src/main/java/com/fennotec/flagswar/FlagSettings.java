package com.fennotec.flagswar;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.google.firebase.firestore.DocumentSnapshot;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FlagSettings {
    private Context context;
    private SharedPreferences prefs;
    private long lastCheck = 0;
    // waitingTime is not loaded yet at this point, so this starts at 0
    private int serverWaitingTime = this.waitingTime;
    private int rankingWaitSeconds;
    private int themeMode;
    private int waitingTime;
    boolean isCaptchaRequired() {
        return prefs.getBoolean("DNGGRPQJFF", false);
    }
    FlagSettings(Context c) {
        context = c;
        prefs = context.getSharedPreferences("FWPREFS", Context.MODE_PRIVATE);
        themeMode = prefs.getInt("EPCOAACQMG", 0);
        rankingWaitSeconds = context.getResources().getInteger(R.integer.ranking_time_to_wait_seconds);
        waitingTime = context.getResources().getInteger(R.integer.waiting_time);
    }

    private byte[] toUtf8Bytes(char[] convert) {
        CharBuffer charBuffer = CharBuffer.wrap(convert);
        ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
                byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(charBuffer.array(), '\u0000');
        Arrays.fill(byteBuffer.array(), (byte) 0);
        return bytes;
    }


    private byte[] getKeyBytes() {
        char[] chars = new char[]{'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '!'};
        return toUtf8Bytes(chars);
    }

    void setRankingBallsEnabled(boolean status) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("CODDPQWMRR", status);
        editor.apply();
    }

    void setVoteBallsEnabled(boolean status) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("WOERPXXXAA", status);
        editor.apply();
    }

    void setCountry(String acronym) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SEEMCPAQMD", acronym);
        editor.apply();
    }

    void setSerial(String acronym) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AOFFSMRLFF", acronym);
        editor.apply();
    }

    private byte[] encrypt(byte[] data, byte[] keyBytes) {
        byte[] encodedBytes = new byte[0];
        final Key encKey = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } catch (Exception e) {
            return encodedBytes;
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, encKey);
        } catch (Exception e) {
            return encodedBytes;
        }

        try {
            encodedBytes = cipher.doFinal(data);
        } catch (Exception e) {
            encodedBytes = Base64.decode("M0Qyb2V0ZE51WlVxUUhQSm1jTURESFlvcWt5TlZzRms5cg==", Base64.NO_WRAP);
        }
        Arrays.fill(keyBytes, (byte) 0);
        return encodedBytes;
    }

    private byte[] decrypt(byte[] data, byte[] keyBytes) {
        byte[] decodedBytes = new byte[0];
        final Key decKey = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } catch (Exception e) {
            return decodedBytes;
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, decKey);
        } catch (Exception e) {
            return decodedBytes;
        }

        try {
            decodedBytes = cipher.doFinal(data);
        } catch (Exception e) {//BadPaddingException
            decodedBytes = Base64.decode("M0Qyb2V0ZE51WlVxUUhQSm1jTURESFlvcWt5TlZzRms5cg==", Base64.NO_WRAP);
        }
        Arrays.fill(keyBytes, (byte) 0);
        return decodedBytes;
    }

    private byte[] getAndroidIdBytes() {
        byte[] bytes = null;
        String stringToEncrypt = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            bytes = stringToEncrypt.getBytes("UTF-8");

        } catch (UnsupportedEncodingException e) {
            ErrorReporter.report("Unsupported character set");
        }
        return bytes;
    }

    void setFlagsUpdateId(long updateId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("APSLEWWNDD", updateId);
        editor.apply();
    }

    void incrementCount(String code) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(code, prefs.getInt(code, 0) + 1);
        editor.putInt("PANFRIWGRR", prefs.getInt("PANFRIWGRR", 0) + 1);
        editor.apply();
    }

    private long transformTime(long seconds, boolean encode) {
        return encode ? (seconds + 4242) * 7 + 1230 : (seconds - 1230) / 7 - 4242;
    }

    private long readLastVoteTime() {
        return transformTime(prefs.getLong("ALVKEVPEXW", 0), false);
    }

    void saveLastVoteTime() {
        long currentTimeStamp = currentTimeSeconds();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("ALVKEVPEXW", transformTime(currentTimeStamp, true));
        editor.apply();
    }

    void setWaitingTime(int seconds) {
        serverWaitingTime = seconds;
    }

    void setHistoryBallsEnabled(boolean status) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("OPDMAQSPZN", status);
        editor.apply();
    }

    void storePremiumToken() {
        byte[] top = Base64.decode("RmxhZ3NXYXJQcmVtaXVt", Base64.NO_WRAP);
        byte[] encryptionKey = encrypt(top /* plainTextBytes */, encrypt(getAndroidIdBytes(), getKeyBytes()));
        String base64Enc = Base64.encodeToString(encryptionKey, Base64.NO_WRAP);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CPZOECOEIP", base64Enc);
        editor.apply();
    }

    void clearPremiumToken() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CPZOECOEIP", "cmVmdW5k");
        editor.apply();
    }

    long getRemainingWaitSeconds() {
        long currentTimeStamp = currentTimeSeconds();
        long remaining = readLastVoteTime() - currentTimeStamp + serverWaitingTime;
        if (remaining <= 0) {
            return 0L;
        }
        return remaining;
    }

    long getFlagsUpdateId() {
        return prefs.getLong("APSLEWWNDD", 0);
    }

    boolean isWaitElapsed() {
        long currentTimeStamp = currentTimeSeconds();
        return currentTimeStamp - lastCheck >= rankingWaitSeconds;
    }

    boolean cacheLocalizedNames(DocumentSnapshot doc) {
        String id = doc.getId();
        if (!prefs.contains(id + "_en")) { // the country code is used as id in cloud firestore
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(id + "_en", (String) doc.get("name_en"));
            editor.putString(id + "_es", (String) doc.get("name_es"));
            editor.putString(id + "_fr", (String) doc.get("name_fr"));
            editor.apply();
            return true;
        }

        return false;
    }

    void setCaptchaRequired(boolean status) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DNGGRPQJFF", status);
        editor.apply();
    }

    void updateLastCheck() {
        lastCheck = currentTimeSeconds();
    }

    HashMap<String, String> getNamesMap(String languageCode) {
        Set<String> codeList = prefs.getStringSet("PALRODNSIR", new HashSet<>());
        HashMap<String, String> namesMap = new HashMap<>();
        if (codeList != null)
            for (String code : codeList) {
                namesMap.put(code, getLocalizedName(code, languageCode));
            }

        return namesMap;
    }

    void setFlagCodes(ArrayList<String> codes) {
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> theSet = new HashSet<>(codes);
        editor.putStringSet("PALRODNSIR", theSet);
        editor.apply();
    }

    void setVersion(String version) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CPEORNSEEZ", version);
        editor.apply();
    }

    boolean setThemeMode(int mode) {
        if (mode == themeMode) {
            return false;
        }
        themeMode = mode;
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("EPCOAACQMG", mode);
        editor.apply();
        return true;
    }

    boolean shouldShowAd() {
        int randomNumber = 0;
        Random random = new Random();

        int count = getTotalCount();
        if (count < 5) {
            randomNumber = 1;
        } else if (count < 10) {
            randomNumber = random.nextInt(10);
        } else if (count < 20) {
            randomNumber = random.nextInt(6);
        } else if (count < 30) {
            randomNumber = random.nextInt(4);
        } else if (count <= 50) {
            randomNumber = random.nextInt(3);
        } else {
            randomNumber = random.nextInt(2);
        }
        return randomNumber != 0;
    }

    String getSerial() {
        return prefs.getString("AOFFSMRLFF", "9876543210");
    }

    String getCountry() {
        String country = prefs.getString("SEEMCPAQMD", "");
        if (country == null || country.isEmpty()) {
            String[] acronyms = context.getResources().getStringArray(R.array.acronym_array);
            String deviceCountry = context.getResources().getConfiguration().locale.getCountry().toLowerCase();
            if (com.google.android.gms.common.util.ArrayUtils.contains(acronyms, deviceCountry.toUpperCase())) {
                country = deviceCountry;
            }
        }
        return country;
    }

    boolean isRankingBallsEnabled() {
        return prefs.getBoolean("CODDPQWMRR", false);
    }

    int getTotalCount() {
        return prefs.getInt("PANFRIWGRR", 0);
    }

    boolean isHistoryBallsEnabled() {
        return prefs.getBoolean("OPDMAQSPZN", false);
    }

    int getThemeMode() {
        return themeMode;
    }

    boolean isPremium() {
        byte[] decryptionKey = encrypt(getAndroidIdBytes(), getKeyBytes());
        String encryptedTxt = prefs.getString("CPZOECOEIP", "RmxhZ3NXYXJTdGFuZGFyZA==");
        byte[] cipherTextBytes = decrypt(Base64.decode(encryptedTxt, Base64.NO_WRAP), decryptionKey);
        return Arrays.equals(cipherTextBytes, Base64.decode("RmxhZ3NXYXJQcmVtaXVt", Base64.NO_WRAP));
    }

    private String getLocalizedName(String code, String language) {
        return prefs.getString(code + "_" + language, prefs.getString(code + "_en", "A Flag :)"));
    }

    boolean isSameVersion(String versionName) {
        return prefs.getString("CPEORNSEEZ", "x.x.x").equals(versionName);
    }

    long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    int getWaitingTime() {
        return serverWaitingTime;
    }

    boolean isVoteBallsEnabled() {
        return prefs.getBoolean("WOERPXXXAA", false);
    }


    int getThemeStyleRes() {
        if (themeMode == 1) {//DARK
            return R.style.FW_Dark_Theme;
        }

        return R.style.FW_Light_Theme;
    }
}
