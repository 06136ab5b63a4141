/*
 * Sends a spin request for the chosen jackpot and routes its asynchronous answer back to
 * WheelController. init must run before launchWheel. Answers that arrive while the activity is not
 * active are dropped. A normal result goes to resultIsKnown. NO_MORE_GIFTIZ zeroes the cached
 * user's count and shows that error. Other errors reset the wheel at once, then show a dialog;
 * dismissing the dialog calls resultErrorUserAck.
 */
package com.purplebrain.giftiz.activity.wheel;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.interfaces.GiftizActivity;
import com.purplebrain.giftiz.database.model.Gift;
import com.purplebrain.giftiz.network.requests.WheelSpinRequest;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.util.LocaleHelper;
import com.purplebrain.giftiz.util.user.UserInfosBarManager;

public class WheelNetworkCallHelper implements WheelSpinRequest.WheelSpinAnswerDelegate {

	// collaborators
	private WheelController wheelController;
	private GiftizActivity giftizActivity;
	
	public WheelNetworkCallHelper(WheelController pWheelController) {
		wheelController = pWheelController;
	}
	
	public void init(GiftizActivity pActivity) {
		giftizActivity = pActivity;
	}
	
	public void launchWheel(Gift jackpot) {
		// The request carries the context, the jackpot gift and this object as delegate; schedule
		// queues it, and its outcome comes back through the two delegate methods below.
		WheelSpinRequest wheelSpinRequest = new WheelSpinRequest();
		wheelSpinRequest.setContext(giftizActivity.getActivity());
		wheelSpinRequest.setGift(jackpot);
		wheelSpinRequest.setAnswerDelegate(this);
		wheelSpinRequest.schedule();
	}
	
	@Override
	public void didReceiveResponse(WheelSpinRequest.WheelSpinResult result) {
		if (giftizActivity.isActive()) {
			if (WheelSpinRequest.WheelSpinResult.NO_MORE_GIFTIZ.equals(result)) {
				handleUserWithoutGiftiz();
			} else {
				wheelController.resultIsKnown(result);
			}
		}
	}

	@Override
	public void didFinishWithError(final WheelSpinRequest.WheelSpinErrorCode code, final Gift giftPlayed) {
		if (giftizActivity.isActive()) {
			// The wheel is reset as soon as the error arrives, before the dialog is shown, not
			// when the user dismisses it.
			wheelController.resultError();
			// The dialog is built inside runOnUiThread, which runs at once when already on the UI
			// thread and otherwise posts the work to it.
			giftizActivity.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(giftizActivity.getActivity());
					
					switch (code) {
					case NO_CONTENT:
						builder.setTitle(giftizActivity.getActivity().getResources().getString(R.string.sorry));
						String giftName;
						// For gifts flagged alwaysNeedsPrice, the localized value is added after
						// the name, separated by a space.
						if (giftPlayed.alwaysNeedsPrice) {
							giftName = LocaleHelper.getGiftNameLang(giftizActivity.getActivity(), giftPlayed) 
										+ " " 
										+ LocaleHelper.getGiftValueCountry(giftizActivity.getActivity(), giftPlayed);
						} else {
							giftName = LocaleHelper.getGiftNameLang(giftizActivity.getActivity(), giftPlayed);
						}
						builder.setMessage(giftizActivity.getActivity().getResources().getString(R.string.spin_wheel__all_gifts_won_today, giftName));
						break;
					case FORBIDDEN:
						builder.setTitle(giftizActivity.getActivity().getResources().getString(R.string.error));
						builder.setMessage(giftizActivity.getActivity().getResources().getString(R.string.forbidden));
						break;
					case NETWORK_ERROR:
						builder.setTitle(giftizActivity.getActivity().getResources().getString(R.string.error));
						builder.setMessage(giftizActivity.getActivity().getResources().getString(R.string.spin_wheel__request_error));
						break;
					case SERVER_ERROR:
						builder.setTitle(giftizActivity.getActivity().getResources().getString(R.string.error));
						builder.setMessage(giftizActivity.getActivity().getResources().getString(R.string.spin_wheel__server_error));
					}
					
					builder.setPositiveButton(R.string.ok,null);
					AlertDialog alert = builder.create();
					// Any dismissal, whether by OK or otherwise, reports the acknowledgement to
					// the controller.
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							wheelController.resultErrorUserAck();
						}
					});
					alert.show();
				}
			});
		}
	}
	
	private void handleUserWithoutGiftiz() {
		// The cached user's count is set to 0 and the user bar refreshed, so the UI reflects the
		// server's answer before the wheel is reset.
		UserProxy.getUserFromCache(giftizActivity.getActivity()).setGiftiz(0);
		UserInfosBarManager.updateUserBar();
		wheelController.resultError();
		wheelController.showErrorNoMoreGiftiz();
	}
}
