/*
 * Lays a did-you-know panel over the activity's root view, with the text in the app font and a
 * close button that hides the panel. Calling show again while the panel exists does nothing, even
 * with new text. A closed panel is only set to GONE and stays in the view tree, so later calls do
 * not show it again.
 */
package com.purplebrain.giftiz.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.listener.ReactiveButtonListener;

public class DidYouKnowHelper {

	public static void show(final Activity activity, String text) {
		if (activity.findViewById(R.id.did_you_know) == null) {
			final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
			LayoutInflater.from(activity).inflate(R.layout.did_you_know, root, true);
			TextView titleTextView = (TextView) activity.findViewById(R.id.did_you_know__title);
			titleTextView.setTypeface(FontHelper.getGiftizFont(activity));
			TextView contentTextView = (TextView) activity.findViewById(R.id.did_you_know__txt);
			contentTextView.setText(text);
			contentTextView.setTypeface(FontHelper.getGiftizFont(activity));

			// This reference is captured so the close action hides the whole panel, not just the
			// button.
			final View didYouKnow = activity.findViewById(R.id.did_you_know);

			new ReactiveButtonListener(activity.findViewById(R.id.did_you_know__close_button), new Runnable() {
				@Override
				public void run() {
					didYouKnow.setVisibility(View.GONE);
				}
			});
		}
	}

}
