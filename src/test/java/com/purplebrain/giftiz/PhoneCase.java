package com.purplebrain.giftiz;

import com.purplebrain.giftiz.server.GiftizServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tests of the jobs: each starts on a phone with the app installed and the server stand-in
 * running, and ends with the app's data cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneCase {

	protected Phone phone;
	protected GiftizServer server;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		server = Phone.server();
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("facebook.me");
		phone.clearData();
	}
}
