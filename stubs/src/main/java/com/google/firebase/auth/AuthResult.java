// Stands in for Firebase Authentication's AuthResult (com.google.firebase.auth), a sign-in service
// no one can reach from here. The project only checks whether sign-in succeeded, so it has no
// members here.
package com.google.firebase.auth;

public interface AuthResult {
}
