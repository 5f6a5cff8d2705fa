// Stand-in for Firebase Auth, a sign-in service: anonymous sign-in always succeeds with a fresh uid.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth sInstance = new FirebaseAuth();
    private String mUid;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public Task<AuthResult> signInAnonymously() {
        mUid = UUID.randomUUID().toString();
        return Tasks.forResult(new AuthResult() {
        });
    }

    public String getUid() {
        return mUid;
    }
}
