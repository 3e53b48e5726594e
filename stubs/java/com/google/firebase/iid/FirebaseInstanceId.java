// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which is served only by
// Google's own Maven repository. Only getInstance() and getToken(), as the app calls them.
package com.google.firebase.iid;

/** Holds this app instance's push token, made once per process as Firebase issues one per instance. */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    private final String token = "fcm-" + java.util.UUID.randomUUID();

    public String getToken() {
        return token;
    }
}
