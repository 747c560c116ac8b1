/*
 * Loads everything the main screen needs before it opens. It checks the network, signs in
 * anonymously, and then starts Firestore reads for server info, a blacklist, the ranking and the
 * ranking history. The server info may in turn trigger reading special flags and downloading their
 * images from Firebase Storage. Each load records its progress in an int status field that a
 * background Runnable polls until all are ready, one fails, the activity pauses or the attempts
 * run out. Results reach the main thread as Handler messages that call three empty hooks.
 * mainIntent then packs the loaded data into extras for ActivityMain.
 */
package com.fennotec.flagswar;

import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Setup has to follow an order: initComponents, then createHandler, then initTasks, and only then
 * may a thread run rankingTask or updateTask. The tasks read store, auth, ranking and handler,
 * which are null until those methods run.
 */
public class LoadingActivity extends AppCompatActivity {

    protected Resources resources;
    protected Handler handler;
    protected FirebaseAuth auth;
    protected FirebaseAuth.AuthStateListener authListener;
    protected FirebaseFirestore firestore;
    /**
     * loadRanking refills this list and sorts it. mainIntent sends it as a parcelable list extra.
     */
    protected ArrayList<RankingEntry> ranking;
    protected CountryRanking history;
    protected FlagResources flagCache;
    protected FlagSettings store;
    protected Thread rankingThread;
    protected Thread updateThread;
    protected Runnable rankingTask;
    protected Runnable updateTask;
    /**
     * These four limits come from integer resources. The polling loop waits up to attempts × wait.
     * With, say, 20 attempts of 500 ms, rankingTask gives up after about 10 seconds.
     */
    protected int completeWaitMs;
    protected int updateWaitMs;
    protected int maxCompleteAttempts;
    protected int maxUpdateAttempts;
    /**
     * This starts with a resource value and is replaced by the server's waitingTime once
     * serverInfos loads.
     */
    protected int waitingTime;
    /**
     * Each status uses 0 for pending, 1 for loaded and -1 for failed. Firestore callbacks write
     * them on the main thread, and the polling Runnable reads them on its own thread.
     */
    protected int rankingStatus;
    protected int historyStatus;
    protected int serverStatus;
    protected int versionStatus;
    protected int flagsStatus;
    protected int blacklistStatus;
    /**
     * This keeps its empty value unless the server reports a news count above zero.
     */
    protected String newsMessage = "";
    protected int newsCount = 0;
    protected boolean iapBlocked = false;
    protected boolean voterBlocked = false;
    /**
     * The lifecycle methods set and clear this flag. Both polling loops check it on every pass and
     * stop by posting EVENT_PROCESS_STOPPED.
     */
    protected boolean paused;

    /**
     * These codes travel in Message.arg1 and pick the branch in createHandler's callback.
     * EVENT_PROCESS_STOPPED has no branch there, so handleMessage returns false for it.
     */
    protected static final int MSG_ERROR_NO_NETWORK = 1;
    protected static final int MSG_ERROR_ANONYMOUS_AUTH = 2;
    protected static final int MSG_ERROR_GET_HISTORY = 3;
    protected static final int MSG_ERROR_GET_RANKING = 3;
    protected static final int MSG_ERROR_MAINTENANCE = 5;
    protected static final int MSG_ERROR_UPDATE_TIME = 10;
    protected static final int EVENT_PROCESS_UPDATE = 12;
    protected static final int MSG_ERROR_NEW_VERSION_AVAILABLE = 7;
    protected static final int MSG_ERROR_OLD_VERSION = 8;
    protected static final int MSG_ERROR_PROCESS_TIMEOUT = 9;
    protected static final int MSG_ERROR_GET_SERVER = 13;
    protected static final int MSG_ERROR_GET_FLAG = 15;
    protected static final int EVENT_PROCESS_COMPLETE = 0;
    protected static final int EVENT_PROCESS_STOPPED = 14;


    /**
     * View.setElevation exists only from API 21, so on older devices the call is skipped and the
     * view stays flat.
     */
    protected void setElevationCompat(View v, float pixels) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            v.setElevation(pixels);
    }

    /**
     * Any difference from the stored value, higher or lower, counts as out of date and leads
     * loadServerInfos to call loadSpecialFlags.
     */
    protected boolean isFlagsUpToDate(long updateId) {
        return store.getFlagsUpdateId() == updateId;
    }

    /**
     * Both strings are split on dots, and part 0 (major) or part 1 (minor) is compared as text.
     * With "1.2.1" against "2.0.0", the major check is true. With "1.2.1" against "1.3.0", only
     * the minor check is true. With "1.2.1" against "1.2.7", both checks are false, because the
     * third part is never read. Each string needs at least i + 1 parts, or the index throws.
     */
    protected boolean isVersionMismatch (String appFullVersion, String serverFullVersion, boolean checkMajor) {
        String[] appVersion = appFullVersion.split("\\.");
        String[] serverVersion = serverFullVersion.split("\\.");
        int i = checkMajor ? 0 : 1;
        return !appVersion[i].equals(serverVersion[i]);
    }

    /**
     * Scales up size in pixels using devices density
     * @param size before scaling
     */
    protected int scaleForDensity(int size) {
        // The factor is densityDpi over 160, applied before the integer division: at 480 dpi 20
        // becomes 60, at 240 dpi 30.
        return size * Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Downloads the images about special flag using the area names
     */
    protected void downloadSpecialFlags(final ArrayList<String> specialFlagsCodes) {
        // An empty list marks the flags as ready at once, since there is nothing to download.
        if (specialFlagsCodes.isEmpty()) {
            flagsStatus = 1;
            return;
        }

        // Each code maps to two local files, flag_<code>.png and canvas_<code>.png, in the app's
        // files directory. Their names match the remote paths under specialFlags/.
        File filesDirectory = getFilesDir();
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        // Downloads started and not yet done; the last one to succeed marks the flags as ready.
        final int[] pendingDownloads = {0};

        for (final String areaName : specialFlagsCodes) {
            StorageReference flagRef = storageRef.child("specialFlags/flag_" + areaName + ".png");
            StorageReference canvasRef = storageRef.child("specialFlags/canvas_" + areaName + ".png");

            try {
                final File localFile = new File(filesDirectory, "flag_" + areaName + ".png");
                final File localCanvas = new File(filesDirectory, "canvas_" + areaName + ".png");

                // createNewFile returns true only when the file did not exist and was just
                // created. So only missing images are downloaded, and a file already on disk is
                // kept even when the update ID changes.
                if (localFile.createNewFile()) {
                    pendingDownloads[0]++;
                    FileDownloadTask task = flagRef.getFile(localFile);
                    task.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                            ErrorReporter.report("Getting special flag flag (" + areaName + ") : Ok");
                            // The status moves to ready only when this is the last pending
                            // download and no other download has set -1. A failure already
                            // recorded is therefore never overwritten.
                            if (--pendingDownloads[0] == 0 && flagsStatus == 0)
                                flagsStatus = 1;
                        }
                    });
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // -1 makes rankingTask's loop return. The pending count is not
                            // decremented here, so later successes cannot bring the status back to
                            // 1.
                            flagsStatus = -1;
                            ErrorReporter.report("Getting special flag flag (" + areaName + ") : Fail\n" + e.getMessage());
                            // No empty file and no saved update ID stay behind, so the next start
                            // fetches the image again.
                            localFile.delete();
                            store.setFlagsUpdateId(0);
                            Message msg = new Message();
                            msg.arg1 = MSG_ERROR_GET_FLAG;
                            msg.obj = e.getMessage();
                            handler.sendMessage(msg);
                        }
                    });
                }
                // The canvas image follows the same pattern as the flag image, and its download is
                // counted and cleaned up on its own.
                if (localCanvas.createNewFile()) {
                    pendingDownloads[0]++;
                    FileDownloadTask task = canvasRef.getFile(localCanvas);
                    task.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                            ErrorReporter.report("Getting special flag canvas (" + areaName + ") : Ok");

                            // Once the last download is done => special flags downloaded,
                            // unless an earlier download failed
                            if (--pendingDownloads[0] == 0 && flagsStatus == 0)
                                flagsStatus = 1;
                        }
                    });
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            flagsStatus = -1;
                            ErrorReporter.report("Getting special flag canvas (" + areaName + ") : Fail\n" + e.getMessage());
                            // No empty file and no saved update ID stay behind, so the next start
                            // fetches the image again.
                            localCanvas.delete();
                            store.setFlagsUpdateId(0);
                            Message msg = new Message();
                            msg.arg1 = MSG_ERROR_GET_FLAG;
                            msg.obj = e.getMessage();
                            handler.sendMessage(msg);
                        }
                    });
                }
            } catch (IOException e) {
                // When a local file cannot be created, the error is only printed. That code's
                // images are neither counted nor downloaded, so they do not hold flagsStatus back.
                e.printStackTrace();
            }
        }
        // Every image is already on disk: there is nothing to wait for. The listeners run later, on
        // the main thread, so a started download is still counted here.
        if (pendingDownloads[0] == 0)
            flagsStatus = 1;
    }

    /**
     * Gets informations about special flags from FireStore database
     */
    protected void loadSpecialFlags() {
        // Called from loadServerInfos only when the stored update ID differs from the server's.
        // Every document in the specialFlags collection is read.
        firestore.collection("specialFlags")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // Results are read only when isSuccessful() holds and getResult() is non-null; otherwise
                        // flagsStatus becomes -1 and MSG_ERROR_GET_FLAG is posted.
                        if(task.isSuccessful() && task.getResult() != null) {
                            ArrayList<String> specialFlagsCodes = new ArrayList<>();
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                // Each document is handed to store before its ID is collected, so
                                // the localized names are cached by the time flagCache.loadFlags
                                // asks for them.
                                store.cacheLocalizedNames(document);
                                // Each document's getId() value is used as the code for both the
                                // stored codes and the file names.
                                specialFlagsCodes.add(document.getId());
                            }
                            // The code list is saved before any image download starts.
                            store.setFlagCodes(specialFlagsCodes);
                            ErrorReporter.report("Getting special flags names : Ok (" + specialFlagsCodes.toString() + ")");
                            // flagsStatus stays 0 while downloads run. downloadSpecialFlags sets
                            // it to 1 or -1 later.
                            downloadSpecialFlags(specialFlagsCodes);

                        } else {
                            flagsStatus = -1;
                            ErrorReporter.report("Getting special flags : Fail -> " + task.getException());
                            // Resetting the stored update ID means the next isFlagsUpToDate check
                            // fails and the flags are requested again.
                            store.setFlagsUpdateId(0);
                            Message msg = new Message();
                            msg.arg1 = MSG_ERROR_GET_FLAG;
                            msg.obj = task.getException() != null ? task.getException().getMessage() : "null";
                            handler.sendMessage(msg);
                        }
                    }
                });
    }

    /**
     * Loads blacklist (iap and voter) from DB.
     */
    protected void loadBlacklist() {
        // Reads the iap and voters string lists from utils/blacklist_android. A missing field
        // reads as null and is skipped. A failed read sets blacklistStatus to -1 but posts no
        // message. rankingTask does not stop on that value, so it keeps polling until the attempts
        // run out.
        firestore.collection("utils")
                .document("blacklist_android")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if(task.isSuccessful() && task.getResult() != null) {
                            ErrorReporter.report("Getting blacklist: Ok");
                            DocumentSnapshot document = task.getResult();

                            List<String> blockedIAPs = (List<String>) document.get("iap");
                            // A match on store's serial clears the stored premium token right away
                            // and also raises iapBlocked for ActivityMain.
                            if (blockedIAPs != null && blockedIAPs.contains(store.getSerial())) {
                                store.clearPremiumToken();
                                iapBlocked = true;
                            }

                            List<String> blockedUIDs = (List<String>) document.get("voters");
                            // The UID check needs a signed-in user. rankingTask calls this only
                            // once auth.getCurrentUser() is non-null.
                            if (blockedUIDs != null && auth.getCurrentUser() != null && blockedUIDs.contains(auth.getCurrentUser().getUid()))
                                voterBlocked = true;

                            blacklistStatus = 1;

                        } else {
                            blacklistStatus = -1;
                            ErrorReporter.report("Getting blacklists : Fail -> " + task.getException());
                        }
                    }
                });
    }

    /**
     * Loads informations about server state and updates in flag resources.
     */
    protected void loadServerInfos() {
        // Reads utils/serverInfos. Every field read with a primitive cast must exist with a number
        // or boolean value; a null value throws when it is unboxed.
        firestore.collection("utils")
                .document("serverInfos")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if(task.isSuccessful() && task.getResult() != null) {
                            ErrorReporter.report("Getting server information : Ok");
                            DocumentSnapshot document = task.getResult();

                            // Get waiting time
                            long downloadedWT = (long) document.get("waitingTime");
                            // Firestore returns integers as long, so the value is narrowed to int
                            // here.
                            waitingTime = (int) downloadedWT;

                            // Get news
                            long news = (long) document.get("news");
                            newsCount = (int) news;
                            // The message is read only when the count is positive; otherwise
                            // newsMessage keeps its earlier value.
                            if (newsCount > 0)
                                newsMessage = (String) document.get("newsMsg");

                            // Get special flags update ID and download flags if needed
                            long specialFlagsUpdateId = (long) document.get("specialFlagsUpdateID");
                            // When the IDs match, no flag request is made and flagsStatus becomes
                            // 1 at once.
                            if (isFlagsUpToDate(specialFlagsUpdateId))
                                flagsStatus = 1;
                            else {
                                loadSpecialFlags();
                                // The new ID is stored as soon as loading starts; a failed load
                                // clears it again.
                                store.setFlagsUpdateId(specialFlagsUpdateId);
                            }

                            // Get server status
                            boolean isInMaintenance = (boolean) document.get("isInMaintenance");
                            // Either flag leads to -1. Because of the || short circuit, isDown is
                            // read only when isInMaintenance is false. The maintenance text is
                            // sent as msg.obj, and the handler casts it to String.
                            if (isInMaintenance || (boolean) document.get("isDown")) {
                                serverStatus = -1;
                                ErrorReporter.report("Server in maintenance");

                                Message msg = new Message();
                                msg.arg1 = MSG_ERROR_MAINTENANCE;
                                msg.obj = document.get("maintenanceMsg");
                                handler.sendMessage(msg);
                            } else
                                serverStatus = 1;

                            // Version control
                            String serverVersion = (String) document.get("versionName");
                            // The app's version is fixed as "1.2.1". A major mismatch sets
                            // versionStatus to -1 and posts MSG_ERROR_OLD_VERSION, which ends
                            // rankingTask. A minor mismatch only posts a toast.
                            boolean fatalError = isVersionMismatch("1.2.1", serverVersion, true);
                            boolean newRelease = isVersionMismatch("1.2.1", serverVersion, false);

                            if (fatalError) {
                                versionStatus = -1;
                                String err = getString(R.string.error_newVersionNeeded) + " " + serverVersion;
                                ErrorReporter.report(err);

                                Message msg = new Message();
                                msg.arg1 = MSG_ERROR_OLD_VERSION;
                                msg.obj = err;
                                handler.sendMessage(msg);
                            } else {
                                if (newRelease) {
                                    String err = getString(R.string.error_newVersionAvailable) + " " + serverVersion;
                                    ErrorReporter.report(err);
                                    // store remembers the last server version it announced, so the
                                    // "new version available" toast appears once per server
                                    // version rather than on every start.
                                    if (!store.isSameVersion(serverVersion)) {
                                        Message msg = new Message();
                                        msg.arg1 = MSG_ERROR_NEW_VERSION_AVAILABLE;
                                        msg.obj = err;
                                        handler.sendMessage(msg);
                                        store.setVersion(serverVersion);
                                    }
                                }
                                versionStatus = 1;
                            }
                        } else {
                            // On failure, versionStatus and flagsStatus stay 0. serverStatus -1 is
                            // enough to end rankingTask's loop.
                            serverStatus = -1;
                            ErrorReporter.report("Getting server information : Fail -> " + task.getException());
                            Message msg = new Message();
                            msg.arg1 = MSG_ERROR_GET_SERVER;
                            msg.obj = task.getException() != null ? task.getException().getMessage() : "null";
                            handler.sendMessage(msg);
                        }
                    }
                });
    }

    /**
     * Loads the current ranking with the points of each flag
     */
    protected void loadRanking() {
        // Only flags with more than zero points are fetched. Each document needs name, points and
        // dateLastUpdate; the two number fields are unboxed as long.
        firestore.collection("flags")
                .whereGreaterThan("points", 0)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            // Entries are appended here, on the main thread that shows the list, so
                            // it is emptied here first.
                            ranking.clear();
                            for (QueryDocumentSnapshot document : task.getResult())
                                ranking.add(new RankingEntry(
                                        (String) document.get("name"),
                                        (long) document.get("points"),
                                        (long) document.get("dateLastUpdate")
                                ));

                            // The sort uses RankingEntry's own ordering, so the list order is set
                            // by how that class compares entries.
                            Collections.sort(ranking);
                            rankingStatus = 1;
                            ErrorReporter.report("Getting ranking : Ok");
                        } else {
                            rankingStatus = -1;
                            ErrorReporter.report("Getting ranking : Fail -> " + task.getException());
                            Message msg = new Message();
                            msg.arg1 = MSG_ERROR_GET_RANKING;
                            msg.obj = task.getException() != null ? task.getException().getMessage() : "null";
                            handler.sendMessage(msg);
                        }
                    }
                });
    }

    /**
     * Documents arrive newest datePodium first, and each one's ID and podium map are added to
     * history in that order. rankingTask replaces history with a new CountryRanking before each
     * run, so entries from earlier runs do not pile up.
     */
    protected void loadRankingHistory() {
        firestore.collection("rankingHistory")
                .orderBy("datePodium", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            for (QueryDocumentSnapshot document : task.getResult())
                                history.addDate(resources, document.getId(), (HashMap<String, Long>) document.get("podium"));

                            historyStatus = 1;
                            ErrorReporter.report("Getting history : Ok");
                        } else {
                            historyStatus = -1;
                            ErrorReporter.report("Getting history : Fail -> " + task.getException());
                            Message msg = new Message();
                            msg.arg1 = MSG_ERROR_GET_HISTORY;
                            msg.obj = task.getException() != null ? task.getException().getMessage() : "null";
                            handler.sendMessage(msg);
                        }
                    }
                });
    }


    /**
     * Returns true when there is no network, after posting MSG_ERROR_NO_NETWORK with its text.
     * Returns false when a network is connected or connecting. Callers return as soon as it
     * answers true.
     */
    protected boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            ErrorReporter.report("Network : Ok");
            return false;
        } else {
            ErrorReporter.report("Network : Fail");
            // Notify that there is no network
            Message msg = new Message();
            msg.arg1 = MSG_ERROR_NO_NETWORK;
            msg.obj = getString(R.string.error_haveNoNetwork);
            handler.sendMessage(msg);

            return true;
        }
    }

    /**
     * Performs an anonymous authentication and logs the result.
     */
    protected void signInAnonymously() {
        // Binding the listener to this activity means Play services removes it when the activity
        // stops. On failure, rankingStatus -1 ends rankingTask's loop.
        auth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if(task.isSuccessful() && auth.getCurrentUser() != null)
                    ErrorReporter.report("Anonymous Auth : Ok ( id:" + auth.getCurrentUser().getUid() + ")");
                else {
                    rankingStatus = -1;
                    ErrorReporter.report("Anonymous Auth : Fail ->" + task.getException());
                    Message msg = new Message();
                    msg.arg1 = MSG_ERROR_ANONYMOUS_AUTH;
                    msg.obj = task.getException() != null ? task.getException().getMessage() : "null";
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Logs the current UID, then one line listing each ranking entry as "[code:score] ". For
     * example, two entries give "[FR:120] [DE:95] ".
     */
    protected void logRanking() {
        StringBuilder str = new StringBuilder();
        // Logs the user's id
        String uid = auth.getCurrentUser() != null ? "Logged with id: " + auth.getCurrentUser().getUid() : "Logged with null id";

        ErrorReporter.report(uid);

        for (RankingEntry entry : ranking)
            str.append("[").append(entry.getCode()).append(":").append(entry.getScore()).append("] ");

        ErrorReporter.report(str.toString());
    }

    /**
     * The listener only logs when no user is signed in. It is kept in authListener so the same
     * object can be passed to removeAuthStateListener.
     */
    protected void registerAuthListener() {
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    ErrorReporter.report("User account not found");
                }
            }
        };
        auth.addAuthStateListener(authListener);
    }

    /**
     * Firestore settings have to be applied before any other use of the instance, or the call
     * throws. So this must run before any load method.
     */
    protected void initComponents() {
        // References
        resources = getResources();
        store = new FlagSettings(this);
        flagCache = new FlagResources(this);
        ranking = new ArrayList<>();
        history = new CountryRanking();
        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();

        // Fetch some constants
        waitingTime = resources.getInteger(R.integer.waiting_time);
        completeWaitMs = resources.getInteger(R.integer.time_to_wait_for_attempt_complete_process);
        updateWaitMs = resources.getInteger(R.integer.time_to_wait_for_attempt_update_process);
        maxCompleteAttempts = resources.getInteger(R.integer.max_number_of_attempt_complete_process);
        maxUpdateAttempts = resources.getInteger(R.integer.max_number_of_attempt_update_process);

        // The builder is given no options, so the settings hold the library defaults.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .build();
        firestore.setFirestoreSettings(settings);
    }

    /**
     * A Handler built without a Looper binds to the calling thread's looper, so this must run on
     * the main thread. Messages posted from the task threads are then handled there, where the
     * toasts and hooks run.
     */
    protected void createHandler() {
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message message) {
                switch (message.arg1) {
                    case MSG_ERROR_NO_NETWORK:
                    case MSG_ERROR_ANONYMOUS_AUTH:
                    case MSG_ERROR_GET_RANKING: // also MSG_ERROR_GET_HISTORY, which shares its code
                    case MSG_ERROR_MAINTENANCE:
                    case MSG_ERROR_OLD_VERSION:
                    case MSG_ERROR_PROCESS_TIMEOUT:
                    case MSG_ERROR_GET_SERVER:
                    case MSG_ERROR_GET_FLAG:
                        // The error branches show their text as a toast and then fall through into
                        // onProcessError with the same text.
                        Toast.makeText(LoadingActivity.this, (String)message.obj, Toast.LENGTH_LONG).show();
                    // MSG_ERROR_UPDATE_TIME skips the toast. updateTask sends it with no obj, so
                    // onProcessError receives null.
                    case MSG_ERROR_UPDATE_TIME:
                        onProcessError((String)message.obj);
                        return true;
                    case MSG_ERROR_NEW_VERSION_AVAILABLE:
                        Toast.makeText(LoadingActivity.this, (String)message.obj, Toast.LENGTH_LONG).show();
                        return true;
                    case EVENT_PROCESS_UPDATE:
                        onProcessUpdate();
                        return true;
                    case EVENT_PROCESS_COMPLETE:
                        // On completion, onProcessUpdate runs once more before onProcessComplete.
                        onProcessUpdate();
                        onProcessComplete();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds the two Runnables without starting them. They block in Thread.sleep while Firestore
     * callbacks, delivered on the main thread, change the status fields. Run on the main thread,
     * they would never see those changes.
     */
    protected void initTasks() {
        rankingTask = new Runnable() {
            public void run() {
                try {
                    if (checkNetwork())
                        return;

                    // This one Message is reused for EVENT_PROCESS_STOPPED, and a fresh Message is
                    // created for completion and timeout.
                    Message message = new Message();

                    // Resetting all six statuses keeps results left over from an earlier run from
                    // counting as done.
                    rankingStatus = 0;
                    historyStatus = 0;
                    serverStatus = 0;
                    versionStatus = 0;
                    flagsStatus = 0;
                    blacklistStatus = 0;

                    ranking.clear();
                    history = new CountryRanking();

                    // Anonymous sign in if not already signed in
                    if (auth.getCurrentUser() == null)
                        signInAnonymously();

                    boolean requestSent = false;

                    // Each pass checks for a pause, sends the requests once or posts
                    // EVENT_PROCESS_UPDATE, loads flag names once flags are ready, tests for
                    // completion or failure, and then sleeps.
                    for (int i = 0; i < maxCompleteAttempts; i++) {
                        if (paused) {
                            message.arg1 = EVENT_PROCESS_STOPPED;
                            handler.sendMessage(message);
                            return;
                        }
                        // The four requests go out once, only after auth.getCurrentUser() is non-null; until
                        // then, and after they are sent, each attempt posts
                        // EVENT_PROCESS_UPDATE.
                        if (auth.getCurrentUser() != null && !requestSent) {
                            loadServerInfos();
                            loadBlacklist();
                            loadRanking();
                            loadRankingHistory();
                            requestSent = true;
                        } else {
                            Message updateMessage = new Message();
                            updateMessage.arg1 = EVENT_PROCESS_UPDATE;
                            handler.sendMessage(updateMessage);
                        }

                        // Get names if flags downloaded
                        if (flagsStatus == 1)
                            flagCache.loadFlags(store.getNamesMap(Locale.getDefault().getLanguage()));

                        // Completion needs all six statuses at 1 and flagCache loaded. On a
                        // failure the task returns without a message, since each failing callback
                        // except the blacklist has already posted its own error.
                        if (rankingStatus == 1 && historyStatus == 1 && serverStatus == 1
                                && versionStatus == 1 && flagsStatus == 1 && blacklistStatus == 1
                                && flagCache.isLoaded() && ranking != null) {
                            message = new Message();
                            message.arg1 = EVENT_PROCESS_COMPLETE;
                            handler.sendMessage(message);
                            return;
                        } else if (rankingStatus == -1 || historyStatus == -1 || serverStatus == -1
                                || versionStatus == -1 || flagsStatus == -1)
                            return;
                        // onStop's interrupt ends this sleep early with InterruptedException. The
                        // catch below only prints it, so no message is posted.
                        Thread.sleep(completeWaitMs);
                    }
                    // Notify the user that the process took too long
                    ErrorReporter.report("Getting ranking process : Timeout");
                    // The timeout is reported only after every attempt has passed without
                    // completion or failure.
                    message = new Message();
                    message.arg1 = MSG_ERROR_PROCESS_TIMEOUT;
                    message.obj = getString(R.string.error_processTimeout);
                    handler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        // Refreshes only the ranking, and only once store reports that its wait has elapsed.
        updateTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Message message = new Message();

                    // When the wait has not elapsed, MSG_ERROR_UPDATE_TIME is posted with no text
                    // and the network is never checked.
                    if (!store.isWaitElapsed()) {
                        message.arg1 = MSG_ERROR_UPDATE_TIME;
                        handler.sendMessage(message);
                        return;
                    }

                    // Checks network
                    if (checkNetwork())
                        return;

                    // Only rankingStatus is reset, because the other loads are not repeated in an
                    // update.
                    rankingStatus = 0;

                    ArrayList<RankingEntry> lastRanking = ranking;

                    loadRanking(); // Asynchronous

                    for (int i = 0; i < maxUpdateAttempts; i++) {
                        if (paused) {
                            message.arg1 = EVENT_PROCESS_STOPPED;
                            handler.sendMessage(message);
                            return;
                        }
                        // Restore the previous ranking if the process fails
                        if (rankingStatus == -1) {
                            ranking = lastRanking;
                        }

                        // Success posts EVENT_PROCESS_COMPLETE as soon as loadRanking's callback
                        // sets rankingStatus to 1.
                        if (ranking != null && rankingStatus == 1) {
                            message.arg1 = EVENT_PROCESS_COMPLETE;
                            handler.sendMessage(message);
                            return;
                        }

                        Thread.sleep(updateWaitMs);
                    }
                    // Timeout: ends the process anyway
                    message.arg1 = EVENT_PROCESS_COMPLETE;
                    // A timeout also ends with EVENT_PROCESS_COMPLETE. The handler's branch for it
                    // ignores obj, so this text is not shown.
                    message.obj = getString(R.string.error_processTimeout);
                    handler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Only the superclass runs here. The setup calls listed at the class declaration are left to
     * the activity that extends this one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stopping both raises paused and interrupts any live task thread, so a sleeping loop ends at
     * once instead of at its next pass.
     */
    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
        if (updateThread != null && updateThread.isAlive())
            updateThread.interrupt();
        if (rankingThread != null && rankingThread.isAlive())
            rankingThread.interrupt();
    }

    /**
     * Clearing paused does not restart a task that has already stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * A task still running while the activity is paused stops at its next pass and posts
     * EVENT_PROCESS_STOPPED, which the handler does not act on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        paused = true;
    }

    /**
     * The intent that opens ActivityMain. All loaded data reaches ActivityMain only as these extras;
     * each key string must match the one the receiver reads.
     */
    protected Intent mainIntent() {
        Intent intent = new Intent(this, ActivityMain.class);
        intent.putExtra("DATA_FLAGS_RESOURCE_ACTIVITY", flagCache);
        // putParcelableArrayListExtra requires RankingEntry to be Parcelable. FlagPickerFragment
        // reads FlagResources with getParcelable, so that type is Parcelable too.
        intent.putParcelableArrayListExtra("DATA_RANKING_ACTIVITY", ranking);
        intent.putExtra("DATA_HISTORY_ACTIVITY", history);
        intent.putExtra("DATA_WAITING_TIME_ACTIVITY", waitingTime);
        intent.putExtra("DATA_IS_NEWS", newsCount);
        intent.putExtra("DATA_NEWS_MSG", newsMessage);
        intent.putExtra("DATA_BLACKLISTIAP", iapBlocked);
        intent.putExtra("DATA_BLACKLISTVOTER", voterBlocked);
        return intent;
    }

    /**
     * These hooks are empty here. createHandler calls them on the main thread, so an override may
     * update views.
     */
    protected void onProcessComplete() { }
    protected void onProcessError(String message) { }
    protected void onProcessUpdate() { }
}
