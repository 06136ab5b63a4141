/*
 * Reacts to the outcome of a wheel spin: after init supplies the activity and setResult stores the
 * outcome, doActionsForResult plays the matching sound and routes XP, GIFTIZ and JACKPOT results
 * to handlers that update the cached User and show an overlay page, while a LOSE result only plays
 * its sound. Each overlay is dismissed by a tap, and most listeners clear themselves so a second
 * tap does nothing. A jackpot first shows the basic greetings page, then a Handler-timed
 * gift-opening animation. It ends on a free-wheel page, a free-giftiz page or an explanations page
 * for a real gift, and those pages finish the activity after a short delay.
 */
package com.purplebrain.giftiz.activity.wheel;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.database.model.Gift;
import com.purplebrain.giftiz.network.requests.WheelSpinRequest.WheelSpinResult;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.UserStatsProxy;
import com.purplebrain.giftiz.proxy.bean.User;
import com.purplebrain.giftiz.sound.SoundMgr;
import com.purplebrain.giftiz.sound.SoundMgr.GiftizSound;
import com.purplebrain.giftiz.util.LocaleHelper;
import com.purplebrain.giftiz.util.user.UserInfosBarManager;
import com.purplebrain.giftiz.util.user.XPProgressEmphaseAsync;

public class WheelResultActionsHelper
{

	/**
	 * Told through freeGiftWon when a free wheel or free giftiz page is dismissed.
	 */
	private WheelController		wheelController;
	private Activity			activity;

	/**
	 * Read by doActionsForResult, playSound and handleXP, so setResult must be called before
	 * doActionsForResult.
	 */
	private WheelSpinResult	result;

	public WheelResultActionsHelper(WheelController pWheelController)
	{
		wheelController = pWheelController;
	}

	public void init(Activity pActivity)
	{
		activity = pActivity;
	}

	/**
	 * The sound plays before the result-specific handler runs. jackpot is only read for a JACKPOT
	 * result.
	 */
	public void doActionsForResult(Gift jackpot)
	{
		playSound();

		if (WheelSpinResult.XP10.equals(result) || WheelSpinResult.XP20.equals(result) || WheelSpinResult.XP100.equals(result))
		{
			handleXP();
		}
		else if (WheelSpinResult.GIFTIZ.equals(result))
		{
			handleGiftiz();
		}
		else if (WheelSpinResult.JACKPOT.equals(result))
		{
			handleJackpot(jackpot);
		}
	}

	private void handleXP()
	{
		// Stays 0 only for a result outside the three XP values, which doActionsForResult never
		// passes here.
		int xpWon = 0;
		switch (result)
		{
			case XP10:
				xpWon = 10;
				break;
			case XP20:
				xpWon = 20;
				break;
			case XP100:
				xpWon = 100;
				break;
		}

		// Final copy so the anonymous listener below can capture the amount.
		final int xpTarget = xpWon;

		final View greetingsPage = activity.findViewById(R.id.spin_wheel__greetings_basic);
		// A tap hides the page and starts the XP progress emphasis with xpTarget (XP20 passes 20).
		// The listener then removes itself so the emphasis runs once per win.
		greetingsPage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				greetingsPage.setVisibility(View.INVISIBLE);
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						new XPProgressEmphaseAsync().execute(activity, xpTarget);
					}
				});
				greetingsPage.setOnClickListener(null);
			}
		});

		// Uses the same three cases as xpWon, so each XP value gets its own picture.
		Drawable giftDrawable = null;
		switch (result)
		{
			case XP10:
				giftDrawable = activity.getResources().getDrawable(R.drawable.spin_wheel__10xp);
				break;
			case XP20:
				giftDrawable = activity.getResources().getDrawable(R.drawable.spin_wheel__20xp);
				break;
			case XP100:
				giftDrawable = activity.getResources().getDrawable(R.drawable.spin_wheel__100xp);
				break;
		}

		showGreetings(giftDrawable);
	}

	private void handleGiftiz()
	{
		// Adds one to the giftiz count held by the cached User object before the congrats page is
		// shown.
		User user = UserProxy.getUserFromCache(activity);
		user.setGiftiz(user.getGiftiz() + 1);

		final View congratsGiftiz = activity.findViewById(R.id.spin_wheel__congrats_giftiz);
		// A tap hides the page, plays the return sound, refreshes and animates the user bar, then
		// removes the listener.
		congratsGiftiz.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				congratsGiftiz.setVisibility(View.INVISIBLE);
				SoundMgr.play(GiftizSound.GIFTIZ_BACK);
				UserInfosBarManager.updateUserBar();
				UserInfosBarManager.animateGiftiz(activity);
				congratsGiftiz.setOnClickListener(null);
			}
		});

		// A plain GIFTIZ result always shows the number 1.
		showGreetingsGiftiz(1);
	}

	/**
	 * Reached only from the jackpot animation for free gifts with id 2 (4 giftiz) or id 4 (7
	 * giftiz). It hides the basic greetings page left by handleJackpot before the congrats page
	 * replaces it.
	 */
	private void handleFreeGiftiz(final int nbGiftizWon)
	{
		activity.findViewById(R.id.spin_wheel__greetings_basic).setVisibility(View.INVISIBLE);

		User user = UserProxy.getUserFromCache(activity);
		user.setGiftiz(user.getGiftiz() + nbGiftizWon);

		final View congratsGiftiz = activity.findViewById(R.id.spin_wheel__congrats_giftiz);
		congratsGiftiz.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				congratsGiftiz.setVisibility(View.INVISIBLE);
				SoundMgr.play(GiftizSound.GIFTIZ_BACK);
				UserInfosBarManager.updateUserBar();
				UserInfosBarManager.animateGiftiz(activity);
				
				// The controller is notified first; the activity finishes 2400 ms later on a
				// Handler created inside onClick, which runs on the UI thread.
				wheelController.freeGiftWon();
				
				final Handler finishHandler = new Handler();
				Runnable finishRunnable = new Runnable()
				{
					public void run()
					{
						activity.finish();
					}
				};
				finishHandler.postDelayed(finishRunnable, 2400);
				
				congratsGiftiz.setOnClickListener(null);
			}
		});

		showGreetingsGiftiz(nbGiftizWon);
	}

	/**
	 * The won gift id is added to the cached user and persisted before any animation starts.
	 */
	private void handleJackpot(final Gift jackpot)
	{
		// add won gift to user's won gifts
		User user = UserProxy.getUserFromCache(activity);
		user.getWonGiftIds().add(jackpot.id);
		
		// update cache with new won gift
		UserProxy.persistUserInfosInPreferences(activity, user);

		// A free-once wheel gift switches the current wheel type to the one mapped from its id. A
		// free-once gift that is not a wheel changes no state here. Any other gift counts as a
		// real win in the user stats.
		if (jackpot.isFreeGiftWonOnce())
		{
			if (jackpot.isWheel())
			{
				// mise en place du nouveau type de roue
				UserProxy.setCurrentWheelType(activity, WheelType.getWheelForGiftId(jackpot.id));
			}
		}
		else
		{
			// update user stats
			UserStatsProxy.userDidWinRealGift(activity);
		}

		// Show Gift animation
		final ImageView greetingsImage = (ImageView) activity.findViewById(R.id.spin_wheel__greetings_basic_image);
		// The greetings page opens on the first gift frame; greetingsImage is the same view
		// showGreetings fills, so the animation swaps frames in place.
		Drawable giftDrawable = activity.getResources().getDrawable(R.drawable.spin_wheel__gift1);
		showGreetings(giftDrawable);
		// Queued after showGreetings' own runnable, so the page is visible before the animation
		// timers start.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showGiftAnimation(jackpot, greetingsImage);
			}
		});
	}

	/**
	 * Can be called from any thread because all view work is posted to the UI thread. The text
	 * grows from 10% to full size over 600 ms with an accelerating curve, then the image is set
	 * and the page is made visible.
	 */
	private void showGreetings(final Drawable giftDrawable)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				View greetingsText = activity.findViewById(R.id.spin_wheel__greetings_basic_text);
				ScaleAnimation sa = new ScaleAnimation(0.1f, 1f, 0.1f, 1f);
				sa.setDuration(600);
				sa.setInterpolator(new AccelerateInterpolator());
				greetingsText.startAnimation(sa);

				ImageView greetingsImage = (ImageView) activity.findViewById(R.id.spin_wheel__greetings_basic_image);
				greetingsImage.setImageDrawable(giftDrawable);

				activity.findViewById(R.id.spin_wheel__greetings_basic).setVisibility(View.VISIBLE);

				RelativeLayout rl = (RelativeLayout) activity.findViewById(R.id.spin_wheel__root);
				rl.requestTransparentRegion(rl);
			}
		});
	}

	/**
	 * Same steps as showGreetings, but on the giftiz congrats page, with number written in its
	 * counter text.
	 */
	private void showGreetingsGiftiz(final int number)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				View greetingsText = activity.findViewById(R.id.spin_wheel__congrats_giftiz_text);
				ScaleAnimation sa = new ScaleAnimation(0.1f, 1f, 0.1f, 1f);
				sa.setDuration(600);
				sa.setInterpolator(new AccelerateInterpolator());
				greetingsText.startAnimation(sa);

				ImageView greetingsImage = (ImageView) activity.findViewById(R.id.spin_wheel__congrats_giftiz_image);
				greetingsImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.spin_wheel__giftiz));
				
				TextView giftizNumber = (TextView) activity.findViewById(R.id.spin_wheel__congrats_giftiz_number);
				giftizNumber.setText(String.valueOf(number));

				activity.findViewById(R.id.spin_wheel__congrats_giftiz).setVisibility(View.VISIBLE);

				RelativeLayout rl = (RelativeLayout) activity.findViewById(R.id.spin_wheel__root);
				rl.requestTransparentRegion(rl);
			}
		});
	}

	/**
	 * Runs on the UI thread, so the Handler posts to the main looper. Timeline: 3000 ms wait,
	 * gift2 frame, 750 ms, gift3 frame with the opening sound, 750 ms, gift4 frame, 750 ms, then
	 * the outcome, 5250 ms in all. The runnables are declared in reverse so each can reference the
	 * next.
	 */
	private void showGiftAnimation(final Gift jackpot, final ImageView greetingsImage)
	{
		final Handler handler = new Handler();

		final Runnable showGiftAnimRunnable4 = new Runnable()
		{
			@Override
			public void run()
			{
				// A free-once wheel goes to handleFreeGiftWheel, ids 2 and 4 go to
				// handleFreeGiftiz, and a non-free gift goes to handleRealGift. For any other
				// free-once id no branch runs and the basic greetings page stays shown.
				if (jackpot.isFreeGiftWonOnce())
				{
					if (jackpot.isWheel())
					{
						handleFreeGiftWheel(jackpot);
					}
					else if (jackpot.id == 2)
					{
						handleFreeGiftiz(4);
					}
					else if (jackpot.id == 4)
					{
						handleFreeGiftiz(7);
					}
				}
				else
				{
					handleRealGift(jackpot);
				}
			}
		};

		final Runnable showGiftAnimRunnable3 = new Runnable()
		{
			@Override
			public void run()
			{
				greetingsImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.spin_wheel__gift4));
				handler.postDelayed(showGiftAnimRunnable4, 750);
			}
		};

		final Runnable showGiftAnimRunnable2 = new Runnable()
		{
			@Override
			public void run()
			{
				greetingsImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.spin_wheel__gift3));
				SoundMgr.play(GiftizSound.JACKPOT_OPEN);
				handler.postDelayed(showGiftAnimRunnable3, 750);
			}
		};

		Runnable showGiftAnimRunnable1 = new Runnable()
		{
			@Override
			public void run()
			{
				greetingsImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.spin_wheel__gift2));
				handler.postDelayed(showGiftAnimRunnable2, 750);
			}
		};

		handler.postDelayed(showGiftAnimRunnable1, 3000); // waits for displaying Jackpot text
	}

	/**
	 * Hides the basic page and fills the free-gift page with the picture and congrats text of the
	 * WheelType mapped from the gift id. A tap hides it, clears the listener, notifies the
	 * controller and finishes the activity 500 ms later.
	 */
	private void handleFreeGiftWheel(final Gift gift)
	{
		activity.findViewById(R.id.spin_wheel__greetings_basic).setVisibility(View.INVISIBLE);

		WheelType wheelType = WheelType.getWheelForGiftId(gift.id);
		
		int giftDrawableId = wheelType.getDrawableId();
		int giftTextId = wheelType.getCongratsStringId();

		TextView describe = (TextView) activity.findViewById(R.id.spin_wheel__greetings_free_gift_text_describe);
		describe.setText(activity.getResources().getString(giftTextId));

		ImageView greetingsImage = (ImageView) activity.findViewById(R.id.spin_wheel__greetings_free_gift_image);
		greetingsImage.setImageDrawable(activity.getResources().getDrawable(giftDrawableId));

		final View freeGiftGreetingsPage = activity.findViewById(R.id.spin_wheel__greetings_free_gift);
		freeGiftGreetingsPage.setVisibility(View.VISIBLE);
		freeGiftGreetingsPage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				freeGiftGreetingsPage.setVisibility(View.INVISIBLE);
				SoundMgr.play(GiftizSound.BOUTON_BASIC);
				freeGiftGreetingsPage.setOnClickListener(null);
				
				wheelController.freeGiftWon();

				final Handler finishHandler = new Handler();
				Runnable finishRunnable = new Runnable()
				{
					public void run()
					{
						activity.finish();
					}
				};
				finishHandler.postDelayed(finishRunnable, 500);
			}
		});
	}
	
	/**
	 * Shows the explanations page with the gift name and the cached user's email. A tap hides it
	 * and finishes the activity 500 ms later.
	 */
	private void handleRealGift(final Gift jackpot)
	{
		activity.findViewById(R.id.spin_wheel__greetings_basic).setVisibility(View.INVISIBLE);

		TextView giftTextView = (TextView) activity.findViewById(R.id.spin_wheel__explications_gift);
		// The name and the country-specific value are joined by one space.
		if (jackpot.alwaysNeedsPrice)
		{
			giftTextView.setText(LocaleHelper.getGiftNameLang(activity, jackpot) + " " + LocaleHelper.getGiftValueCountry(activity, jackpot));
		}
		else
		{
			giftTextView.setText(LocaleHelper.getGiftNameLang(activity, jackpot));
		}

		TextView emailTextView = (TextView) activity.findViewById(R.id.spin_wheel__explications_email);
		emailTextView.setText(UserProxy.getUserFromCache(activity).getEmail());

		final View explicationsPage = activity.findViewById(R.id.spin_wheel__explications);
		explicationsPage.setVisibility(View.VISIBLE);
		explicationsPage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				explicationsPage.setVisibility(View.INVISIBLE);
				SoundMgr.play(GiftizSound.BOUTON_BASIC);
				
				final Handler finishHandler = new Handler();
				Runnable finishRunnable = new Runnable()
				{
					public void run()
					{
						activity.finish();
					}
				};
				finishHandler.postDelayed(finishRunnable, 500);
			}
		});
	}

	/**
	 * The three XP values and GIFTIZ share the basic gain sound. A value outside these cases plays
	 * nothing.
	 */
	private void playSound()
	{
		switch (result)
		{
			case LOSE:
				SoundMgr.play(GiftizSound.GAIN_LOSE);
				break;
			case XP10:
			case XP20:
			case XP100:
			case GIFTIZ:
				SoundMgr.play(GiftizSound.GAIN_BASIC);
				break;
			case JACKPOT:
				SoundMgr.play(GiftizSound.GAIN_JACKPOT);
				break;
		}
	}

	/**
	 * Must be called before doActionsForResult, which reads this value.
	 */
	public void setResult(WheelSpinResult pResult)
	{
		result = pResult;
	}
}
