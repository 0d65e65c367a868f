// Stand-in for the Cognito user-pool client's class of this name, because that sign-in service
// can't be had here. It signs in any user with a non-empty password.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

public class CognitoUser {
    private final String userId;

    CognitoUser(String userId) {
        this.userId = userId;
    }

    /**
     * Asks the handler for the details on the calling thread; continueTask then ends the sign-in.
     */
    public void getSession(AuthenticationHandler handler) {
        handler.getAuthenticationDetails(new AuthenticationContinuation(handler), userId);
    }
}
