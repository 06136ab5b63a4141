/*
 * Screen for a single scratch ticket: a tap on a scratch area hides it and schedules a
 * ScratchTicketRequest that reports back through the delegate methods here. On success it records
 * the scratch time, logs the amount won and adds it to the cached user. It then shows the amount
 * in three result views and, 400 ms later, a greeting panel that opens GetGiftizActivity when
 * tapped. Each failure shows a dialog that cannot be cancelled, where the user either restores the
 * scratch areas to retry or locks the ticket and returns to HomeActivity.
 */
package com.purplebrain.giftiz.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractActivity;
import com.purplebrain.giftiz.network.requests.ScratchTicketRequest;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.bean.User;
import com.purplebrain.giftiz.sound.SoundMgr;
import com.purplebrain.giftiz.util.GFlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class ScratchTicketActivity extends GiftizAbstractActivity implements ScratchTicketRequest.ScratchTicketDelegate {

    /**
     * Lets only one request be scheduled per attempt; set after scheduling and cleared only by the
     * retry-now button.
     */
    private boolean hasScratched = false;

    /*
	 * HOOKS
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from below; onPause plays the matching slide-down exit.
        overridePendingTransition(R.anim.gdk_slide_in_up, android.R.anim.fade_out);
        setContentView(R.layout.scratch_ticket);
        SoundMgr.play(SoundMgr.GiftizSound.NEW_SCRATCH_TICKET);
    }

    /*
     * SPECIFIC
     * */
    public void scratch(View v) {
        // Later taps are ignored until a retry clears hasScratched; the tapped scratch area itself
        // is hidden.
        if (!hasScratched) {
            SoundMgr.play(SoundMgr.GiftizSound.SCRATCH_TICKET);
            v.setVisibility(View.INVISIBLE);
            ScratchTicketRequest scratchTicketRequest = new ScratchTicketRequest();
            scratchTicketRequest.setContext(this);
            scratchTicketRequest.setDelegate(this);
            scratchTicketRequest.schedule();
            hasScratched = true;
        }
    }

    @Override
    protected void onPause() {
        // The exit transition is set before super.onPause.
        overridePendingTransition(android.R.anim.fade_in, R.anim.gdk_slide_out_down);
        super.onPause();
    }

    /*
     * Network
     * */

    @Override
    public void didReceiveResponse(final int giftizWon) {

        // The scratch time and the analytics event are recorded before the isActive check, so they
        // happen even if the screen has gone.
        UserProxy.saveLastScratchTicketNow(this);
        // Log event in Flurry
        Map<String, String> params = new HashMap<String, String>();
        params.put("GiftizWon", String.valueOf(giftizWon));
        GFlurryAgent.logEvent("ScratchTicket", params);

        if (isActive()) {
            User u = UserProxy.getUserFromCache(this);
            // Adds the amount won to the cached user's Giftiz count.
            u.setGiftiz(u.getGiftiz() + giftizWon);
            SoundMgr.play(SoundMgr.GiftizSound.GAIN_BASIC);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // All three result views show the same amount; for example, a win of 5 sets
                    // each text to "5".
                    hideSpinnerAndShowResult(giftizWon, findViewById(R.id.scratch_ticket__gob1));
                    hideSpinnerAndShowResult(giftizWon, findViewById(R.id.scratch_ticket__gob2));
                    hideSpinnerAndShowResult(giftizWon, findViewById(R.id.scratch_ticket__gob3));

                    // The greeting panel appears 400 ms after the results are filled in.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final View greetings = findViewById(R.id.scratch_ticket__greetings);
                            greetings.setVisibility(View.VISIBLE);
                            TextView greetingsContent = (TextView) findViewById(R.id.scratch_ticket__greetings_content);
                            greetingsContent.setText(getString(R.string.scratch_ticket__greetings_content_middle,
                                    giftizWon));
                            greetings.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    greetings.setVisibility(View.GONE);
                                    // Clearing the listener first means a quick second tap cannot
                                    // start GetGiftizActivity twice.
                                    greetings.setOnClickListener(null);
                                    Intent intent = new Intent(ScratchTicketActivity.this, GetGiftizActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                    }, 400);
                }
            });

        }
    }

    /**
     * v is one ticket container; the spinner and the value text are looked up inside it, so all
     * three containers reuse the same child ids.
     */
    private void hideSpinnerAndShowResult(int giftizWon, View v) {
        View spinner = v.findViewById(R.id.scratch_ticket__spinner);
        spinner.setVisibility(View.INVISIBLE);
        TextView result = (TextView) v.findViewById(R.id.scratch_ticket__text_value);
        result.setText(String.valueOf(giftizWon));
    }

    @Override
    public void didScratchBefore24h() {
        handleUnsuccessfulRequest(R.string.scratch_ticket__wait_24h);
    }

    @Override
    public void didReceiveForbiddenResponse() {
        handleUnsuccessfulRequest(R.string.forbidden);
    }

    @Override
    public void didFinishWithServerError() {
        handleUnsuccessfulRequest(R.string.server_error);
    }

    @Override
    public void didFinishWithNetworkError() {
        handleUnsuccessfulRequest(R.string.scratch_ticket__invalid_network);
    }

    /**
     * Shared by all four failure callbacks, which differ only in the message; nothing is shown
     * once the activity is inactive.
     */
    private void handleUnsuccessfulRequest(final int msgResId) {
        if (isActive()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScratchTicketActivity.this);
                    builder.setTitle(getString(R.string.error));
                    builder.setMessage(getString(msgResId));
                    // Not cancellable, so the user must choose between retrying now and later.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.scratch_ticket__retry_now,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Show the scratch areas again so the user can retry
                                    findViewById(R.id.scratch_ticket__gob1).findViewById(R.id.scratch_ticket__scratch).setVisibility(View.VISIBLE);
                                    findViewById(R.id.scratch_ticket__gob2).findViewById(R.id.scratch_ticket__scratch).setVisibility(View.VISIBLE);
                                    findViewById(R.id.scratch_ticket__gob3).findViewById(R.id.scratch_ticket__scratch).setVisibility(View.VISIBLE);
                                    // Cleared so scratch accepts a tap again.
                                    hasScratched = false;
                                }
                            });
                    builder.setNegativeButton(R.string.scratch_ticket__retry_later,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Choosing "later" locks the ticket through UserProxy before
                                    // returning to HomeActivity and finishing.
                                    UserProxy.lockLastScratchTicket(ScratchTicketActivity.this);
                                    Intent intent = new Intent(ScratchTicketActivity.this,
                                            HomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }
}
