package com.purplebrain.giftiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: the server stand-in, then the launcher activity from the manifest's
 * launcher intent, run for a few seconds; prints the screen on top and the texts it shows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		phone.launch();
		phone.run(5000);
		System.out.println("On screen: " + phone.describe());
	}
}
