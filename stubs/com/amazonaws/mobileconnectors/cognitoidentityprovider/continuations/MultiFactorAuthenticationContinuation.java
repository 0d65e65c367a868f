// Stand-in for the Cognito user-pool client's class of this name, because that sign-in service
// can't be had here. It signs in any user with a non-empty password.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public class MultiFactorAuthenticationContinuation {
}
