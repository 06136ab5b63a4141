/*
 * Lists the gifts available from cached parameters and lets the user pick one. Each resume
 * registers the toolbar, rebuilds the list from the cache and asks the server for fresh user info.
 * When the cache holds no gifts, a "no more gift" view replaces the list. A one-time help overlay
 * with a looping finger animation is shown until its close button is pressed. Tapping a gift
 * either opens the spin wheel with the gift's id or, if the gift is locked, explains the level it
 * needs.
 */
package com.purplebrain.giftiz.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractListActivity;
import com.purplebrain.giftiz.activity.adapter.GiftsAdapter;
import com.purplebrain.giftiz.activity.interfaces.UserToolbarActivity;
import com.purplebrain.giftiz.activity.listener.ReactiveButtonListener;
import com.purplebrain.giftiz.database.model.Gift;
import com.purplebrain.giftiz.proxy.FirstTimeHelperProxy;
import com.purplebrain.giftiz.proxy.ParametersProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.sound.SoundMgr;
import com.purplebrain.giftiz.util.FontHelper;
import com.purplebrain.giftiz.util.LocaleHelper;
import com.purplebrain.giftiz.util.user.UserInfosBarManager;

import java.util.List;

public class ListGiftsActivity extends GiftizAbstractListActivity implements UserToolbarActivity {
	
	/**
	 * Created on the first resume that has gifts, then reused and refilled on each later resume.
	 */
	private GiftsAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gifts__list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		UserInfosBarManager.registerUserToolbarActivity(this);
		
		configureView();
		UserProxy.updateUserInfosFromServer(this);
	}
	
	private void configureView() {
		// The list is hidden with INVISIBLE rather than GONE, so it keeps its place in the layout
		// while the empty message shows.
		if ( ParametersProxy.getAvailableGiftsFromCache(this).isEmpty() ) {
			// no more gift available
			findViewById(android.R.id.list).setVisibility(View.INVISIBLE);
			findViewById(R.id.gift_no_more_gift).setVisibility(View.VISIBLE);
		} else {
			// display gifts list
			ListView listGiftsView = (ListView)findViewById(android.R.id.list);
			listGiftsView.setVisibility(View.VISIBLE);
			findViewById(R.id.gift_no_more_gift).setVisibility(View.GONE);
			
			// The footer is added only when the adapter is first created, so repeated resumes
			// never stack blank lines. It goes in before the first setAdapter call, which older
			// platform versions require. It is not selectable, so it sends no clicks.
			if (adapter == null) {
				adapter = new GiftsAdapter(this);
				
				View v = getLayoutInflater().inflate(R.layout.blank_line, null);
				listGiftsView.addFooterView(v, null, false);
			}
			
			// The adapter is emptied and refilled from the cache on every resume, so gifts added
			// or removed since the last visit show up.
			adapter.clear();
			
			List<Gift> gifts = ParametersProxy.getAvailableGiftsFromCache(this);
			for (Gift gift : gifts) {
				adapter.add(gift);
			}
			listGiftsView.setAdapter(adapter);
		}
		
		manageHelp();
		
		UserInfosBarManager.updateUserBar();
	}
	
	private void manageHelp() {
		if ( !FirstTimeHelperProxy.hasAlreadySeenGiftsHelp(this)) {
			final View v = findViewById(R.id.first_time_helper__gifts);
			v.setVisibility(View.VISIBLE);
			
			TextView txt = (TextView)findViewById(R.id.first_time_helper__mission_button_txt);
			txt.setTypeface(FontHelper.getGiftizFont(this));
			
			new ReactiveButtonListener(findViewById(R.id.first_time_helper__close_button), new Runnable() {
				public void run() {
					v.setVisibility(View.GONE);
					
					FirstTimeHelperProxy.userSawGiftsHelp(ListGiftsActivity.this);
				}
			});
			
			
			final View finger = findViewById(R.id.first_time_helper__gifts_finger);

			// The finger moves vertically from 0.2 to -0.21 of its own height over 1200 ms,
			// speeding up, and stays at the end position.
			final TranslateAnimation ta = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, -0.21f );
        	ta.setDuration(1200);
        	ta.setInterpolator(new AccelerateInterpolator());
        	ta.setFillAfter(true);
        	ta.setFillEnabled(true);
        	
        	ta.setAnimationListener(new TranslateAnimation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				
				// At the end the finger is hidden and the same animation restarts 500 ms later, so
				// it loops for as long as the screen runs it.
				public void onAnimationEnd(Animation animation) {
					finger.setVisibility(View.INVISIBLE);
					
					new Handler().postDelayed(new Runnable() {
						public void run() {
							finger.startAnimation(ta);
						}
					}, 500);
				}
			});
        	
        	finger.startAnimation(ta);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		SoundMgr.play(SoundMgr.GiftizSound.BOUTON_BASIC);
		
		Gift gift = adapter.getItem(position);
		
		// A locked gift only shows the level dialog. An unlocked one opens the spin wheel with the
		// gift id under the key "ID".
		if ( gift.isGiftLocked(this) ) {
			alertUserLevelTooLow(gift);
		} else {
			Intent intent = new Intent(ListGiftsActivity.this, SpinWheelActivity.class);
			intent.putExtra("ID", gift.id);
			startActivity(intent);
		}
	}
	
	private void alertUserLevelTooLow(Gift gift) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The message is filled with the gift's minimum level and its name in the current
		// language.
		builder.setMessage(getResources().getString(R.string.gifts__level_too_low, gift.minLevel, LocaleHelper.getGiftNameLang(this, gift)));
		
		builder.setPositiveButton(R.string.ok, null);
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
