// Stands in for Firebase Authentication's FirebaseUser (com.google.firebase.auth), a sign-in
// service no one can reach from here: see FirebaseAuth for the sign-in rule.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

public class FirebaseUser {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String uid;
    private String token;

    FirebaseUser(String email) {
        uid = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public String getUid() {
        return uid;
    }

    /** The current token, or a new one when forced or when there is none yet. */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh || token == null) {
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return Tasks.forResult(new GetTokenResult(token));
    }
}
