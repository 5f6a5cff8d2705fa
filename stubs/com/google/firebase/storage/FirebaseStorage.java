// Stand-in for Firebase Storage, a server: the bucket is the folder that the system property
// firebase.storage.dir names (default: firebase-storage in java.io.tmpdir).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage sInstance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return sInstance;
    }

    public StorageReference getReference() {
        String tmp = new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath();
        return new StorageReference(new File(System.getProperty("firebase.storage.dir", tmp)));
    }
}
