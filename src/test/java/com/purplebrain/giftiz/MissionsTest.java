/*
 * Exercises the missions screens from home through the list, the secondary list, the two offer
 * walls and mission detail, checking both what the app shows and what the test server records.
 * missions opens the list past the first-time help, rows unwraps the list's adapter so positions
 * count only missions and the extra rows, and tapRow clicks a position and runs the phone for 300
 * ms. Setups edit the server's user record or catalog and then call comeBack, so home fetches the
 * user infos again before the list is read. Catalog edits are undone in finally blocks because one
 * server serves every test in the JVM.
 */
package com.purplebrain.giftiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.purplebrain.giftiz.activity.DetailMissionActivity;
import com.purplebrain.giftiz.activity.HomeActivity;
import com.purplebrain.giftiz.activity.ListMissionsActivity;
import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.server.GiftizServer;
import com.aarki.AarkiOfferActivity;
import com.sponsorpay.sdk.android.publisher.OfferWallActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The missions list, the secondary list, the offer walls, mission detail and completion.
 */
public class MissionsTest extends PhoneCase {


	private ListMissionsActivity missions() throws Exception {
		phone.tap(R.id.home__do_missions);
		// On the first visit home shows the first-time helper instead of opening the list; closing
		// it goes on to the list, while later visits open the list directly.
		if (phone.top() instanceof HomeActivity) {
			phone.tap(R.id.first_time_helper__mission_close_button);
		}
		phone.until(() -> phone.top() instanceof ListMissionsActivity);
		return (ListMissionsActivity) phone.top();
	}

	private static ListAdapter rows(ListMissionsActivity list) {
		// The list view wraps its adapter to hold header and footer views, so the wrapped adapter
		// is read to count and fetch rows without them.
		return ((HeaderViewListAdapter) list.getListView().getAdapter()).getWrappedAdapter();
	}

	private static Mission row(ListMissionsActivity list, int position) {
		return (Mission) rows(list).getItem(position);
	}

	private void tapRow(ListMissionsActivity list, int position) throws Exception {
		ListView view = list.getListView();
		// The position doubles as the row id; the run lets the screen or intent the click starts
		// come through Phone.follow.
		view.performItemClick(view, position, position);
		phone.run(300);
	}

	@Test
	public void listShowsActiveMissionsAfterTheFirstTimeHelp() throws Exception {
		HomeActivity home = phone.signedIn("missions@mail.example");
		phone.tap(R.id.home__do_missions);
		assertEquals(View.VISIBLE, home.findViewById(R.id.first_time_helper__mission_button).getVisibility());
		phone.tap(R.id.first_time_helper__mission_close_button);
		phone.until(() -> phone.top() instanceof ListMissionsActivity);
		ListMissionsActivity list = (ListMissionsActivity) phone.top();

		assertEquals(String.valueOf(UserProxy.getUserFromCache(list).getRealizedMissionIds()), 3, rows(list).getCount());
		assertEquals(101, row(list, 0).id);
		assertEquals(103, row(list, 2).id);
		// Icons are saved in the app's files directory in the background, so the test waits for
		// mission 101's file to appear.
		phone.until(() -> new File(list.getFilesDir(), "icon_mission_101.png").exists());
	}

	@Test
	public void noMoreMissionsOnceAllAreDoneAndOfferWallsAreOff() throws Exception {
		JSONObject parameters = server.catalog.getJSONObject("parameters");
		try {
			// Raising both parameters to 100 keeps the offer-wall rows off for this user; the
			// finally block puts back 3 and 5.
			parameters.put("sp", 100);
			parameters.put("aa", 100);
			phone.signedIn("alldone@mail.example");
			GiftizServer.User user = server.userByEmail("alldone@mail.example");
			// These are the three listed missions and the secondary mission 201, so no mission row
			// is left to show.
			for (long id : new long[] {101, 102, 103, 201}) {
				user.realizedMissionIds.add(id);
			}
			phone.comeBack();
			ListMissionsActivity list = missions();
			assertEquals(View.VISIBLE, list.findViewById(R.id.mission_no_more_mission).getVisibility());
			assertEquals(View.INVISIBLE, list.getListView().getVisibility());
		} finally {
			parameters.put("sp", 3);
			parameters.put("aa", 5);
		}
	}

	@Test
	public void completedMissionsBringTheSecondaryAndOfferWallRows() throws Exception {
		phone.signedIn("walls@mail.example");
		GiftizServer.User user = server.userByEmail("walls@mail.example");
		// Five done missions, none of them among the listed ones, so the three missions stay and
		// the extra rows appear after them.
		for (long id = 901; id <= 905; id++) {
			user.realizedMissionIds.add(id);
		}
		phone.comeBack();
		// The first list shows its one tip (a screen shows one at most); the next one can show
		// the offer-wall tip.
		missions();
		phone.tap(R.id.did_you_know__close_button);
		phone.back();
		final ListMissionsActivity list = missions();
		// Six rows: the three missions, then the secondary row, the SponsorPay row and the Aarki
		// row at positions 3, 4 and 5.
		assertEquals(6, rows(list).getCount());
		assertTrue(row(list, 3).isGiftizSecondaryMissionsFakeMission());
		assertTrue(row(list, 4).isSponsorPayFakeMission());
		assertTrue(row(list, 5).isAarkiFakeMission());

		// Both offer walls open and come back to the list; the second visit brings a tip.
		tapRow(list, 4);
		assertEquals(OfferWallActivity.class.getName(), phone.lastStarted().getComponent().getClassName());
		phone.until(() -> phone.top() == list);
		// No tip follows the first offer-wall visit; the tip appears on the second visit to the
		// same wall, after the Aarki one.
		assertEquals(null, list.findViewById(R.id.did_you_know));
		tapRow(list, 5);
		assertEquals(AarkiOfferActivity.class.getName(), phone.lastStarted().getComponent().getClassName());
		tapRow(list, 4);
		phone.until(() -> phone.top() == list && list.findViewById(R.id.did_you_know) != null);
		// The tip's string resource is formatted with "?" as its argument.
		assertEquals(list.getString(R.string.did_you_know__offerwall, "?"), ((TextView) list.findViewById(R.id.did_you_know__txt)).getText().toString());
		phone.tap(R.id.did_you_know__close_button);

		// The secondary row opens the secondary list; a tap there sends the user to the app.
		tapRow(list, 3);
		// The secondary list is another ListMissionsActivity, so it is told apart from the first
		// by being a different instance.
		phone.until(() -> phone.top() instanceof ListMissionsActivity && phone.top() != list);
		ListMissionsActivity secondary = (ListMissionsActivity) phone.top();
		assertEquals(201, row(secondary, 0).id);
		tapRow(secondary, 0);
		Intent view = phone.lastStarted();
		assertEquals("market://details?id=com.example.easynotes", view.getDataString());
		// The wait checks only the last recorded download, which must be that of mission 201.
		phone.until(() -> !server.missionDownloads.isEmpty() && server.missionDownloads.get(server.missionDownloads.size() - 1)[1].equals(201L));
	}

	@Test
	public void missionDetailAcceptsAndRecordsTheDownload() throws Exception {
		phone.signedIn("detail@mail.example");
		long userId = server.userByEmail("detail@mail.example").id;
		ListMissionsActivity list = missions();
		tapRow(list, 0);
		phone.until(() -> phone.top() instanceof DetailMissionActivity);
		DetailMissionActivity detail = (DetailMissionActivity) phone.top();
		assertEquals("Garden Puzzle", ((TextView) detail.findViewById(R.id.mission_appname)).getText().toString());
		assertEquals("Finish level 3", ((TextView) detail.findViewById(R.id.mission_objective)).getText().toString());
		assertEquals("A puzzle game.", ((TextView) detail.findViewById(R.id.mission_description)).getText().toString());
		assertEquals("40", ((TextView) detail.findViewById(R.id.mission_xp_rewards)).getText().toString());

		phone.tap(R.id.mission_play_store_button);
		// The store button first shows a first-time helper, and closing it starts the store
		// intent; the link carries the user id read above as its referrer.
		phone.tap(R.id.first_time_helper__close_button);
		Intent view = phone.lastStarted();
		assertEquals("market://details?id=com.example.gardenpuzzle&referrer=" + userId, view.getDataString());
		phone.until(() -> {
			for (Object[] download : server.missionDownloads) {
				// This flow records the download with FALSE as its third element, where the
				// get-giftiz list records TRUE.
				if (download[0].equals(userId) && download[1].equals(101L) && Boolean.FALSE.equals(download[2])) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void incompatibleMissionIsHiddenAndTheListReloads() throws Exception {
		phone.signedIn("incompatible@mail.example");
		final ListMissionsActivity list = missions();
		tapRow(list, 1);
		phone.until(() -> phone.top() instanceof DetailMissionActivity);
		phone.tap(R.id.mission_incompatible);
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		phone.until(() -> phone.top() == list);
		// Row 1 was mission 102; once it is hidden the list reloads with two rows, 103 moves up to
		// row 1, and the one footer view stays.
		assertEquals(2, rows(list).getCount());
		assertEquals(103, row(list, 1).id);
		assertEquals(1, list.getListView().getFooterViewsCount());
	}

	@Test
	public void missionStartedLongAgoShowsTheTimerAndItsReportMail() throws Exception {
		// The user started mission 102 six minutes ago; its app is not installed.
		RuntimeEnvironment.getApplication().getSharedPreferences("MISSIONS_STARTED", 0).edit()
				.putLong("102", System.currentTimeMillis() - 6 * 60 * 1000).commit();
		phone.signedIn("timer@mail.example");
		ListMissionsActivity list = missions();
		tapRow(list, 1);
		phone.until(() -> phone.top() instanceof DetailMissionActivity);
		// With mission 102 started six minutes earlier and its app absent, its detail screen shows
		// the timer.
		assertEquals(View.VISIBLE, phone.top().findViewById(R.id.mission_detail__timer).getVisibility());
		phone.tap(R.id.mission_detail__timer);
		assertEquals(list.getString(R.string.mission_in_progress), Phone.dialogMessage());
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// The app starts a chooser, and the mail intent is carried as its EXTRA_INTENT.
		Intent mail = phone.lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(list.getString(R.string.mission_in_progress_report_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("I did the mission of Weather Plus but got no XP."));
	}

	@Test
	public void startedMissionWhoseAppIsInstalledIsCreditedWithCongrats() throws Exception {
		// The user started mission 103 six minutes ago, and its app is now on the phone.
		RuntimeEnvironment.getApplication().getSharedPreferences("MISSIONS_STARTED", 0).edit()
				.putLong("103", System.currentTimeMillis() - 6 * 60 * 1000).commit();
		// Mission 103's app is put on the phone through the shadow package manager before sign-in,
		// so the app finds it installed when home loads.
		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.quickrace";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);

		final HomeActivity home = phone.signedIn("complete@mail.example");
		final View greetings = home.findViewById(R.id.user_bar__greetings_mission);
		phone.until(() -> greetings.getVisibility() == View.VISIBLE);
		assertTrue(server.userByEmail("complete@mail.example").realizedMissionIds.contains(103L));
		// Dismissing the mission greeting brings the new-level greeting, and dismissing that one
		// updates the XP bar to 60 of 150.
		greetings.performClick();
		final View newLevel = home.findViewById(R.id.user_bar__greetings_new_level);
		phone.until(() -> newLevel.getVisibility() == View.VISIBLE);
		newLevel.performClick();
		phone.until(() -> "60 / 150 XP".equals(((TextView) home.findViewById(R.id.user_bar__xp)).getText().toString()));
		assertFalse(greetings.getVisibility() == View.VISIBLE);
	}
}
