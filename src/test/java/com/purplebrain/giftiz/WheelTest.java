/*
 * Exercises the gift list and the spin wheel against the test server, and picks the spin outcomes
 * through the server's spinWeights map. A test signs in and opens the gift list. spinWheel then
 * finds a gift's row by id, clicks it, closes the jackpot helper if it is shown and attaches the
 * shared BitmapSurfaceHolder so the wheel has somewhere to draw. drag simulates a fast swipe on
 * the wheel, and serverDraws sets the weights so that only one outcome can come up. After each
 * test, releaseWheel detaches the surface and puts every weight back to 1.
 */
package com.purplebrain.giftiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.purplebrain.giftiz.activity.ListGiftsActivity;
import com.purplebrain.giftiz.activity.SpinWheelActivity;
import com.purplebrain.giftiz.activity.wheel.Wheel;
import com.purplebrain.giftiz.activity.wheel.WheelType;
import com.purplebrain.giftiz.database.model.Gift;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.server.GiftizServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * The gift list, spinning the wheel for a gift, and changing wheel. The phone's display gives the
 * wheel a surface whose frames are drawn into a bitmap.
 */
public class WheelTest extends PhoneCase {

	/**
	 * The wheel attached by the latest spinWheel call; it stays null in tests that never open a
	 * wheel, which releaseWheel checks.
	 */
	private Wheel wheel;
	/**
	 * One holder for the whole test; each wheel it is handed to draws into the same frame bitmap.
	 */
	private final SurfaceHolder surface = new BitmapSurfaceHolder();

	/**
	 * Detaches the surface so the wheel stops drawing, and gives every outcome a weight of 1 again
	 * so that later spins can draw any outcome.
	 */
	@After
	public void releaseWheel() throws Exception {
		if (wheel != null) {
			wheel.surfaceDestroyed(surface);
		}
		for (String outcome : server.spinWeights.keySet()) {
			server.spinWeights.put(outcome, 1);
		}
	}

	private ListGiftsActivity gifts(String email) throws Exception {
		phone.signedIn(email);
		phone.tap(R.id.home__win_gifts);
		phone.until(() -> phone.top() instanceof ListGiftsActivity);
		return (ListGiftsActivity) phone.top();
	}

	/**
	 * The ListView wraps the app's adapter for its headers; positions here index the wrapped
	 * adapter, so position 0 is the first gift row.
	 */
	private static Gift row(ListGiftsActivity list, int position) {
		return (Gift) ((HeaderViewListAdapter) list.getListView().getAdapter()).getWrappedAdapter().getItem(position);
	}

	/**
	 * The gift id must be in the list: the scan below has no end check.
	 */
	private SpinWheelActivity spinWheel(ListGiftsActivity list, long giftId) throws Exception {
		ListView view = list.getListView();
		int position = 0;
		while (row(list, position).id != giftId) {
			position++;
		}
		view.performItemClick(view, position, position);
		phone.until(() -> phone.top() instanceof SpinWheelActivity);
		SpinWheelActivity activity = (SpinWheelActivity) phone.top();
		// The jackpot helper covers the wheel only while it is visible, so it is closed only then,
		// and later calls in the same test skip it.
		if (activity.findViewById(R.id.first_time_helper__spin_wheel_help_jackpot).getVisibility() == View.VISIBLE) {
			phone.tap(R.id.first_time_helper__wheel_jackpot_close_button);
		}
		wheel = (Wheel) activity.findViewById(R.id.spin_wheel__wheel);
		// The wheel gets its surface here, not from a real display; every later surfaceDestroyed
		// must be passed this same holder.
		wheel.surfaceCreated(surface);
		return activity;
	}

	/** Only this outcome can be drawn by the server's wheel. */
	private void serverDraws(String outcome) {
		// Weight 1 for the chosen outcome and 0 for every other; an outcome missing from the map
		// leaves all weights at 0.
		for (String each : server.spinWeights.keySet()) {
			server.spinWeights.put(each, each.equals(outcome) ? 1 : 0);
		}
	}

	/** A fast downward drag on the wheel, the left half of the screen; true when the wheel's help came first. */
	private boolean drag(SpinWheelActivity activity) throws Exception {
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		long now = SystemClock.uptimeMillis();
		// All three events share one timestamp, which makes the swipe fast; on a display 480 high
		// the move lands at y 120 and the release at y 432.
		wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, height / 4, 0));
		wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, height * 0.9f, 0));
		phone.run(100);
		// The wheel help appears only after a drag, and only once, so the return value lets a test
		// assert on which drag it came.
		if (activity.findViewById(R.id.first_time_helper__wheel).getVisibility() == View.VISIBLE) {
			phone.tap(R.id.first_time_helper__close_button);
			return true;
		}
		return false;
	}

	private void untilShown(final SpinWheelActivity activity, final int id) throws Exception {
		phone.until(() -> activity.findViewById(id).getVisibility() == View.VISIBLE);
	}

	@Test
	public void giftListShowsWinnableGiftsAndAlertsOnLockedOnes() throws Exception {
		ListGiftsActivity list = gifts("gifts@mail.example");
		assertEquals(View.VISIBLE, list.findViewById(R.id.first_time_helper__gifts).getVisibility());
		phone.tap(R.id.first_time_helper__close_button);
		assertEquals(View.GONE, list.findViewById(R.id.first_time_helper__gifts).getVisibility());

		// One free gift at a time, then the real gifts.
		assertEquals(3, ((HeaderViewListAdapter) list.getListView().getAdapter()).getWrappedAdapter().getCount());
		assertEquals(1, row(list, 0).id);
		assertEquals(8, row(list, 2).id);
		ListView view = list.getListView();
		// Clicking the locked gift opens a dialog that names the level it needs, and the list
		// stays on top.
		view.performItemClick(view, 2, 2);
		phone.run(100);
		assertEquals("Reach level 5 to win Headphones.", Phone.dialogMessage());
		assertTrue(phone.top() instanceof ListGiftsActivity);
	}

	@Test
	public void giftListShowsAgainWhenAGiftComesBack() throws Exception {
		phone.signedIn("allwon@mail.example");
		GiftizServer.User user = server.userByEmail("allwon@mail.example");
		// Marks all eight gifts as won on the server before the app comes back, so the list shows
		// its no-more-gift view.
		for (long id = 1; id <= 8; id++) {
			user.wonGiftIds.add(id);
		}
		phone.comeBack();
		phone.tap(R.id.home__win_gifts);
		phone.until(() -> phone.top() instanceof ListGiftsActivity);
		ListGiftsActivity list = (ListGiftsActivity) phone.top();
		assertEquals(View.VISIBLE, list.findViewById(R.id.gift_no_more_gift).getVisibility());

		// The server gives a gift back: the next visit, more than a "tur" later, brings it with
		// the user infos, and the visit after shows the list.
		user.wonGiftIds.remove(7L);
		// The app checks the server again only after this real-time wait, and the list is read
		// only after the second switch away.
		Thread.sleep(1100);
		phone.switchAway(2000);
		phone.settle();
		phone.switchAway(100);
		assertEquals(View.VISIBLE, list.getListView().getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.gift_no_more_gift).getVisibility());
	}

	@Test
	public void spinsActOnEachResultOfTheServer() throws Exception {
		final SpinWheelActivity activity = spinWheel(gifts("spin@mail.example"), 7);
		GiftizServer.User user = server.userByEmail("spin@mail.example");

		serverDraws("XP10");
		// The first drag of the test shows the wheel help first, so drag returns true here.
		assertTrue(drag(activity));
		untilShown(activity, R.id.spin_wheel__greetings_basic);
		activity.findViewById(R.id.spin_wheel__greetings_basic).performClick();
		phone.until(() -> "10 / 50 XP".equals(((TextView) activity.findViewById(R.id.user_bar__xp)).getText().toString()));
		assertEquals(10, user.xp);
		// One spin costs one giftiz, so the server is left with 2 and the user's XP is 10.
		assertEquals(2, user.giftiz);

		serverDraws("GIFTIZ");
		assertFalse(drag(activity));
		untilShown(activity, R.id.spin_wheel__congrats_giftiz);
		assertEquals("1", ((TextView) activity.findViewById(R.id.spin_wheel__congrats_giftiz_number)).getText().toString());
		activity.findViewById(R.id.spin_wheel__congrats_giftiz).performClick();
		// That spin costs one giftiz and wins one back, so the bar reads 2 again.
		phone.until(() -> "2".equals(((TextView) activity.findViewById(R.id.user_bar__giftiz)).getText().toString()));

		// Back while the wheel turns asks first.
		serverDraws("LOSE");
		drag(activity);
		// Back during the spin asks for confirmation; once accepted, the lost spin leaves the
		// server at 1 and the wheel picker is enabled again.
		phone.back();
		assertEquals(activity.getString(R.string.spin_wheel__back_pressed), Phone.dialogMessage());
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		phone.until(() -> user.giftiz == 1 && activity.findViewById(R.id.spin_wheel__picker).isEnabled());

		serverDraws("JACKPOT");
		drag(activity);
		untilShown(activity, R.id.spin_wheel__explications);
		assertEquals("Gift card $6", ((TextView) activity.findViewById(R.id.spin_wheel__explications_gift)).getText().toString());
		assertEquals("spin@mail.example", ((TextView) activity.findViewById(R.id.spin_wheel__explications_email)).getText().toString());
		// The jackpot screen names the gift and the user's email, and the server records gift 7 as
		// won.
		assertTrue(user.wonGiftIds.contains(7L));
		activity.findViewById(R.id.spin_wheel__explications).performClick();
		phone.until(() -> phone.top() instanceof ListGiftsActivity);
	}

	@Test
	public void refusedSpinsShowTheirDialogAndGiveTheGiftizBack() throws Exception {
		final SpinWheelActivity activity = spinWheel(gifts("refusedspin@mail.example"), 7);
		GiftizServer.User user = server.userByEmail("refusedspin@mail.example");

		String key = user.sharedKey;
		// With the wrong shared key the server refuses the spin as forbidden; after the key is
		// restored, the bar still shows 3, so the refused spin cost nothing.
		user.sharedKey = "another";
		drag(activity);
		phone.until(() -> activity.getString(R.string.forbidden).equals(Phone.dialogMessage()));
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		user.sharedKey = key;
		assertEquals("3", ((TextView) activity.findViewById(R.id.user_bar__giftiz)).getText().toString());

		// The seventh catalog gift, given no stock, produces the sold-out dialog; its stock is set
		// back to 3 even if the wait fails.
		JSONObject gift = server.catalog.getJSONArray("gifts").getJSONObject(6);
		gift.put("stock", 0);
		try {
			drag(activity);
			phone.until(() -> "All the Gift card $6 were won today: come back tomorrow!".equals(Phone.dialogMessage()));
			phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		} finally {
			gift.put("stock", 3);
		}

		// With the server stopped the spin gets a request error; the server is restarted even if
		// the wait fails.
		server.stop();
		try {
			drag(activity);
			phone.until(() -> activity.getString(R.string.spin_wheel__request_error).equals(Phone.dialogMessage()));
			phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		} finally {
			server.restart();
		}

		// With no giftiz left on the server, the spin gives the no-more-giftiz error and the bar
		// reads 0.
		user.giftiz = 0;
		drag(activity);
		phone.until(() -> activity.getString(R.string.spin_wheel__no_more_giftiz_error).equals(Phone.dialogMessage()));
		assertEquals("0", ((TextView) activity.findViewById(R.id.user_bar__giftiz)).getText().toString());
	}

	@Test
	public void wonWheelCanBePickedForTheNextSpins() throws Exception {
		final SpinWheelActivity stone = spinWheel(gifts("picker@mail.example"), 1);
		serverDraws("JACKPOT");
		// A jackpot on free gift 1 wins the stone wheel, and the stone wheel becomes the current
		// wheel type.
		drag(stone);
		untilShown(stone, R.id.spin_wheel__greetings_free_gift);
		assertEquals(stone.getString(R.string.spin_wheel__stone_wheel), ((TextView) stone.findViewById(R.id.spin_wheel__greetings_free_gift_text_describe)).getText().toString());
		assertEquals(WheelType.STONE, UserProxy.getCurrentWheelType(stone));
		stone.findViewById(R.id.spin_wheel__greetings_free_gift).performClick();
		phone.until(() -> phone.top() instanceof ListGiftsActivity);
		// The old wheel is detached before the next spinWheel hands the same holder to a new
		// wheel.
		wheel.surfaceDestroyed(surface);

		// The next free gift gives four giftiz.
		final SpinWheelActivity free = spinWheel((ListGiftsActivity) phone.top(), 2);
		drag(free);
		untilShown(free, R.id.spin_wheel__congrats_giftiz);
		assertEquals("4", ((TextView) free.findViewById(R.id.spin_wheel__congrats_giftiz_number)).getText().toString());
		// The free gift's congratulation screen shows 4 giftiz, and the server total is then 5.
		assertEquals(5, server.userByEmail("picker@mail.example").giftiz);
		free.findViewById(R.id.spin_wheel__congrats_giftiz).performClick();
		phone.until(() -> phone.top() instanceof ListGiftsActivity);
		wheel.surfaceDestroyed(surface);

		final SpinWheelActivity activity = spinWheel((ListGiftsActivity) phone.top(), 7);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.spin_wheel__picker).getVisibility());
		phone.tap(R.id.spin_wheel__picker);
		final LinearLayout picker = (LinearLayout) activity.findViewById(R.id.spin_wheel__wheel_picker_screen);
		// The picker screen fills after the tap, so the test waits for its two choices; the first
		// is tagged WOOD.
		phone.until(() -> picker.getChildCount() == 2);
		assertEquals(WheelType.WOOD, picker.getChildAt(0).getTag());
		picker.getChildAt(0).performClick();
		phone.run(500);
		// Choosing the first choice makes WOOD the current wheel type and hides the picker.
		assertEquals(WheelType.WOOD, UserProxy.getCurrentWheelType(activity));
		assertEquals(View.GONE, picker.getVisibility());
	}

	/** The display's side of a surface: each frame is drawn into one bitmap. */
	private static class BitmapSurfaceHolder implements SurfaceHolder {
		private final Surface frameSurface = new Surface(new SurfaceTexture(0));
		private final Bitmap frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

		public void addCallback(Callback callback) {}
		public void removeCallback(Callback callback) {}
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Canvas lockCanvas() { return new Canvas(frame); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public void unlockCanvasAndPost(Canvas canvas) {}
		/**
		 * The frame rectangle matches the bitmap, so the wheel draws into an area the size of the
		 * bitmap.
		 */
		public Rect getSurfaceFrame() { return new Rect(0, 0, 800, 480); }
		public Surface getSurface() { return frameSurface; }
	}
}
