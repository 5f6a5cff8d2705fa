// Stand-in for Firebase Storage's UploadTask (see FirebaseStorage): only its snapshot type.
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
    }
}
