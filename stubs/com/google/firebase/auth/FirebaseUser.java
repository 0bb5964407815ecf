/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), because that sign-in
 * service is not served here. See FirebaseAuth for how it answers.
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String email;
    private final String uid;

    FirebaseUser(String email, String uid) {
        this.email = email;
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }
}
