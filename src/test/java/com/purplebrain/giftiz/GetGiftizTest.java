/*
 * Runs the scratch ticket and the get-giftiz list against the test server, whose user records the
 * tests edit to set up each case. returningUser relaunches the app with a known account, ticket
 * taps home's button and waits for the ticket screen, and scratch clicks one cup's cover on
 * whatever screen is then on top. Replies arrive asynchronously, so every check waits with
 * phone.until on screen state, dialog text or the server's records.
 */
package com.purplebrain.giftiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.purplebrain.giftiz.activity.GetGiftizActivity;
import com.purplebrain.giftiz.activity.HomeActivity;
import com.purplebrain.giftiz.activity.ScratchTicketActivity;
import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.server.GiftizServer;

import org.junit.Test;

/**
 * The get-giftiz screen and the scratch ticket, against the server stand-in.
 */
public class GetGiftizTest extends PhoneCase {


	/** A user who made the account earlier (a new user must spin the wheel before any ticket). */
	private void returningUser(String email) throws Exception {
		// clearData wipes the app's local data but leaves the phone's Google account, so home
		// launches the app again and it signs the same account in.
		phone.signedIn(email);
		phone.clearData();
		phone.home();
	}

	private ScratchTicketActivity ticket() throws Exception {
		phone.tap(R.id.get_giftiz);
		phone.until(() -> phone.top() instanceof ScratchTicketActivity);
		return (ScratchTicketActivity) phone.top();
	}

	private void scratch(int cup) throws Exception {
		// The cup id picks one of the ticket's cup views, and the scratch cover inside that view
		// is clicked.
		phone.top().findViewById(cup).findViewById(R.id.scratch_ticket__scratch).performClick();
	}

	@Test
	public void dueTicketPaysThenGetGiftizListsPartnerApps() throws Exception {
		returningUser("ticket@mail.example");
		final ScratchTicketActivity ticket = ticket();
		scratch(R.id.scratch_ticket__gob2);
		final View greetings = ticket.findViewById(R.id.scratch_ticket__greetings);
		// The greetings view shows only once the server's answer is in, so the checks after it
		// read settled values.
		phone.until(() -> greetings.getVisibility() == View.VISIBLE);
		assertEquals("3", ((TextView) ticket.findViewById(R.id.scratch_ticket__gob1).findViewById(R.id.scratch_ticket__text_value)).getText().toString());
		assertEquals("You won 3 giftiz", ((TextView) ticket.findViewById(R.id.scratch_ticket__greetings_content)).getText().toString());
		assertEquals(6, server.userByEmail("ticket@mail.example").giftiz);

		greetings.performClick();
		phone.until(() -> phone.top() instanceof GetGiftizActivity);
		GetGiftizActivity getGiftiz = (GetGiftizActivity) phone.top();
		ListView apps = getGiftiz.getListView();
		assertEquals(3, apps.getAdapter().getCount());
		assertEquals(301, ((Mission) apps.getAdapter().getItem(1)).id);
		assertEquals(4, ((TableLayout) getGiftiz.findViewById(R.id.giftiz_in_app__table)).getChildCount());
		assertTrue(((TextView) getGiftiz.findViewById(R.id.get_giftiz__next_ticket)).getText().toString().startsWith("Next ticket in 2"));

		// Position 2 is the third app; the wait below looks through every recorded download for
		// one of mission 302 with TRUE as its third element.
		apps.performItemClick(apps, 2, 2);
		phone.run(200);
		assertEquals("market://details?id=com.example.audiobooks", phone.lastStarted().getDataString());
		phone.until(() -> {
			for (Object[] download : server.missionDownloads) {
				if (download[1].equals(302L) && Boolean.TRUE.equals(download[2])) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void refusedTicketOffersRetryNowAndLater() throws Exception {
		returningUser("refused@mail.example");
		GiftizServer.User user = server.userByEmail("refused@mail.example");
		// Scratched on another phone a minute ago: the server says to wait 24 h.
		user.lastScratchTs = System.currentTimeMillis() - 60000;
		final ScratchTicketActivity ticket = ticket();
		scratch(R.id.scratch_ticket__gob1);
		phone.until(() -> ticket.getString(R.string.scratch_ticket__wait_24h).equals(Phone.dialogMessage()));
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog leaves the first cup's cover visible, so the refused scratch can
		// be tried again.
		assertEquals(View.VISIBLE, ticket.findViewById(R.id.scratch_ticket__gob1).findViewById(R.id.scratch_ticket__scratch).getVisibility());

		// No answer from the server: the network is said to be missing.
		server.stop();
		// Phone.server keeps one server per JVM, so finally restarts it even if the wait fails;
		// otherwise every later test would find it down.
		try {
			scratch(R.id.scratch_ticket__gob2);
			phone.until(() -> ticket.getString(R.string.scratch_ticket__invalid_network).equals(Phone.dialogMessage()));
			phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		} finally {
			server.restart();
		}

		// A wrong shared key is forbidden; "retry later" locks the ticket and goes home.
		user.lastScratchTs = 0;
		String key = user.sharedKey;
		// With lastScratchTs back at 0, only the key mismatch is left to refuse the scratch.
		user.sharedKey = "another";
		scratch(R.id.scratch_ticket__gob3);
		phone.until(() -> ticket.getString(R.string.forbidden).equals(Phone.dialogMessage()));
		user.sharedKey = key;
		phone.dialogButton(DialogInterface.BUTTON_NEGATIVE);
		phone.until(() -> phone.top() instanceof HomeActivity);
		// After the lock, the same button opens the get-giftiz list instead of a ticket.
		phone.tap(R.id.get_giftiz);
		phone.until(() -> phone.top() instanceof GetGiftizActivity);
	}

	@Test
	public void idleHighLevelUserIsWarnedThatTheTicketPaysLess() throws Exception {
		phone.signedIn("idle@mail.example");
		GiftizServer.User user = server.userByEmail("idle@mail.example");
		// 1300 XP and a last mission 16 days back (16 × 86,400,000 ms) make the idle high-level
		// case; clearData and home then make the app fetch these values afresh.
		user.xp = 1300;
		user.lastMissionTs = System.currentTimeMillis() - 16 * 86400000L;
		phone.clearData();
		final HomeActivity home = phone.home();
		final ImageView button = (ImageView) home.findViewById(R.id.get_giftiz);
		phone.until(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.get_giftiz_2_warning);

		// A returning user sees no first-time help: the warning comes at once.
		phone.tap(R.id.get_giftiz);
		assertEquals(home.getString(R.string.get_giftiz__button_warning_2), Phone.dialogMessage());
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Confirming the warning only swaps the drawable to the badge; it is the next tap that
		// opens the ticket.
		assertEquals(R.drawable.get_giftiz_2_badge, shadowOf(button.getDrawable()).getCreatedFromResId());

		phone.tap(R.id.get_giftiz);
		phone.until(() -> phone.top() instanceof ScratchTicketActivity);
		scratch(R.id.scratch_ticket__gob1);
		// The lower payout shows as "2" in the third cup, and the server balance ends at 5.
		phone.until(() -> "2".equals(((TextView) phone.top().findViewById(R.id.scratch_ticket__gob3).findViewById(R.id.scratch_ticket__text_value)).getText().toString()));
		assertEquals(5, user.giftiz);
	}
}
