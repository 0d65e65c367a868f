// Stand-in for the Cognito user-pool client's class of this name, because that sign-in service
// can't be had here. It signs in any user with a non-empty password.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoUserPool {

    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret, Regions region) {
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(userId);
    }
}
