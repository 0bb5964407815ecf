/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), because that sign-in
 * service is not served here. See FirebaseAuth for how it answers.
 */
package com.google.firebase.auth;

public class AuthResult {
}
