/*
 * Drives the button that opens a wheel-selection screen and the screen itself. init defers
 * configuration to the next message-loop pass. The button is shown only when the user's won gift
 * ids contain 1. Clicking it stops drawing and fills the screen with one image per available
 * wheel, each appearing in turn with a spin-and-rise animation. Tapping an image stores that wheel
 * type, hides the screen, and asks the controller to change the wheel and resume drawing.
 * launchWheel, wheelStopped and resultError turn the button off and on from any thread.
 */
package com.purplebrain.giftiz.activity.wheel;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.listener.ReactiveButtonListener;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.util.PixelHelper;

import java.util.List;

public class WheelPickerHelper {
	
	// collaborators
	private WheelController wheelController;
	private Activity activity;
	
	public WheelPickerHelper(WheelController pWheelController) {
		wheelController = pWheelController;
	}
	
	public void init(Activity pActivity) {
		activity = pActivity;
		// configure the picker on the next message loop iteration
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				configureWheelPicker();
			}
		});
	}
	
	public void resultError() {
		wheelStopped();
	}
	
	public void wheelStopped() {
		// runOnUiThread lets the controller call this from a non-UI thread, such as a network
		// callback.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.findViewById(R.id.spin_wheel__picker).setEnabled(true);
			}
		});
	}
	
	public void launchWheel() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.findViewById(R.id.spin_wheel__picker).setEnabled(false);
			}
		});	
	}
	
	private void configureWheelPicker() {
		final View wheelPicker = activity.findViewById(R.id.spin_wheel__picker);
		
		if (userHasMoreThanOneWheel()) {
			wheelPicker.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE, so the button keeps its layout space.
			wheelPicker.setVisibility(View.INVISIBLE);
		}
		
		wheelPicker.setOnClickListener(new ReactiveButtonListener(wheelPicker, new Runnable() {

			public void run() {
				// On masque la roue actuelle
				wheelController.stopDrawing();
				
				// On affiche l'ecran de selection de la roue
				final LinearLayout ll = (LinearLayout)activity.findViewById(R.id.spin_wheel__wheel_picker_screen);
				ll.setVisibility(View.VISIBLE);
				
				// on retire toutes les roues actuelles
				ll.removeAllViews();
				
				final List<WheelType> availableWheels = WheelType.getAvailableWheels(UserProxy.getUserFromCache(activity).getWonGiftIds());
				
				// On post la creation des elements
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						int delay = 0;
						for (WheelType wheelType : availableWheels) {
							addWheel(ll, wheelType, delay);
							delay += 150;
						}
					}
				});
			}
			
			private void addWheel(final LinearLayout ll, final WheelType wheelType, int delay) {
				final ImageView wheel = new ImageView(activity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int dip10 = PixelHelper.getPixelsFromDip(activity, 10);
				lp.setMargins(dip10, dip10, dip10, dip10);
				wheel.setLayoutParams(lp);
				wheel.setImageDrawable(activity.getResources().getDrawable(wheelType.getSmallDrawableId()));
				// The WheelType is kept as the view's tag so that onWheelClick can read back which
				// wheel was picked.
				wheel.setTag(wheelType);
				// Stays hidden until its delayed start, so it does not flash in place before its
				// animation.
				wheel.setVisibility(View.INVISIBLE);
				
				new ReactiveButtonListener(wheel, new Runnable(){
					@Override
					public void run() {
						onWheelClick(wheel);
					}
				});
				
				ll.addView(wheel);
				
				// on lance l'animation de rotation pour la roue en cours d'ajout
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						wheel.setVisibility(View.VISIBLE);
						animateWheel(wheel);
					}
				},delay);
				delay += 250;
			}
		}));
	}
	
	private void onWheelClick(ImageView v) {
		activity.findViewById(R.id.spin_wheel__wheel_picker_screen).setVisibility(View.GONE);
		WheelType wheelType = (WheelType)v.getTag();
		// WheelDrawHelper.loadWheel reads the type back through UserProxy.getCurrentWheelType, so
		// storing it here is what the next wheel reload picks up.
		UserProxy.setCurrentWheelType(activity, wheelType);
		wheelController.changeWheel();
		wheelController.startDrawing();
	}
	
	private void animateWheel(ImageView wheel) {
		// One full turn about the image's center over 1 s, combined with the rise below and sped
		// up by the shared AccelerateInterpolator.
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360,wheel.getWidth() / 2,wheel.getHeight() / 2);
		rotateAnimation.setDuration(1000);
	    rotateAnimation.setFillAfter(true);
	    rotateAnimation.setFillEnabled(true);
	    
		// X stays fixed, and Y starts two of the image's own heights below its place and ends at
		// it; for example, an 80 px image starts 160 px lower.
		TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF ,0, 
	    									    TranslateAnimation.RELATIVE_TO_SELF ,0,
	    									    TranslateAnimation.RELATIVE_TO_SELF ,2, 
	    									    TranslateAnimation.RELATIVE_TO_SELF  ,0);
	    translateAnimation.setDuration(1000);
	    
	    AnimationSet set = new AnimationSet(true);
	    set.addAnimation(rotateAnimation);
	    set.addAnimation(translateAnimation); 
	    set.setInterpolator(new AccelerateInterpolator());
	    wheel.startAnimation(set);
	}
	
	private boolean userHasMoreThanOneWheel() {
		List<Long> wonGifts = UserProxy.getUserFromCache(activity).getWonGiftIds();
		// True only when the won gift ids contain 1.
		return wonGifts.contains(1l);
	}
}
