/*
 * Shows the user's own gCode, lets them share it through Twitter, Facebook or a generic send
 * chooser, and lets a user without a godfather enter someone else's six-character gCode. On
 * creation the three share buttons are hidden and revealed one after another through a chain of
 * delayed runnables. Facebook sharing runs through a Session whose state changes reach
 * onSessionStateChange via the UiLifecycleHelper, so every lifecycle callback is forwarded to that
 * helper. Entering a code schedules a GCodeCheckRequest whose answer comes back through
 * didReceiveResponse or didFinishWithError, and requestInOperation tracks that pending check so
 * the back key can warn about leaving early.
 */
package com.purplebrain.giftiz.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractActivity;
import com.purplebrain.giftiz.activity.animation.GCodeShareButtonStartAnimation;
import com.purplebrain.giftiz.activity.interfaces.UserToolbarActivity;
import com.purplebrain.giftiz.activity.listener.ReactiveButtonListener;
import com.purplebrain.giftiz.network.requests.FacebookLoginInfosRequest;
import com.purplebrain.giftiz.network.requests.GCodeCheckRequest;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.bean.User;
import com.purplebrain.giftiz.util.FontHelper;
import com.purplebrain.giftiz.util.GFlurryAgent;
import com.purplebrain.giftiz.util.user.UserInfosBarManager;

import java.util.List;

public class GCodeActivity extends GiftizAbstractActivity implements UserToolbarActivity, GCodeCheckRequest.GCodeCheckDelegate {

	/**
	 * Milliseconds waited before each share button appears, since it is passed to
	 * Handler.postDelayed.
	 */
	public static final int DECALAGE_DURATION = 600; 

	private UiLifecycleHelper uiHelper;
	/**
	 * True from scheduling a gCode check until its answer or error arrives; onBackPressed reads it
	 * to decide whether to ask before finishing.
	 */
	private boolean requestInOperation = false;
	/**
	 * Set once the user asks to share on Facebook, so a session that opens afterwards (for example
	 * after login) goes on to post instead of being ignored.
	 */
	private boolean shouldShareFacebook = false;
	
    /**
     * Registered with the UiLifecycleHelper so that every session state change is routed to
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = 
    new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * First link of the reveal chain: after the delay the Twitter button becomes visible and
     * facebookAnim is handed to its start animation as the next step.
     */
    private Runnable twitterAnim = new Runnable() {
		public void run() {
			final View twitterView = findViewById(R.id.gcode__share_twitter);
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					twitterView.setVisibility(View.VISIBLE);
					twitterView.startAnimation(new GCodeShareButtonStartAnimation(twitterView, facebookAnim));
				}
			}, DECALAGE_DURATION);
			
		}
	};
	
    /**
     * Second link: reveals the Facebook button after the delay and hands mailAnim to its
     * animation.
     */
    private Runnable facebookAnim = new Runnable() {
		public void run() {
			final View facebookView = findViewById(R.id.gcode__share_facebook);
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					facebookView.setVisibility(View.VISIBLE);
					facebookView.startAnimation(new GCodeShareButtonStartAnimation(facebookView, mailAnim));
				}
			}, DECALAGE_DURATION);
			
		}
	};
	
    /**
     * Last link: the mail button's animation gets no follow-up runnable, so the chain stops here.
     */
    private Runnable mailAnim = new Runnable() {
		public void run() {
			final View mailView = findViewById(R.id.gcode__share_mail);
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					mailView.setVisibility(View.VISIBLE);
					mailView.startAnimation(new GCodeShareButtonStartAnimation(mailView));

				}
			}, DECALAGE_DURATION);
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gcode);
		// Runs after setContentView because the chain looks up the share button views by id.
		startShareIconsAnimations();
        // The helper must exist before any other lifecycle method runs, as each of them forwards
        // to it.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
	}

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Both conditions are needed: a session that opens without a share request posts nothing.
        if(shouldShareFacebook && state.isOpened()) {
        	getAndSendFacebookInfos(session);
        	postOnFacebookFeed();
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets a login that went through another activity complete the
        // session, which then reports through the callback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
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

	@Override
	public void onResume() {
		super.onResume();
        uiHelper.onResume();
		// Rebuilt on every resume, so the gCode and godfather state shown come from the current
		// cached user.
		configureView();
		UserInfosBarManager.registerUserToolbarActivity(this);
		UserInfosBarManager.updateUserBar();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// With a check still pending, the user must confirm; Cancel has no listener and just
		// closes the dialog, while the force button finishes the screen.
		if(requestInOperation) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.gcode__request_wait));
			builder.setPositiveButton(R.string.cancel, null);
			builder.setNegativeButton(R.string.gcode__back_force, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			finish();
		}
	}
	
	private void configureView() {
		User user = UserProxy.getUserFromCache(this);

		// CODE
		TextView shareText = (TextView)findViewById(R.id.gcode__text_share);
		shareText.setTypeface(FontHelper.getGiftizFont(this));

		TextView shareYourText = (TextView)findViewById(R.id.gcode__text_share_your);
		shareYourText.setTypeface(FontHelper.getGiftizFont(this));

		TextView introduceText = (TextView)findViewById(R.id.gcode__text_introduce);
		introduceText.setTypeface(FontHelper.getGiftizFont(this));

		TextView code = (TextView)findViewById(R.id.gcode__code);
		code.setText(user.getgCode());
			
		// ENTER G CODE
		if(!user.hasGodfather()) {
			addEnterGCodeButton();
			findViewById(R.id.gcode__gcode_already_entered).setVisibility(View.GONE);
		} else {
			findViewById(R.id.gcode__enter_gcode).setVisibility(View.GONE);
		}

		// SHARE
		new ReactiveButtonListener(findViewById(R.id.gcode__share_twitter), new Runnable() {
			public void run() {
				shareTwitter();
				GFlurryAgent.logEvent("Share_Gcode_Twitter");
			}
		});
		new ReactiveButtonListener(findViewById(R.id.gcode__share_facebook), new Runnable() {
			public void run() {
				shareFacebook();
				GFlurryAgent.logEvent("Share_Gcode_Facebook");
			}
		});
		new ReactiveButtonListener(findViewById(R.id.gcode__share_mail), new Runnable() {
			public void run() {
				shareMail();
				GFlurryAgent.logEvent("Share_Gcode_Mail");
			}
		});
		
	}
	
	/**
	 * Looks for the Twitter posting activity among the apps that handle a plain-text send;
	 * example: if it is installed the intent is aimed at it directly, otherwise shareUnknown opens
	 * the generic chooser.
	 */
	private void shareTwitter() {
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.gcode__twitter, UserProxy.getUserFromCache(this).getgCode()));
		List<ResolveInfo> activityList = getPackageManager().queryIntentActivities(shareIntent, 0);
		boolean twitterFound = false;
		for (final ResolveInfo app : activityList) {
		    if ("com.twitter.android.PostActivity".equals(app.activityInfo.name)) {
		        twitterFound = true;
		        final ActivityInfo activity = app.activityInfo;
		        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
		        // Once setComponent names the target, the intent is explicit and launched in a new
		        // or reset task.
		        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        shareIntent.setComponent(name);
		        startActivity(shareIntent);
		        break;
		   }
		}
		if(!twitterFound) {
			shareUnknown();
		}
	}

	/**
	 * With an already open session the dialog shows at once; otherwise a new session is built and
	 * opened for read, and the post happens later in onSessionStateChange once the state is
	 * opened.
	 */
	private void shareFacebook() {
		shouldShareFacebook = true;
        Session session = Session.getActiveSession();        
        if(session != null && session.isOpened()) {
        	postOnFacebookFeed();
        } else {
        	session = new Session.Builder(this).build();
        	Session.setActiveSession(session);        	
        	Session.OpenRequest openRequest = new Session.OpenRequest(this);
        	if(openRequest != null) {
	        	openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
	        	openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
	        	session.openForRead(openRequest); 
        	}
        }
	}
	
	/**
	 * Builds the feed dialog from string resources that embed the user's gCode and shows it
	 * fullscreen using the active session.
	 */
	private void postOnFacebookFeed() {
        String name = getString(R.string.gcode__facebook_name, UserProxy.getUserFromCache(this).getgCode());
        String description = getString(R.string.gcode__facebook_description, UserProxy.getUserFromCache(this).getgCode());
        String link = getString(R.string.gcode__facebook_link);
        String pictureLink = getString(R.string.gcode__facebook_picture_link);
        
	    Bundle parameters = new Bundle();
	    parameters.putString("name", name);
	    parameters.putString("description", description);
	    parameters.putString("link", link);
	    parameters.putString("picture", pictureLink);

	    WebDialog dialog = new WebDialog.Builder(getActivity(), Session.getActiveSession(), "feed", parameters) .build();

	    Window dialog_window = dialog.getWindow();
	    dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    dialog.show();
	}
	
	/**
	 * Asks the Graph API for the logged-in user asynchronously and, only when there is no error
	 * and an id is present, schedules a FacebookLoginInfosRequest with that user.
	 */
	private void getAndSendFacebookInfos(Session session) {
        
        Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                FacebookRequestError error = response.getError();
                if(error == null && user.getId() != null) {
                    FacebookLoginInfosRequest request = new FacebookLoginInfosRequest();
            		request.setContext(GCodeActivity.this);
            		request.setFacebookUser(user);
            		request.schedule();                	
                }
            }

        });
        meRequest.executeAsync();
	}
	
	/**
	 * Mail sharing goes through the same generic chooser used as the Twitter fallback.
	 */
	private void shareMail() {
		shareUnknown();
	}
	
	/**
	 * Sends a subject plus text containing the gCode, and always lets the user pick the app
	 * through a chooser.
	 */
	private void shareUnknown() {
		final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
		sharingIntent.setType("text/plain");
		
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.gcode__mail_subject));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.gcode__mail, UserProxy.getUserFromCache(this).getgCode()));
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.gcode__share_using)));
	}
	
	/**
	 * All three buttons start invisible so that only the reveal chain started from twitterAnim
	 * makes them appear.
	 */
	private void startShareIconsAnimations() {
		findViewById(R.id.gcode__share_twitter).setVisibility(View.INVISIBLE);
		findViewById(R.id.gcode__share_facebook).setVisibility(View.INVISIBLE);
		findViewById(R.id.gcode__share_mail).setVisibility(View.INVISIBLE);
		twitterAnim.run();
	}
	
	private void addEnterGCodeButton() {
		Button enterGCode = (Button)findViewById(R.id.gcode__enter_gcode);
		
		// The dialog and the input field are kept in fields of this runnable so validateOkClick
		// can read the text and dismiss the dialog.
		new ReactiveButtonListener(enterGCode, new Runnable() {
			private AlertDialog alert;
			private EditText input;
			public void run() {
		        input = new EditText(GCodeActivity.this);
		        // Input is forced to upper case and cut at 6 characters, so validation only needs
		        // to reject shorter codes.
		        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(6)});
		        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		        input.setOnKeyListener(new View.OnKeyListener() {
		            public boolean onKey(View v, int keyCode, KeyEvent event) {
		                // If the event is a key-down event on the "enter" button
		                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
		                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		                	validateOkClick();
		                    return true;
		                }
		                
		                return false;
		            }
		        });

		        AlertDialog.Builder builder = new AlertDialog.Builder(GCodeActivity.this);
		        builder.setTitle(getString(R.string.gcode__enter_gcode_short));
		        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	validateOkClick();
		            }
		        });
		        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        });

		        alert = builder.create();
		        alert.setView(input);
		        alert.show();				
			}
			
			private void validateOkClick() {
				String gCode = input.getText().toString();
             	// Example: "AB12" has length 4 and gets the invalid-code error while the dialog
             	// stays open; "AB12CD" is sent.
             	if(gCode.length() != 6) {
             		showErrorDialog(getString(R.string.gcode__invalid_code));
             	} else {
             		GCodeCheckRequest req = new GCodeCheckRequest();
             		req.setContext(GCodeActivity.this);
             		req.setgCode(gCode);
             		req.setAnswerDelegate(GCodeActivity.this);
             		req.schedule();
             		// While the check runs, the entry button is hidden and the spinner shown, so
             		// no second code can be submitted.
             		findViewById(R.id.gcode__enter_gcode).setVisibility(View.GONE);
             		findViewById(R.id.gcode__spinner).setVisibility(View.VISIBLE);
             		requestInOperation = true;
             		alert.dismiss();
             	}				
			}
		});
	}

	@Override
	public void didReceiveResponse(final GCodeCheckRequest.GCodeCheckResult result) {
		requestInOperation = false;
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.gcode__spinner).setVisibility(View.GONE);
				if(GCodeCheckRequest.GCodeCheckResult.OK.equals(result)) {
					findViewById(R.id.gcode__gcode_already_entered).setVisibility(View.VISIBLE);
					UserInfosBarManager.updateUserBar();
	     			// The congratulation call runs on a separate thread, apart from the UI thread.
	     			new Thread(new Runnable() {
	     				public void run() {
	     					UserInfosBarManager.congratsForGCode();
	     				}
	     			}).start();					
				} else {
					// OK was handled above, so every case here is a failure; all of them show the
					// entry button again except KO_DEVICE_ALREADY_BEEN_GODSON, which shows the
					// "already entered" view instead.
					switch(result) {
					case KO_INVALID_GCODE:
						showErrorDialog(getString(R.string.gcode__invalid_code));
						findViewById(R.id.gcode__enter_gcode).setVisibility(View.VISIBLE);		
						break;
					case KO_SAME_USER:
						showErrorDialog(getString(R.string.gcode__invalid_code_same_user));
						findViewById(R.id.gcode__enter_gcode).setVisibility(View.VISIBLE);		
						break;
					case KO_DEVICE_ALREADY_BEEN_GODSON:
						showErrorDialog(getString(R.string.gcode__already_godson));
						findViewById(R.id.gcode__gcode_already_entered).setVisibility(View.VISIBLE);		
						break;
					case KO_CIRCULAR:
						showErrorDialog(getString(R.string.gcode__circular));
						findViewById(R.id.gcode__enter_gcode).setVisibility(View.VISIBLE);		
						break;
					case KO_TOO_MUCH_GODSON:
						showErrorDialog(getString(R.string.gcode__too_much_godson));
						findViewById(R.id.gcode__enter_gcode).setVisibility(View.VISIBLE);		
						break;	
					default:
						showErrorDialog(getString(R.string.try_again));
						findViewById(R.id.gcode__enter_gcode).setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		});
	}
	
	private void showErrorDialog(String text) {
		// The user may have forced back while the code was checked: a closed screen shows nothing.
		if (isFinishing()) {
			return;
		}
	    AlertDialog.Builder builder = new AlertDialog.Builder(GCodeActivity.this);
	    builder.setTitle(getString(R.string.error));
	    builder.setMessage(text);
	    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
	    });

	    AlertDialog alert = builder.create();
	    alert.show();		
	}

	@Override
	public void didFinishWithError() {
		requestInOperation = false;
		runOnUiThread(new Runnable() {
			public void run() {
				showErrorDialog(getString(R.string.try_again));
				findViewById(R.id.gcode__spinner).setVisibility(View.GONE);
				findViewById(R.id.gcode__enter_gcode).setVisibility(View.VISIBLE);						
			}
		});
	}
}
