/*
 * Tries to log the user in, or create an account, on their own from the device's best email
 * account, and tells a delegate to show or hide a spinner and then open the home or login screen.
 * A user who is unknown gets a new account and one with the default password is logged in, both
 * through CreateAccountOrLoginRequest. A user with their own password is sent to login with the
 * email filled in. One shared instance holds the run's state, and a busy flag stops a second start
 * from launching another run while one is in flight.
 */
package com.purplebrain.giftiz.util;

import android.app.Activity;

import com.purplebrain.giftiz.network.requests.CheckUserRequest;
import com.purplebrain.giftiz.network.requests.CreateAccountOrLoginRequest;
import com.purplebrain.giftiz.proxy.SettingsProxy;
import com.purplebrain.giftiz.proxy.UserStatsProxy;

public class AutomaticAccountCreatorSingleton implements CheckUserRequest.CheckUserDelegate, CreateAccountOrLoginRequest.CreateAccountOrLoginDelegate {

	private static final String DEFAULT_PASSWORD = "DEFAULT_PASSWORD_PLACEHOLDER";

	private static AutomaticAccountCreatorSingleton instance;

	private Activity activity;
	private AutomaticAccountCreatorDelegate delegate;
	private int nbUserCheckTries = 0;
	private String userEmail;
	private boolean isCurrentlyAlreadyCheckingAndCreatingAccount = false;

	private AutomaticAccountCreatorSingleton() {
	}

	/**
	 * Each call rebinds activity and delegate to the caller, so responses from a run started
	 * earlier go to the delegate bound last.
	 */
	public static synchronized AutomaticAccountCreatorSingleton getInstance(AutomaticAccountCreatorDelegate delegate) {
		if (instance == null) {
			instance = new AutomaticAccountCreatorSingleton();
		}
		instance.activity = delegate.getActivity();
		instance.delegate = delegate;
		return instance;
	}

	public void start() {
		if (!isCurrentlyAlreadyCheckingAndCreatingAccount) {
			userEmail = EmailAccountHelper.getBestEmailAccount(activity);
			// With no email found, or after the user logged out, no request is sent and login
			// opens with no email.
			if (userEmail != null && !SettingsProxy.didUserUnlog(activity)) {
				isCurrentlyAlreadyCheckingAndCreatingAccount = true;
				delegate.showSpinner();
				// Each start gets its own retry.
				nbUserCheckTries = 0;
				launchCheckUserRequest();
			} else {
				isCurrentlyAlreadyCheckingAndCreatingAccount = false;
				delegate.delayCloseSplashScreenAndGoToLogin(null);
			}
		} else {
			// A run is already in flight, so only the spinner is shown again, and its callbacks
			// will reach the delegate bound last.
			delegate.showSpinner();
		}
	}

	private void launchCheckUserRequest() {
		CheckUserRequest req = new CheckUserRequest();
		req.setEmail(userEmail);
		req.setAnswerDelegate(this);
		req.schedule();
	}

	@Override
	public void didReceiveResponse(CheckUserRequest.CheckUserResult result) {
		delegate.hideSpinner();

		if (CheckUserRequest.CheckUserResult.USER_UNKNOWN.equals(result)) {
			launchLogUserAutomaticallyRequest(false);
			delegate.showSpinner();
		} else if (CheckUserRequest.CheckUserResult.USER_KNOWN_WITH_DEFAULT_PASSWORD.equals(result)) {
			launchLogUserAutomaticallyRequest(true);
			delegate.showSpinner();
		} else if (CheckUserRequest.CheckUserResult.USER_KNOWN_WITH_PASSWORD.equals(result)) {
			// no auto create nor auto login
			isCurrentlyAlreadyCheckingAndCreatingAccount = false;
			delegate.delayCloseSplashScreenAndGoToLogin(userEmail);
		}
	}

	@Override
	public void didFinishWithError() {
		delegate.hideSpinner();

		nbUserCheckTries++;
		// With the count starting at 0, the first failure makes it 1 and retries, and a second
		// failure makes it 2 and opens login.
		if (nbUserCheckTries < 2) {
			launchCheckUserRequest();
		} else {
			isCurrentlyAlreadyCheckingAndCreatingAccount = false;
			delegate.delayCloseSplashScreenAndGoToLogin(null);
		}
	}

	private void launchLogUserAutomaticallyRequest(boolean isLogin) {
		CreateAccountOrLoginRequest request = new CreateAccountOrLoginRequest();
		request.setContext(activity);
		request.setAnswerDelegate(this);
		request.configureEmail(userEmail, DEFAULT_PASSWORD, isLogin);
		request.schedule();
	}

	@Override
	public void didReceiveResponse(CreateAccountOrLoginRequest.CreateAccountStatus status) {
		delegate.hideSpinner();

		isCurrentlyAlreadyCheckingAndCreatingAccount = false;

		if (CreateAccountOrLoginRequest.CreateAccountStatus.CREATE_ACCOUNT_OK.equals(status) ||
				CreateAccountOrLoginRequest.CreateAccountStatus.EXISTING_EMAIL_LOGIN_OK.equals(status) ||
				CreateAccountOrLoginRequest.CreateAccountStatus.EXISTING_FACEBOOK_LOGIN_OK.equals(status)) {
			if (CreateAccountOrLoginRequest.CreateAccountStatus.CREATE_ACCOUNT_OK.equals(status)) {
				// Only a new account is marked as new in the user stats, while both login outcomes
				// go straight to home.
				UserStatsProxy.userIsNew(activity);
			}
			delegate.delayCloseSplashScreenAndGoToHome();
		} else {
			// any other status
			delegate.delayCloseSplashScreenAndGoToLogin(null);
		}
	}

	@Override
	public void didReceiveForbiddenResponse() {
		delegate.hideSpinner();
		isCurrentlyAlreadyCheckingAndCreatingAccount = false;
		delegate.delayCloseSplashScreenAndGoToLogin(null);
	}

	public interface AutomaticAccountCreatorDelegate {
		void showSpinner();
		void hideSpinner();
		Activity getActivity();
		void delayCloseSplashScreenAndGoToLogin(String email);
		void delayCloseSplashScreenAndGoToHome();
	}
}
