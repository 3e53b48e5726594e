// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which is served only by
// Google's own Maven repository. Only getInstance() and getToken(), as the app calls them.
package com.google.firebase.iid;

/** Holds this app instance's push token. Without Firebase there is none, so it is null. */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
