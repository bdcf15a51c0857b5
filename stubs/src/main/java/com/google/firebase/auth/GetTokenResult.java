// Stands in for Firebase Authentication's GetTokenResult (com.google.firebase.auth), a sign-in
// service no one can reach from here.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
