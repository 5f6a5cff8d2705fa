// Stand-in for Firebase Storage's StorageReference (see FirebaseStorage): a path in the bucket folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File mFile;

    StorageReference(File file) {
        mFile = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(mFile, pathString));
    }

    /**
     * Writes a local file at once and returns a finished task, where Firebase uploads to its
     * server asynchronously.
     */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        try {
            Files.createDirectories(mFile.getParentFile().toPath());
            Files.write(mFile.toPath(), bytes);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
