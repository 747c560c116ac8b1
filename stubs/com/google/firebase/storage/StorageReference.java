// Stand-in for Firebase Storage (StorageReference): a path in the bucket; getFile() copies the
// object from the class-path folder /server/storage/<path> into a local file.
package com.google.firebase.storage;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private static final String ROOT = "/server/storage/";

    private final String path;   // "" for the root, else "a/b/c"

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        // Slashes are kept as given; Firebase strips leading, trailing and repeated ones.
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public FileDownloadTask getFile(File destination) {
        TaskCompletionSource<FileDownloadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try {
            // Copies on the calling thread; Firebase downloads in the background.
            download(destination);
            source.setResult(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            source.setException(e);
        }
        return new FileDownloadTask(source.getTask());
    }

    private void download(File destination) throws IOException {
        InputStream in = StorageReference.class.getResourceAsStream(ROOT + path);
        if (in == null) {
            throw new FileNotFoundException("Object does not exist at location: /" + path);
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
