// Stand-in for the Cognito user-pool client's class of this name, because that sign-in service
// can't be had here. It signs in any user with a non-empty password.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoIdToken;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AuthenticationContinuation {
    private final AuthenticationHandler handler;
    private AuthenticationDetails details;

    public AuthenticationContinuation(AuthenticationHandler handler) {
        this.handler = handler;
    }

    public void setAuthenticationDetails(AuthenticationDetails details) {
        this.details = details;
    }

    /**
     * A non-empty password succeeds with an unsigned ID token naming the user; an empty or
     * missing one fails as wrong credentials do.
     */
    public void continueTask() {
        String password = details == null ? null : details.getPassword();
        if (password == null || password.isEmpty()) {
            handler.onFailure(new Exception("Incorrect username or password"));
            return;
        }
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String token = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(("{\"cognito:username\":\"" + details.getUserId() + "\"}").getBytes(StandardCharsets.UTF_8))
                + ".stub";
        handler.onSuccess(new CognitoUserSession(new CognitoIdToken(token)), null);
    }
}
