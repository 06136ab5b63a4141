/*
 * Drives the user bar (name, balance, level, XP gauge and greeting overlays) of whichever screen
 * last registered itself, posting every view change onto that activity's UI thread. The increment
 * and congrats entry points block their calling thread, sleeping in loops until a static flag is
 * cleared by a tap on the matching overlay. Calling them on the UI thread would stall the very
 * click that releases them. The flags are shared between those waiting threads, the click handlers
 * and updateUserBar, which redraws any greeting still pending.
 */
package com.purplebrain.giftiz.util.user;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.interfaces.UserToolbarActivity;
import com.purplebrain.giftiz.proxy.ParametersProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.bean.User;
import com.purplebrain.giftiz.sound.SoundMgr;
import com.purplebrain.giftiz.util.FontHelper;
import com.purplebrain.giftiz.util.PixelHelper;

public class UserInfosBarManager {

	/**
	 * Single shared target for all bar updates; replaced on each registration and filtered by
	 * getActivity rather than cleared.
	 */
	private static UserToolbarActivity lastUserToolbarActivityDisplayed = null;
	/**
	 * Volatile because it is set by the level-greeting click on the UI thread and polled by the
	 * thread running incrementAndAnimateXP.
	 */
	private static volatile boolean shouldStopIncrementXp;

	public static void registerUserToolbarActivity(UserToolbarActivity uta) {
		lastUserToolbarActivityDisplayed = uta;
	}

	/**
	 * Returns null when nothing is registered, the registered screen has no activity, or it
	 * reports itself inactive. Most callers then skip their work silently.
	 */
	public static Activity getActivity() {
		if (lastUserToolbarActivityDisplayed != null) {
			Activity activity = lastUserToolbarActivityDisplayed.getActivity();
			if (activity != null && lastUserToolbarActivityDisplayed.isActive()) {
				return activity;
			}
		}
		return null;
	}

	/**
	 * Posts to the UI thread so it can be called from any thread; stopSpinner mirrors it with
	 * INVISIBLE, keeping the layout space.
	 */
	public static void startSpinner() {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.findViewById(R.id.user_bar__spinner).setVisibility(View.VISIBLE);
				}
			});
		}
	}

	public static void stopSpinner() {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.findViewById(R.id.user_bar__spinner).setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * The user is read from cache on the calling thread, then all view updates run on the UI
	 * thread with that snapshot.
	 */
	public static void updateUserBar() {
		final Activity activity = getActivity();
		if (activity != null) {
			final User user = UserProxy.getUserFromCache(activity);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// spinner
					if (UserProxy.isUpdating()) {
						activity.findViewById(R.id.user_bar__spinner).setVisibility(View.VISIBLE);
					} else {
						activity.findViewById(R.id.user_bar__spinner).setVisibility(View.INVISIBLE);
					}

					// Username
					TextView username = ((TextView) activity.findViewById(R.id.user_bar__username));
					username.setText(user.getUserDisplayName());
					username.setTypeface(FontHelper.getUserBarFont(activity));
					username.setTextColor(activity.getResources().getColor(R.color.black));
					username.setTextSize(18.0f);

					// Balance
					TextView giftiz = ((TextView) activity.findViewById(R.id.user_bar__giftiz));
					giftiz.setText(String.valueOf(user.getGiftiz()));
					giftiz.setGravity(Gravity.LEFT);
					giftiz.setTypeface(FontHelper.getUserBarFont(activity));
					giftiz.setTextColor(activity.getResources().getColor(R.color.black));
					giftiz.setTextSize(18.0f);

					// XP
					updateUserBarXP(activity, user);

					// Specific congrats
					if (currentlyCongratsForLevel) {
						// Greetings whose flags are still set are shown again, so a redrawn bar
						// keeps any greeting the user has not yet dismissed. The level greeting
						// uses the level of the cached XP.
						showGreetingsLevel(activity, ParametersProxy.getLevelValueForXp(activity, user.getXp()));
					}
					if (currentlyCongratsForMission) {
						showGreetingsMission(activity, currentCongratsIsForSecondaryMission);
					}
					if (currentlyCongratsForInApp) {
						showGreetingsInApp(activity);
					}
				}
			});
		}
	}

	private static void updateUserBarXP(Activity a, User user) {
		// Level
		TextView lvl = ((TextView) a.findViewById(R.id.user_bar__lvl));
		lvl.setText(a.getString(R.string.lvl) + " " + ParametersProxy.getLevelValueForXp(a, user.getXp()) + " : ");
		lvl.setTypeface(FontHelper.getUserBarFont(a));
		lvl.setTextColor(a.getResources().getColor(R.color.black));
		lvl.setTextSize(18.0f);

		// XP
		long nextLevelXp = ParametersProxy.getNextLevelXpForUserXp(a, user.getXp());
		long currentLevelXp = ParametersProxy.getCurrentLevelStartXpForUserXp(a, user.getXp());
		// Percentage of progress inside the current level, using integer division. Example: level
		// starts at 100, next at 200, user has 150 XP, so 100 * 50 / 100 = 50. Capped at 100 so
		// the gauge never overflows once XP reaches the next threshold.
		int xpPercent = Math.min(100, (int) (100 * (user.getXp() - currentLevelXp) / (nextLevelXp - currentLevelXp)));

		View xpEarned = a.findViewById(R.id.user_bar__xp_earned);
		// Each percent is 2 dip, so the earned and remaining segments always add up to 200 dip. At
		// 50% each is 100 dip.
		xpEarned.setLayoutParams(new LinearLayout.LayoutParams(PixelHelper.getPixelsFromDip(a, xpPercent * 2),
				LinearLayout.LayoutParams.MATCH_PARENT));

		View xpLeft = a.findViewById(R.id.user_bar__xp_left);
		xpLeft.setLayoutParams(new LinearLayout.LayoutParams(PixelHelper.getPixelsFromDip(a, (100 - xpPercent) * 2),
				LinearLayout.LayoutParams.MATCH_PARENT));

		TextView xpText = ((TextView) a.findViewById(R.id.user_bar__xp));
		xpText.setText(user.getXp() + " / " + nextLevelXp + " XP");
	}

	/**
	 * Heartbeat on the balance: text turns white, scales from 0.9 to 1.3 around the left edge at
	 * mid height, then black again when the animation ends.
	 */
	public static void animateGiftiz(final Activity a) {
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final TextView giftiz = (TextView) a.findViewById(R.id.user_bar__giftiz);
				giftiz.setTextColor(a.getResources().getColor(R.color.white));
				ScaleAnimation heartBeatAnim = new ScaleAnimation(0.9f, 1.3f, 0.9f, 1.3f, 0, giftiz.getMeasuredHeight() / 2);
				heartBeatAnim.setInterpolator(new AccelerateDecelerateInterpolator());
				// One repeat in REVERSE mode makes it grow then shrink back, for 2400 ms in total.
				heartBeatAnim.setRepeatCount(1);
				heartBeatAnim.setRepeatMode(Animation.REVERSE);
				heartBeatAnim.setDuration(1200);
				heartBeatAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						giftiz.setTextColor(a.getResources().getColor(R.color.black));
					}
				});

				giftiz.startAnimation(heartBeatAnim);
			}

		});
	}

	/**
	 * Adds XP to the given user step by step on the calling thread, refreshing the gauge and
	 * playing a sound per step. While 20 or more remain it adds 5 and sleeps 30 ms, otherwise it
	 * adds 1 and sleeps 50 ms. Example: 27 to add gives 27→22→17 in steps of 5, then 17 single
	 * steps.
	 */
	public static void incrementAndAnimateXP(final User user, long xpToAdd) {
		final Activity activity = getActivity();
		if (activity != null) {
			long lastLevel = ParametersProxy.getLevelValueForXp(activity, user.getXp());

			// High speed increment
			shouldStopIncrementXp = false;
			// While the level greeting is up, shouldStopIncrementXp is true, so the loop keeps
			// turning without changing XP until the greeting is tapped.
			while (xpToAdd > 0) {
				if (!shouldStopIncrementXp) {
					try {
						if (xpToAdd >= 20) {
							user.setXp(user.getXp() + 5);
							xpToAdd -= 5;
						} else {
							user.setXp(user.getXp() + 1);
							xpToAdd -= 1;
						}

						// The posted refresh reads the same user object this thread keeps
						// mutating, so it shows whatever XP it finds when it runs.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								updateUserBarXP(activity, user);
							}
						});
						SoundMgr.play(SoundMgr.GiftizSound.XP_UP);

						// Level up!
						long currentLevel = ParametersProxy.getLevelValueForXp(activity, user.getXp());
						// On reaching a higher level, increments pause until the user taps the
						// greeting, whose click handler resets the stop flag.
						if (currentLevel > lastLevel) {
							lastLevel = currentLevel;
							shouldStopIncrementXp = true;
							newLevelGreetings(activity, currentLevel);
							SoundMgr.play(SoundMgr.GiftizSound.LEVEL_UP);
						}
						if (xpToAdd >= 20) {
							Thread.sleep(30);
						} else {
							Thread.sleep(50);
						}
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Set when a level greeting opens and cleared by its click; updateUserBar reads it to
	 * redisplay the greeting.
	 */
	private static boolean currentlyCongratsForLevel = false;

	/**
	 * Shows the level greeting, then pops it from nothing to 1.5x over 600 ms and back to 1x over
	 * 300 ms, both around its center.
	 */
	private static void newLevelGreetings(final Activity a, final long newLevel) {
		currentlyCongratsForLevel = true;
		a.runOnUiThread(new Runnable() {
			public void run() {
				showGreetingsLevel(a, newLevel);

				// Animation
				final View greetingsLevel = a.findViewById(R.id.user_bar__greetings_new_level);

				ScaleAnimation sa = new ScaleAnimation(0f, 1.5f, 0f, 1.5f, greetingsLevel.getWidth() / 2,
						greetingsLevel.getHeight() / 2);
				sa.setDuration(600);
				sa.setInterpolator(new AccelerateInterpolator());
				sa.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						ScaleAnimation sa = new ScaleAnimation(1.5f, 1f, 1.5f, 1f, greetingsLevel.getWidth() / 2,
								greetingsLevel.getHeight() / 2);
						sa.setDuration(300);
						sa.setInterpolator(new AccelerateInterpolator());
						greetingsLevel.startAnimation(sa);
					}
				});
				greetingsLevel.startAnimation(sa);
			}
		});
	}

	/**
	 * Tapping the overlay hides it, drops its listener, clears the level flag and lets a paused
	 * incrementAndAnimateXP resume.
	 */
	static void showGreetingsLevel(final Activity a, long newLevel) {
		final View greetingsLevel = a.findViewById(R.id.user_bar__greetings_new_level);
		greetingsLevel.setVisibility(View.VISIBLE);
		greetingsLevel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				greetingsLevel.setVisibility(View.INVISIBLE);
				greetingsLevel.setOnClickListener(null);
				shouldStopIncrementXp = false;
				currentlyCongratsForLevel = false;
			}
		});
		TextView greetingsTextView = (TextView) a.findViewById(R.id.user_bar__greetings_new_level_value);
		greetingsTextView.setText(" " + newLevel);
	}

	/**
	 * The mission type is stored before showing, so a redraw by updateUserBar picks the same text.
	 */
	public static void congratsForPrimaryMission() {
		currentCongratsIsForSecondaryMission = false;
		congratsForMission(false);
	}

	public static void congratsForSecondaryMission() {
		currentCongratsIsForSecondaryMission = true;
		congratsForMission(true);
	}

	private static volatile boolean currentlyCongratsForMission = false;
	private static boolean currentCongratsIsForSecondaryMission = false;

	/**
	 * The flag is set before the activity check, so with no active screen the method returns at
	 * once and the greeting stays pending for the next updateUserBar. Otherwise it plays the
	 * sound, shows the greeting and polls every 30 ms until the tap clears the flag.
	 */
	private static void congratsForMission(final boolean isSecondaryMission) {
		currentlyCongratsForMission = true;
		final Activity activity = getActivity();

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SoundMgr.play(SoundMgr.GiftizSound.MISSION_COMPLETE);
					showGreetingsMission(activity, isSecondaryMission);
				}
			});

			// Wait for end of mission-greetings
			while (currentlyCongratsForMission) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Text depends on mission type. GONE on tap, unlike the level greeting, so the overlay gives
	 * up its layout space.
	 */
	private static void showGreetingsMission(Activity a, final boolean isSecondaryMission) {
		final TextView greetings = (TextView) a.findViewById(R.id.user_bar__greetings_mission);
		if (isSecondaryMission) {
			greetings.setText(a.getString(R.string.user_bar__secondary_mission));
		} else {
			greetings.setText(a.getString(R.string.user_bar__primary_mission));
		}

		// Tell user he can click on it to close
		greetings.setVisibility(View.VISIBLE);
		greetings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				greetings.setVisibility(View.GONE);
				greetings.setOnClickListener(null);
				currentlyCongratsForMission = false;
			}
		});
	}

	/**
	 * Volatile because the waiting thread in congratsForInApp polls it while the UI click handler
	 * clears it.
	 */
	private static volatile boolean currentlyCongratsForInApp = false;

	/**
	 * Same blocking pattern as congratsForMission, followed by the balance heartbeat only after
	 * the user dismisses the greeting.
	 */
	public static void congratsForInApp() {
		currentlyCongratsForInApp = true;
		final Activity activity = getActivity();

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SoundMgr.play(SoundMgr.GiftizSound.IN_APP_RECORDED);
					showGreetingsInApp(activity);
				}
			});

			// Wait for end of inapp-greetings
			while (currentlyCongratsForInApp) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
				}
			}
			animateGiftiz(activity);
		}
	}

	private static void showGreetingsInApp(Activity a) {
		final View greetings = a.findViewById(R.id.user_bar__greetings_inapp);

		// Tell user he can click on it to close
		greetings.setVisibility(View.VISIBLE);
		greetings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				greetings.setVisibility(View.GONE);
				greetings.setOnClickListener(null);
				currentlyCongratsForInApp = false;
			}
		});
	}

	/**
	 * Package-private, unlike the other flags, and not read by updateUserBar, so this greeting is
	 * not redrawn on refresh.
	 */
	static volatile boolean currentlyCongratsForGCode = false;

	/**
	 * Blocks until the code greeting is tapped, then animates the balance.
	 */
	public static void congratsForGCode() {
		currentlyCongratsForGCode = true;
		final Activity activity = getActivity();

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SoundMgr.play(SoundMgr.GiftizSound.GCODE_CHECKED);
					showGreetingsGCode(activity);
				}
			});

			// Wait for end of gcode-greetings
			while (currentlyCongratsForGCode) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
				}
			}

			animateGiftiz(activity);
		}
	}

	private static void showGreetingsGCode(Activity a) {
		final View greetings = a.findViewById(R.id.user_bar__greetings_gcode);

		// Tell user he can click on it to close
		greetings.setVisibility(View.VISIBLE);
		greetings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				greetings.setVisibility(View.GONE);
				greetings.setOnClickListener(null);
				currentlyCongratsForGCode = false;
				
				// The Handler is created inside the click handler, so it binds to the UI thread's
				// looper and the second play runs there 300 ms later.
				SoundMgr.play(SoundMgr.GiftizSound.GIFTIZ_BACK);
				
				// Play the sound a second time, 300 ms later
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						SoundMgr.play(SoundMgr.GiftizSound.GIFTIZ_BACK);						
					}
				}, 300);
				
			}
		});
	}
}
