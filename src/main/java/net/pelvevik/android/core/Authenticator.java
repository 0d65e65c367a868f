/*
 * Gets a user-pool ID token (a JWT) from Cognito, using the configured token and secret as
 * username and password, and keeps it in memory and in Persistence. getAuthToken first falls back
 * to the persisted token and logs in only when it has none or a login is under way. forcedLogin
 * uses the loggingIn flag so that one caller starts the login while the others poll for it to
 * finish. The handler's callbacks, called by the Cognito SDK, supply the credentials, store the
 * new token and clear the flag on success or failure.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;

import java.util.concurrent.atomic.AtomicBoolean;

public class Authenticator {
	private final Context applicationContext;
	/**
	 * True from the moment forcedLogin claims the login until onSuccess or onFailure resets it.
	 * While it is true, getAuthToken treats the cached token as possibly stale and goes through
	 * forcedLogin instead.
	 */
	public final AtomicBoolean loggingIn = new AtomicBoolean(false);
	private final String token;
	private final String secret;
	private final Persistence persistence;
	/**
	 * Null until it is loaded from Persistence or set by onSuccess.
	 */
	private String authToken = null;

	private final AuthenticationHandler authenticationHandler = new AuthenticationHandler() {

		@Override
		public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {
			// Callers receive the ID token's JWT string, not the access token.
			authToken = userSession.getIdToken().getJWTToken();
			loggingIn.set(false);
			persistence.persistAuthToken(applicationContext, authToken);
		}

		@Override
		public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userID) {

			Log.i("AUTH", "Authentication continuation");

			// The token and secret act as username and password. The third argument, null, passes
			// no validation data.
			AuthenticationDetails authenticationDetails =
					new AuthenticationDetails(token, secret, null);
			authenticationContinuation.setAuthenticationDetails(authenticationDetails);
			authenticationContinuation.continueTask();
		}

		@Override
		public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
			Log.w("AUTH", "Asked for MFA code");
		}

		@Override
		public void authenticationChallenge(ChallengeContinuation continuation) {
			Log.w("AUTH", "Authentication challenge");
		}

		@Override
		public void onFailure(Exception exception) {
			Log.e("AUTH", "Authentication failed", exception);
			loggingIn.set(false);

			// Only a wrong-credentials failure is reported to PelveVik; other failures are
			// just logged.
			PelveVik pelveVik = PelveVik.getInstance();
			if (pelveVik != null && exception.getMessage() != null
					&& exception.getMessage().contains("Incorrect username or password")) {
				pelveVik.startUpFailure("Invalid credentials");
			}
		}
	};

	public Authenticator(Context applicationContext, String token, String secret, Persistence persistence) {
		this.applicationContext = applicationContext;
		this.token = token;
		this.secret = secret;
		this.persistence = persistence;
	}

	public String getAuthToken() {

		// The lock guards only the lazy load from Persistence. The flag check below runs outside
		// it.
		synchronized (this) {
			if (authToken == null) {
				authToken = persistence.getStoredAuthToken(applicationContext);
			}
		}

		// Example: a stored token exists and no login is running, so it is returned without any
		// network call. If another thread is logging in, the call falls through to forcedLogin and
		// waits.
		if (authToken != null && !loggingIn.get()) {
			return authToken;
		}

		return forcedLogin();
	}

	public String forcedLogin() {
		// compareAndSet lets exactly one caller move the flag from false to true and run login().
		// Every other concurrent caller waits instead.
		if (loggingIn.compareAndSet(false, true)) {
			login();
		} else {
			waitForLoggingIn();
		}
		// A waiter can get the old token, or null, if the login failed or had not finished when
		// the wait ran out.
		return authToken;
	}

	private void waitForLoggingIn() {
		int i = 0;
		// There are at most 20 polls of 500 ms each, so a waiter gives up after about 10 seconds
		// even if the flag is still set. An interrupt is only logged, and the loop keeps counting.
		while(loggingIn.get() && i < 20) {
			Log.i("AUTH", "waiting for user to be logged in");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.i("AUTH", "Sleep interupted while waiting to retry login", e);
			}

			++i;
		}
	}

	private void login() {
		Log.i("AUTH", "Logging in");
		// A new pool object is built from the BuildConfig values on every login.
		CognitoUserPool userPool = new CognitoUserPool(applicationContext, BuildConfig.USER_POOL_ID, BuildConfig.CLIENT_ID, BuildConfig.CLIENT_SECRET, Regions.fromName(BuildConfig.REGION));

		// The same token string serves as the user ID passed to the pool.
		userPool.getUser(token).getSession(authenticationHandler);
	}
}
