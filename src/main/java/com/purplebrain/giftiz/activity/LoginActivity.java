/*
 * Screen for registering or logging in, either with email and password or through Facebook. Both
 * paths end in a scheduled CreateAccountOrLoginRequest whose delegate callbacks are handled here.
 * The email path starts in validateOkClick. The Facebook path runs from UiLifecycleHelper through
 * onSessionStateChange to a Graph "me" request. setUIInDisabledState and setUIInEnabledState
 * bracket every pending request, toggling the controls and the currentlyCreatingAccount flag that
 * blocks a second Facebook-triggered request. A successful status opens HomeActivity and finishes;
 * any other outcome shows a dialog and re-enables the form, while displayWaitingToasts shows timed
 * reminders until a callback sets requestReceived.
 */
package com.purplebrain.giftiz.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractActivity;
import com.purplebrain.giftiz.activity.listener.ReactiveButtonListener;
import com.purplebrain.giftiz.network.requests.CreateAccountOrLoginRequest;
import com.purplebrain.giftiz.proxy.UserStatsProxy;
import com.purplebrain.giftiz.sound.SoundMgr;
import com.purplebrain.giftiz.util.DeviceUuidHelper;
import com.purplebrain.giftiz.util.EmailChecker;
import com.purplebrain.giftiz.util.GFlurryAgent;
import com.purplebrain.giftiz.util.PasswordChecker;

import java.util.Arrays;

/**
 * Acts as its own answer delegate, so every request it schedules reports back through
 * didReceiveResponse, didReceiveForbiddenResponse or didFinishWithError.
 */
public class LoginActivity extends GiftizAbstractActivity implements CreateAccountOrLoginRequest.CreateAccountOrLoginDelegate {

    /*
    * PARAMS
    * */

    public static final String EMAIL_PARAM = "EMAIL_PARAM";


    /*
	 * INSTANCE VARS
	 */

    private static boolean currentlyValidating = false;

    /**
     * True after switchToLogin and false after switchToCreate; passed to configureEmail, so it
     * decides which kind of email request is sent.
     */
    private boolean isLoginMode = false;
    /**
     * Created in configureFacebookConnect during onCreate; every lifecycle hook below forwards to
     * it, so it must exist before onResume runs.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Routes each Facebook session status change into onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    /**
     * Reset to false by displayWaitingToasts and set to true by every delegate callback; the
     * delayed reminder toasts check it before showing.
     */
    private boolean requestReceived;

    /**
     * True between setUIInDisabledState and setUIInEnabledState; while true, an opened Facebook
     * session does not start another request.
     */
    private boolean currentlyCreatingAccount = false;

    /*
	 * HOOKS
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.login);

        // When launched with EMAIL_PARAM, the email field is prefilled and the form starts in
        // login mode; switchToLogin ignores its View argument, so null is accepted.
        Bundle extras = getIntent().getExtras();
        if(extras!=null && extras.getString(EMAIL_PARAM)!=null){
            String email = extras.getString(EMAIL_PARAM);
            TextView emailText = (TextView) findViewById(R.id.login__email);
            emailText.setText(email);
            switchToLogin(null);
        }

        // Tapping the why-create-account view runs showWhyCreateAccount.
        new ReactiveButtonListener(findViewById(R.id.login__why_create_account), new Runnable() {
            @Override
            public void run() {
                showWhyCreateAccount();
            }
        });
        // The terms view is linked to CGUActivity through the same listener class.
        new ReactiveButtonListener(this, findViewById(R.id.login__t_and_c), CGUActivity.class);
        EditText passwordText = (EditText) findViewById(R.id.login__password);
        passwordText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter submits, so one key press does not also fire on
                // key-up; returning true consumes the event.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    validateOkClick();
                    return true;
                }
                return false;
            }
        });
        Button validateButton = (Button) findViewById(R.id.login__confirm_button);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateOkClick();

            }
        });
        // The underline span covers the whole terms string, from index 0 to its length.
        SpannableString contentUnderline = new SpannableString(getString(R.string.login__t_and_c_click));
        contentUnderline.setSpan(new UnderlineSpan(), 0, contentUnderline.length(), 0);
        TextView termsText = (TextView) findViewById(R.id.login__t_and_c);
        termsText.setText(contentUnderline);
        // Facebook setup needs savedInstanceState so the helper can restore its session state.
        configureFacebookConnect(savedInstanceState);
    }

    /*
	 * FACEBOOK CONNECT STUFF
	 */
    private void configureFacebookConnect(Bundle savedInstanceState) {
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
        LoginButton facebookLoginButton = (LoginButton) findViewById(R.id.login__facebook_button);
        // Asks for the "email" read permission because the Graph callback rejects users without an
        // email property.
        facebookLoginButton.setReadPermissions(Arrays.asList("email"));
    }

    /**
     * Enables the Facebook button again after a failed login and disables it while opening, so a
     * second tap cannot start another login.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Called asynchronously ! So, once a request has been fired to create
        // the others (login or register) one has to wait the
        // response before processing any other request.
        if (SessionState.CLOSED_LOGIN_FAILED == state) {
            findViewById(R.id.login__facebook_button).setEnabled(true);
        }
        if (SessionState.OPENING == state) {
            findViewById(R.id.login__facebook_button).setEnabled(false);
        }
        // onResume calls this again for sessions that are already open, so without the
        // currentlyCreatingAccount check each resume during a pending request would schedule a
        // duplicate.
        if (state.isOpened() && !currentlyCreatingAccount) {
            // The device UUID is required on both paths; without it only an error dialog is shown
            // and no request is made.
            if (DeviceUuidHelper.getDeviceUUID(this) != null) {
                setUIInDisabledState();
                getFacebookInfosAndCreateAccount(session);
            } else {
                dialog(R.string.login__no_uuid);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For scenarios where the main activity is launched and user
        // session is not null, the session state change notification
        // may not be triggered. Trigger it if it's open/closed.
        Session session = Session.getActiveSession();
        // Replays the current state on resume, because an already-open or closed session may not
        // send a fresh notification.
        if (session != null && (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }
        uiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Fetches the Graph "me" user asynchronously, then either schedules a Facebook-configured
     * account request or falls back to facebookError.
     */
    private void getFacebookInfosAndCreateAccount(final Session session) {
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onCompleted(final GraphUser user, Response response) {
                if (response.getError() != null) {
                    facebookError();
                } else {
                    // The session may have been replaced or closed while the Graph request was in
                    // flight; only the still-active, open session is used.
                    if (session == Session.getActiveSession() && session.isOpened()) {
                        // A Facebook id and an email are both required to configure the request; a
                        // missing one counts as a Facebook error.
                        if (user.getId() != null && user.getProperty("email") != null) {
                            CreateAccountOrLoginRequest request = new CreateAccountOrLoginRequest();
                            request.setContext(LoginActivity.this);
                            request.setAnswerDelegate(LoginActivity.this);
                            request.configureFacebook(user);
                            request.schedule();

                            // displayWaitingToasts builds Handlers, which attach to the current
                            // thread's looper, so it is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayWaitingToasts();
                                }
                            });
                        } else {
                            facebookError();
                        }
                    } else {
                        facebookError();
                    }
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Does nothing once the activity is no longer active. Otherwise it re-enables the form, which
     * also clears currentlyCreatingAccount so a later opened session can try again.
     */
    private void facebookError() {
        if (isActive()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(getString(R.string.sorry));
                    builder.setMessage(getString(R.string.login__facebook_infos_error));
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                    setUIInEnabledState();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; only "yes" finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.home__back));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

	/*
	 * SPECIFIC
	 */

    private void validateOkClick() {
        // The static flag is set for the duration of the checks and cleared at the end of this
        // method; the error dialog's OK button clears it as well.
        if (!currentlyValidating) {
            currentlyValidating = true;
            EditText emailText = (EditText) findViewById(R.id.login__email);
            EditText passwordText = (EditText) findViewById(R.id.login__password);
            String email = emailText.getText().toString();
            String password = passwordText.getText().toString();

            // Checks run in order: email, then password, then device UUID, and the first failure
            // shows its dialog. For example, a valid email with a password rejected by
            // PasswordChecker shows the too-short-password dialog, and nothing is sent.
            if (EmailChecker.isValidEmail(email)) {
                if (PasswordChecker.isValidPassword(password)) {
                    if (DeviceUuidHelper.getDeviceUUID(this) != null) {
                        // Disabling first turns off the confirm button and the password field, so
                        // neither a click nor Enter can submit twice while the request is pending.
                        setUIInDisabledState();
                        // hide virtual keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);

                        CreateAccountOrLoginRequest request = new CreateAccountOrLoginRequest();
                        request.setContext(this);
                        request.setAnswerDelegate(this);
                        request.configureEmail(email, password, isLoginMode);
                        request.schedule();
                        // Already on the UI thread here, so the waiting toasts are started
                        // directly.
                        displayWaitingToasts();
                    } else {
                        dialog(R.string.login__no_uuid);
                    }
                } else {
                    dialog(R.string.login__too_short_password);
                }
            } else {
                dialog(R.string.login__invalid_email);
            }
            currentlyValidating = false;
        }
    }

    /**
     * Resets requestReceived and posts three checks at 3, 6 and 9 seconds, each showing its own
     * toast only if no callback has arrived yet. For example, with a response at 5 s, only the
     * 3-second toast appears. The posted runnables are never removed; only the flag stops them.
     */
    private void displayWaitingToasts() {
        requestReceived = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!requestReceived) {
                    Toast.makeText(LoginActivity.this, R.string.request_wait_1, Toast.LENGTH_SHORT).show();
                }
            }
        }, 3 * 1000);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!requestReceived) {
                    Toast.makeText(LoginActivity.this, R.string.request_wait_2, Toast.LENGTH_SHORT).show();
                }
            }
        }, 6 * 1000);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!requestReceived) {
                    Toast.makeText(LoginActivity.this, R.string.request_wait_3, Toast.LENGTH_SHORT).show();
                }
            }
        }, 9 * 1000);
    }

    /**
     * Generic error dialog for local validation failures; its OK button dismisses it and clears
     * currentlyValidating.
     */
    private void dialog(int stringId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error));
        builder.setMessage(getString(stringId));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                currentlyValidating = false;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Its View argument is unused, which is what lets onCreate call it with null.
     */
    public void switchToLogin(View v) {
        this.isLoginMode = true;

        // Login mode swaps the frame background, the field hints and the button label, and hides
        // the why-create-account link, which switchToCreate shows again.
        findViewById(R.id.login__frame).setBackgroundResource(R.drawable.login__frame_login);
        TextView emailText = (TextView) findViewById(R.id.login__email);
        emailText.setHint(R.string.login__email_login);
        TextView passwordText = (TextView) findViewById(R.id.login__password);
        passwordText.setHint(R.string.login__password_login);
        Button button = (Button) findViewById(R.id.login__confirm_button);
        button.setText(getString(R.string.login__login));
        findViewById(R.id.login__why_create_account).setVisibility(View.GONE);
    }

    /**
     * Mirror of switchToLogin that returns the form to registration mode.
     */
    public void switchToCreate(View v) {
        this.isLoginMode = false;
        findViewById(R.id.login__frame).setBackgroundResource(R.drawable.login__frame_register);
        TextView emailText = (TextView) findViewById(R.id.login__email);
        emailText.setHint(R.string.login__email_register);
        TextView passwordText = (TextView) findViewById(R.id.login__password);
        passwordText.setHint(R.string.login__password_register);
        Button button = (Button) findViewById(R.id.login__confirm_button);
        button.setText(getString(R.string.login__register));
        findViewById(R.id.login__why_create_account).setVisibility(View.VISIBLE);
    }

    private void showWhyCreateAccount() {
        // Logs the analytics event before showing the explanation dialog.
        GFlurryAgent.logEvent("Show_Why_Create_Account");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.login__why_create_account));
        builder.setMessage(getString(R.string.login__why_account_detail));
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     * Delegate for login / account creation
     */
    @Override
    public void didReceiveResponse(final CreateAccountOrLoginRequest.CreateAccountStatus status) {
        // Set before the isActive check, so the pending reminder toasts stop even if the screen is
        // gone.
        requestReceived = true;
        // Responses that arrive after the activity stopped being active are ignored.
        if (isActive()) {
            // New account, existing email login and existing Facebook login all count as success.
            // Only a new account also calls UserStatsProxy.userIsNew before HomeActivity opens and
            // this screen finishes.
            if (CreateAccountOrLoginRequest.CreateAccountStatus.CREATE_ACCOUNT_OK.equals(status)
                    || CreateAccountOrLoginRequest.CreateAccountStatus.EXISTING_EMAIL_LOGIN_OK
                    .equals(status)
                    || CreateAccountOrLoginRequest.CreateAccountStatus.EXISTING_FACEBOOK_LOGIN_OK
                    .equals(status)) {
                SoundMgr.play(SoundMgr.GiftizSound.LEVEL_UP);
                if (CreateAccountOrLoginRequest.CreateAccountStatus.CREATE_ACCOUNT_OK.equals(status)) {
                    UserStatsProxy.userIsNew(this);
                }

                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                finish();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Statuses that are not matched below keep the generic retry message.
                        int stringId = R.string.error_retry;
                        if (CreateAccountOrLoginRequest.CreateAccountStatus.EXISTING_EMAIL_LOGIN_KO.equals(status)) {
                            stringId = R.string.login__login_ko;
                        } else if (CreateAccountOrLoginRequest.CreateAccountStatus.EXISTING_FACEBOOK_LOGIN_KO.equals(status)) {
                            stringId = R.string.login__facebook_ko;
                        } else if (CreateAccountOrLoginRequest.CreateAccountStatus.INVALID_EMAIL.equals(status)) {
                            stringId = R.string.login__invalid_email;
                        } else if (CreateAccountOrLoginRequest.CreateAccountStatus.INVALID_PASSWORD.equals(status)) {
                            stringId = R.string.login__too_short_password;
                        } else if (CreateAccountOrLoginRequest.CreateAccountStatus.UNEXISTING_EMAIL.equals(status)) {
                            stringId = R.string.login__unknown_email;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle(getString(R.string.error));
                        builder.setMessage(getString(stringId));
                        builder.setPositiveButton(R.string.ok, null);
                        AlertDialog alert = builder.create();
                        alert.show();
                        // Re-enabling after the dialog clears currentlyCreatingAccount and unlocks
                        // the form for another attempt.
                        setUIInEnabledState();
                    }
                });
            }
        }
    }

    @Override
    public void didReceiveForbiddenResponse() {
        // A forbidden answer and a request error share one handler and differ only in the message
        // shown.
        handleUnsuccessfulLoginRequest(R.string.forbidden);
    }

    @Override
    public void didFinishWithError() {
        handleUnsuccessfulLoginRequest(R.string.error_retry);
    }

    /**
     * Like the failure branch of didReceiveResponse: it marks the response as received, then, if
     * the activity is still active, shows the message and re-enables the form on the UI thread.
     */
    private void handleUnsuccessfulLoginRequest(final int errorMsgId) {
        requestReceived = true;
        if (isActive()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(getString(R.string.error));
                    builder.setMessage(getString(errorMsgId));
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                    setUIInEnabledState();
                }
            });
        }
    }

    /**
     * Raises currentlyCreatingAccount, disables every input and link, and shows the spinner;
     * setUIInEnabledState undoes each step.
     */
    private void setUIInDisabledState() {
        currentlyCreatingAccount = true;
        findViewById(R.id.login__login).setEnabled(false);
        findViewById(R.id.login__register).setEnabled(false);
        findViewById(R.id.login__confirm_button).setEnabled(false);
        findViewById(R.id.login__email).setEnabled(false);
        findViewById(R.id.login__password).setEnabled(false);
        findViewById(R.id.login__facebook_button).setEnabled(false);
        findViewById(R.id.login__why_create_account).setEnabled(false);
        findViewById(R.id.login__t_and_c).setEnabled(false);
        findViewById(R.id.login__spinner).setVisibility(View.VISIBLE);
    }

    private void setUIInEnabledState() {
        currentlyCreatingAccount = false;
        findViewById(R.id.login__login).setEnabled(true);
        findViewById(R.id.login__register).setEnabled(true);
        findViewById(R.id.login__confirm_button).setEnabled(true);
        findViewById(R.id.login__email).setEnabled(true);
        findViewById(R.id.login__password).setEnabled(true);
        findViewById(R.id.login__facebook_button).setEnabled(true);
        findViewById(R.id.login__why_create_account).setEnabled(true);
        findViewById(R.id.login__t_and_c).setEnabled(true);
        // INVISIBLE rather than GONE keeps the spinner's layout space, so the form does not shift.
        findViewById(R.id.login__spinner).setVisibility(View.INVISIBLE);
    }
}
