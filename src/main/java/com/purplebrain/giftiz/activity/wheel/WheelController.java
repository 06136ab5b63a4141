/*
 * Sits between the wheel screen and six helpers: draw, network call, touch, user toolbar, result
 * actions and picker. The constructor builds the helpers, five of which hold a reference back
 * here. onCreate must come next, since most entry points read the stored host activity. A spin
 * goes through launchWheel, which checks the user's giftiz count and the first-time help, then
 * through wheelStart. The outcome comes back through resultIsKnown or resultError, and
 * wheelStopped runs the result actions. setJackpot must be called before a launch, because the
 * jackpot is sent, logged and used for the result.
 */
package com.purplebrain.giftiz.activity.wheel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.GetGiftizActivity;
import com.purplebrain.giftiz.activity.interfaces.GiftizActivity;
import com.purplebrain.giftiz.activity.listener.ReactiveButtonListener;
import com.purplebrain.giftiz.database.model.Gift;
import com.purplebrain.giftiz.network.requests.WheelSpinRequest;
import com.purplebrain.giftiz.proxy.FirstTimeHelperProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.UserStatsProxy;
import com.purplebrain.giftiz.proxy.bean.User;
import com.purplebrain.giftiz.receiver.GiftizConnectivityReceiver;
import com.purplebrain.giftiz.util.FontHelper;
import com.purplebrain.giftiz.util.GFlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Controls the wheel - acts as a facade between wheel activity and all other mechanics
 */
public class WheelController {

    private GiftizActivity giftizActivity;

    /**
     * Gate read by draw on every call. It starts true, and stopDrawing and startDrawing flip it.
     */
    private boolean shouldDraw = true;

    private WheelDrawHelper wheelDrawHelper;
    private WheelNetworkCallHelper wheelNetworkCallHelper;
    private WheelTouchHelper wheelTouchHelper;
    private WheelUserToolbarManager wheelUserToolbarManager;
    private WheelResultActionsHelper wheelResultActionsHelper;
    private WheelPickerHelper wheelPickerHelper;


    /**
     * The gift on the current wheel. It stays null until setJackpot, and is read on launch, on a
     * result and when the wheel stops.
     */
    private Gift jackpot;


    /* Life Cycle methods ************************************************************************/


    public WheelController() {
        wheelDrawHelper = new WheelDrawHelper(this);
        wheelNetworkCallHelper = new WheelNetworkCallHelper(this);
        wheelTouchHelper = new WheelTouchHelper(this);
        wheelUserToolbarManager = new WheelUserToolbarManager();
        wheelResultActionsHelper = new WheelResultActionsHelper(this);
        wheelPickerHelper = new WheelPickerHelper(this);
    }

    public void onCreate(GiftizActivity pGiftizActivity) {
        giftizActivity = pGiftizActivity;
        // Only the network helper gets the GiftizActivity itself rather than its Activity.
        wheelDrawHelper.init(giftizActivity.getActivity());
        wheelNetworkCallHelper.init(giftizActivity);
        wheelTouchHelper.init(giftizActivity.getActivity());
        wheelUserToolbarManager.init(giftizActivity.getActivity());
        wheelResultActionsHelper.init(giftizActivity.getActivity());
        wheelPickerHelper.init(giftizActivity.getActivity());
    }

    public void surfaceCreated() {
        wheelDrawHelper.surfaceCreated();
    }

    public void surfaceDestroyed() {
        wheelDrawHelper.surfaceDestroyed();
    }

    public void draw(Canvas canvas) {
        if (shouldDraw) {
            // While drawing is stopped, nothing is painted onto the canvas passed in.
            wheelDrawHelper.draw(canvas);
        }
    }

    public boolean touchEvent(MotionEvent event) {
        return wheelTouchHelper.touchEvent(event);
    }


    // UI INITIATED EVENTS *********************************************************************** //

    public void stopDrawing() {
        shouldDraw = false;
    }

    public void startDrawing() {
        shouldDraw = true;
    }

    public void wheelMovedByUser(float angle) {
        // When offline, user drags are ignored and the wheel does not follow.
        if (GiftizConnectivityReceiver.isConnected(giftizActivity.getActivity())) {
            wheelDrawHelper.wheelMovedByUser(angle);
        }
    }

    public void launchWheel(final float launchSpeed) {
        User user = UserProxy.getUserFromCache(giftizActivity.getActivity());
        // Three cases come from the cached user. With zero or fewer giftiz, the no-more-giftiz
        // dialog shows. With giftiz but the help not yet seen, the help overlay shows and the spin
        // waits. Otherwise the wheel starts at once.
        if (user.getGiftiz() > 0) {
            if (FirstTimeHelperProxy.hasAlreadySeenWheelHelp(giftizActivity.getActivity())) {
                wheelStart(launchSpeed);
            } else {
                showWheelHelp(giftizActivity.getActivity(), launchSpeed);
            }
        } else {
            showErrorNoMoreGiftiz();
        }
    }

    private void wheelStart(float launchSpeed) {
        // When offline, the launch is dropped with no message and no reset.
        if (GiftizConnectivityReceiver.isConnected(giftizActivity.getActivity())) {
            wheelPickerHelper.launchWheel();
            wheelDrawHelper.launchWheel(launchSpeed);
            wheelUserToolbarManager.launchWheel();
            wheelTouchHelper.launchWheel();
            // Sends the current jackpot, so setJackpot must be called before a launch. Sent last:
            // a quick error answer resets the helpers above, so they must be in their launched
            // state before it can arrive.
            wheelNetworkCallHelper.launchWheel(jackpot);
        }
    }

    private void showWheelHelp(final Activity activity, final float launchSpeed) {
        // The overlay shows the user's current giftiz count. The launch speed is kept and reused
        // when the user closes it.
        final View v = activity.findViewById(R.id.first_time_helper__wheel);
        v.setVisibility(View.VISIBLE);
        TextView giftiz = (TextView) activity.findViewById(R.id.first_time_helper__wheel_giftiz_value);
        giftiz.setText(String.valueOf(UserProxy.getUserFromCache(activity).getGiftiz()));
        giftiz.setGravity(Gravity.LEFT);
        giftiz.setTypeface(FontHelper.getUserBarFont(activity));
        giftiz.setTextColor(activity.getResources().getColor(R.color.white));
        giftiz.setTextSize(18);
        final TextView txt = (TextView) activity.findViewById(R.id.first_time_helper__wheel_txt);
        txt.setTypeface(FontHelper.getGiftizFont(activity));
        new ReactiveButtonListener(activity.findViewById(R.id.first_time_helper__close_button), new Runnable() {
            @Override
            public void run() {
                // Runs after the close button's 150 ms pop. Marking the help as seen makes the
                // next launchWheel start the spin directly, and this spin then starts with the
                // original launch speed.
                FirstTimeHelperProxy.userSawWheelHelp(activity);
                v.setVisibility(View.GONE);
                v.setOnClickListener(null);
                wheelStart(launchSpeed);
            }
        });
    }

    // NETWORK CALL CALLBACK ********************************************************************* //

    public void resultIsKnown(WheelSpinRequest.WheelSpinResult result) {
        // Logs one event with the gift name and the result, and a second event, per gift, with the
        // result alone. The jackpot must be set by now, or reading nameFr throws.
        Map<String, String> params = new HashMap<String, String>();
        params.put("Gift", jackpot.nameFr);
        params.put("Result", result.name());
        GFlurryAgent.logEvent("SpinWheel", params);
        Map<String, String> resultParams = new HashMap<String, String>();
        resultParams.put("Result", result.name());
        GFlurryAgent.logEvent("SpinWheel_" + jackpot.getCleanName(), resultParams);
        // The draw helper slows the wheel for this result. The result actions helper keeps it for
        // wheelStopped, which acts on it once the wheel halts.
        wheelDrawHelper.wheelShouldSlowDownForResult(result);
        wheelResultActionsHelper.setResult(result);
        UserStatsProxy.userDidSpinTheWheel(giftizActivity.getActivity());
    }

    public void resultError() {
        // Resets the draw, touch and picker helpers; the toolbar stays as it is until
        // resultErrorUserAck.
        wheelDrawHelper.resultError();
        wheelTouchHelper.resultError();
        wheelPickerHelper.resultError();
    }

    public void resultErrorUserAck() {
        wheelUserToolbarManager.resultErrorUserAck();
    }

    /* Internal methods **************************************************************************/

    public void backPressed() {
        // While the wheel spins, back asks for confirmation: cancel keeps the screen, and the
        // force button finishes it. When the wheel is idle, back finishes the screen at once.
        if (wheelDrawHelper.isSpinning()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(giftizActivity.getActivity());
            builder.setMessage(giftizActivity.getActivity().getResources().getString(R.string.spin_wheel__back_pressed));
            builder.setPositiveButton(R.string.cancel, null);
            builder.setNegativeButton(R.string.spin_wheel__back_force, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    giftizActivity.getActivity().finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            giftizActivity.getActivity().finish();
        }
    }

    public void wheelStopped() {
        // The helpers stop first, then the result stored by resultIsKnown is acted on for the
        // current jackpot.
        wheelDrawHelper.wheelStopped();
        wheelTouchHelper.wheelStopped();
        wheelPickerHelper.wheelStopped();
        wheelResultActionsHelper.doActionsForResult(jackpot);
    }

    public void freeGiftWon() {
        // Both this and changeWheel redraw the wheel; only a won free gift also informs the touch
        // helper.
        wheelDrawHelper.updateWheel();
        wheelTouchHelper.freeGiftWon();
    }

    public void changeWheel() {
        wheelDrawHelper.updateWheel();
    }

    public void showErrorNoMoreGiftiz() {
        // The helpers are reset on the calling thread, while the dialog is built on the UI thread,
        // so this can be called from another thread. The dialog's positive button opens
        // GetGiftizActivity.
        resultError();
        giftizActivity.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(giftizActivity.getActivity());
                builder.setTitle(giftizActivity.getActivity().getResources().getString(R.string.sorry));
                builder.setMessage(giftizActivity.getActivity().getResources().getString(R.string.spin_wheel__no_more_giftiz_error));
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.spin_wheel__win_giftiz, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(giftizActivity.getActivity(), GetGiftizActivity.class);
                        giftizActivity.getActivity().startActivity(intent);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    public void activateJackpotHelpMode() {
        // Both this method and deactivateJackpotHelpMode switch the draw and touch helpers
        // together.
        wheelDrawHelper.activateJackpotHelpMode();
        wheelTouchHelper.activateJackpotHelpMode();

    }

    public void deactivateJackpotHelpMode() {
        wheelDrawHelper.deactivateJackpotHelpMode();
        wheelTouchHelper.deactivateJackpotHelpMode();
    }



    /* SETTER - GETTER ***************************************************************************/


    public void setJackpot(Gift pJackpot) { this.jackpot = pJackpot; }



}
