// Stand-in for Firebase's FirebaseInstanceId (not served by any registry): there is no token
// source here, so getToken() gives null (its caller allows that).
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
