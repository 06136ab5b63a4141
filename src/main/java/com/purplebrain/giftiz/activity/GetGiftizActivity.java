/*
 * Shows the user's ways to earn giftiz: a fixed table of four steps with their rewards, a list of
 * apps from AppsAdapter and, when one is near, the time left before the next ticket. Each resume
 * either sends the user to ScratchTicketActivity when a ticket is due or counts this view and
 * shows a tip at set counts, then refreshes the view. Picking an app plays a sound and hands its
 * Mission to MissionSenderHelper.
 */
package com.purplebrain.giftiz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractListActivity;
import com.purplebrain.giftiz.activity.adapter.AppsAdapter;
import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.UserStatsProxy;
import com.purplebrain.giftiz.sound.SoundMgr;
import com.purplebrain.giftiz.util.DidYouKnowHelper;
import com.purplebrain.giftiz.util.LocaleHelper;
import com.purplebrain.giftiz.util.MissionSenderHelper;
import com.purplebrain.giftiz.util.PixelHelper;
import com.purplebrain.giftiz.util.ScratchTicketHelper;

public class GetGiftizActivity extends GiftizAbstractListActivity {

	private AppsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setWindowAnimations(android.R.style.Animation_InputMethod);
        setContentView(R.layout.get_giftiz);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // With a ticket due this screen starts the ticket activity and finishes itself;
        // configureView below still runs in both branches.
        if(ScratchTicketHelper.getScratchTicketStatus(this).shouldShowTicket) {
        	Intent intent = new Intent(this, ScratchTicketActivity.class);
            startActivity(intent);
            finish();
        } else {
	        UserStatsProxy.sawGetGiftiz(this);
	        long nb = UserStatsProxy.getNbTimesSawGetGiftiz(this);
	        // The tip appears only on exactly the 10th and 30th view, not on later ones.
	        if(nb == 10 || nb == 30) {
	        	DidYouKnowHelper.show(this, getString(R.string.did_you_know__in_app));
	        }
        }
        configureView();
    }

	private void configureView() {
		ListView listAppsView = (ListView)findViewById(android.R.id.list);
		
    	// The adapter doubles as a first-time marker, so the step rows are added to the table only
    	// once per instance and resuming does not add duplicates.
    	if(adapter == null) {
    		adapter = new AppsAdapter(this);

			TableLayout tableLayout = (TableLayout)findViewById(R.id.giftiz_in_app__table);
			// Steps 1 to 4 earn +5, +15, +30 and +50.
			tableLayout.addView(createRow(LocaleHelper.getStepNameCountry(this, 1), 5));
			tableLayout.addView(createRow(LocaleHelper.getStepNameCountry(this, 2), 15));
			tableLayout.addView(createRow(LocaleHelper.getStepNameCountry(this, 3), 30));
			tableLayout.addView(createRow(LocaleHelper.getStepNameCountry(this, 4), 50));
			
			listAppsView.setAdapter(adapter);
    	}
    	// Runs on every resume, unlike the block above, so the countdown stays current.
    	configureNextTicketTime();
    }
	
	private void configureNextTicketTime() {
		TextView nextTicketTime = (TextView) findViewById(R.id.get_giftiz__next_ticket);
		
		long millisecondsUntilNextTicket = UserProxy.millisecondsUntilNextTicket(this);
		// The line is shown only when the wait is over 300 ms and at most 24 hours; outside that
		// range it is hidden but still takes up its space.
		if(millisecondsUntilNextTicket > 300 && millisecondsUntilNextTicket <= 24 * 60 * 60 * 1000) {
			if(millisecondsUntilNextTicket < 60 * 60 * 1000) {
				// Under an hour, one minute is added so the truncating division rounds up;
				// example: 1,830,000 ms (30.5 min) becomes 1,890,000 and shows 0 hours and 31
				// minutes.
				millisecondsUntilNextTicket += 60 * 1000; // Mise en round up
			}
			int hours = (int)(millisecondsUntilNextTicket / (60 * 60 * 1000));
			// Subtracts the whole hours first; example: 5,400,000 ms gives hours 1 and minutes
			// (5,400,000 - 3,600,000) / 60,000 = 30. At most 24 hours makes hours * 3,600,000 at
			// most 86,400,000, which fits in an int.
			int minutes = (int)((millisecondsUntilNextTicket - hours * 60 * 60 * 1000) / (60 * 1000));
			nextTicketTime.setText(getString(R.string.giftiz_in_app__next_ticket, hours, getTime(minutes)));
			nextTicketTime.setVisibility(View.VISIBLE);
		} else {
			nextTicketTime.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Pads to two digits, e.g. 5 becomes "05" while 31 stays "31".
	 */
	private String getTime(int t) {
		return (t < 10 ? "0" + t : String.valueOf(t));
	}
	
	/**
	 * Builds one table row: the step label, then a right-aligned "+N" in a 40 dp column followed
	 * by the small giftiz icon 2 dp to its right.
	 */
	private TableRow createRow(String step, int giftizWon) {
        TableRow row = new TableRow(this);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        TextView stepValue = new TextView(this);
        stepValue.setText(step);
        stepValue.setTextColor(getResources().getColor(R.color.white));
        row.addView(stepValue);

        LinearLayout valueLayout = new LinearLayout(this);
        valueLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView giftizValue = new TextView(this);
		giftizValue.setWidth(PixelHelper.getPixelsFromDip(this, 40));
		giftizValue.setGravity(Gravity.RIGHT);
        giftizValue.setText("+"+giftizWon);
        giftizValue.setTextColor(getResources().getColor(R.color.white));
        valueLayout.addView(giftizValue);

		ImageView icon = new ImageView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(PixelHelper.getPixelsFromDip(this, 2), 0, 0, 0);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.giftiz_side_small));
		valueLayout.addView(icon, lp);

        row.addView(valueLayout);
        return row;		
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    	SoundMgr.play(SoundMgr.GiftizSound.BOUTON_BASIC);
    	// The adapter's item at the clicked position is the Mission whose app the user is sent to.
    	Mission mission = adapter.getItem(position);
		MissionSenderHelper.sendUserToApp(this, mission, true);
    }

}
