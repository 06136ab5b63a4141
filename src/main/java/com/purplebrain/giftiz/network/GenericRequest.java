/*
 * Base class for background HTTP calls. A subclass supplies doInBackground() and a priority, and
 * schedule() hands the object to one of two shared executors, which then call run(). When
 * doInBackground() throws, run() starts a helper thread. That thread sleeps for a delay that grows
 * with the attempt count and then calls schedule() again, so one instance can run up to ten times.
 * The protected helpers open HttpURLConnection objects with fixed timeouts, gzip negotiation and
 * an optional UTF-8 JSON body, and read the reply back as text, unzipping it when the server marks
 * it gzip-encoded. The attempt counter nbTry is shared state across retries, and the caller must
 * set the context.
 */
package com.purplebrain.giftiz.network;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.purplebrain.giftiz.util.GLog;
import com.purplebrain.giftiz.util.StreamUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;

public abstract class GenericRequest implements Runnable {

	/**
	 * HTTP status codes that subclasses compare against getResponseCode().
	 */
	public static final int HTTP_OK = 200;
	public static final int HTTP_CREATED = 201;
	public static final int HTTP_NO_CONTENT = 204;
	public static final int HTTP_BAD_REQUEST = 400;
	public static final int HTTP_FORBIDDEN = 403;
	public static final int HTTP_SERVER_ERROR = 500;
	/**
	 * Connect and read timeouts in milliseconds: 30 s for normal connections and 12 s for the fast
	 * variant.
	 */
	private static final int TIME_OUT = 30000;
	private static final int TIME_OUT_FAST = 12000;

	/**
	 * Shared by every instance. Up to three normal-priority requests run at once, while
	 * low-priority ones run one at a time, in submission order, on a single thread.
	 */
	private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
	private static final ExecutorService lowPriorityExecutorService = Executors.newSingleThreadScheduledExecutor();
	private Context context;
	/**
	 * Counts how many times schedule() has been called on this instance, including the attempt now
	 * queued, so it is 1 during the first run.
	 */
	private int nbTry = 0;

	/**
	 * The counter goes up before queuing. rescheduleAfterWaiting() reads it to pick the delay and
	 * to stop after the tenth attempt.
	 */
	public void schedule() {
		nbTry++;
		if (isLowPriorityRequest()) {
		    lowPriorityExecutorService.execute(this);
		}
		else {
		    executorService.execute(this);
		}
	}

	@Override
	public void run() {
		// Any exception escaping doInBackground() is logged and triggers a delayed retry. A
		// subclass that catches all of its own errors is never retried.
		try {
			GLog.i("LaunchRequest : " + getClass().getSimpleName() + " - " + this);
			doInBackground();
			GLog.i("Request Ok : " + getClass().getSimpleName());
		}
		catch (Exception e) {
			GLog.i("Exception in Request : " + getClass().getSimpleName());
			rescheduleAfterWaiting();
		}
	}

	/**
	 * False = high priority, True = low priority.
	 * @return boolean
	 */
	protected abstract boolean isLowPriorityRequest();

	protected abstract void doInBackground() throws MalformedURLException, IOException, JSONException, NetworkErrorException;

	/**
	 * A retry is queued only while nbTry is below 10, so attempts 1 to 10 can run and a failure on
	 * attempt 10 is dropped. The wait happens on a new plain thread, so no executor thread is
	 * blocked while it sleeps.
	 */
	private void rescheduleAfterWaiting() {
		if (nbTry < 10) {
			final int sleepTime = getSleepTime();
			GLog.i("Request sleeps " + sleepTime + "ms before #" + (nbTry+1) + " try : " + getClass().getSimpleName());
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(sleepTime);
					}
					catch (InterruptedException e) {};
					schedule();
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Delay before the next attempt, chosen by the attempt that just failed. After attempt 1 it
	 * waits 1 s, after attempt 5 it waits 60 s, and after attempt 9 it takes the default of
	 * 3600000 ms, one hour.
	 */
	private int getSleepTime() {
		int result;
		switch(nbTry) {
			case 1: result = 1000;
					break;
			case 2: result = 3000;
					break;
			case 3: result = 8000;
					break;
			case 4: result = 21000;
					break;
			case 5: result = 60000;
					break;
			case 6: result = 180000;
					break;
			case 7: result = 480000;
					break;
			case 8: result = 1260000;
					break;
			default: result = 3600000;
		}
		return result;
	}
	
	/**
	 * Configures the connection without connecting: timeouts, redirects, no caching and the method
	 * are set here. The caller starts the exchange by writing a body or asking for the response
	 * code.
	 */
	private HttpURLConnection createGenericConnection(URL url, String methodString) throws IOException {
		HttpURLConnection urlConnection;
		urlConnection = (HttpURLConnection)url.openConnection();
		urlConnection.setConnectTimeout(TIME_OUT);
		urlConnection.setReadTimeout(TIME_OUT);
		urlConnection.setInstanceFollowRedirects(true);
		urlConnection.setUseCaches(false);
		urlConnection.setAllowUserInteraction(false);
		// Advertises gzip support; getUnzippedInputStream() undoes the compression when the server
		// answers with that encoding.
		urlConnection.setRequestProperty("Accept-Encoding", "gzip");
		urlConnection.setDoInput(true);
		urlConnection.setRequestMethod(methodString);
		return urlConnection;
	}

	/**
	 * Same settings as createGenericConnection() but with the 12 s timeouts, so a stalled call
	 * fails and reaches the retry path sooner.
	 */
	private HttpURLConnection createFastGenericConnection(URL url, String methodString) throws IOException {
		HttpURLConnection urlConnection;
		urlConnection = (HttpURLConnection)url.openConnection();
		urlConnection.setConnectTimeout(TIME_OUT_FAST);
		urlConnection.setReadTimeout(TIME_OUT_FAST);
		urlConnection.setInstanceFollowRedirects(true);
		urlConnection.setUseCaches(false);
		urlConnection.setAllowUserInteraction(false);
		urlConnection.setRequestProperty("Accept-Encoding", "gzip");
		urlConnection.setDoInput(true);
        urlConnection.setRequestMethod(methodString);
        return urlConnection;
    }
    
    protected HttpURLConnection createGetConnection(URL url) throws IOException {
		return createGenericConnection(url, "GET");
	}

	protected HttpURLConnection createDeleteConnection(URL url) throws IOException {
		return createGenericConnection(url, "DELETE");
	}

	/**
	 * The body is sent before this returns, so the caller only has to read the response.
	 */
	protected HttpURLConnection createPutConnection(URL url, String content) throws IOException {
	    HttpURLConnection urlConnection;
	    urlConnection = createGenericConnection(url, "PUT");
	    addContentToConnection(urlConnection, content);
	    return urlConnection;
	}

	/**
	 * For PUT user_create_or_login: fail fast if too long.
	 * @param url
	 * @param content
	 * @return HttpURLConnection
	 * @throws IOException
	 */
	protected HttpURLConnection createFastPutConnection(URL url, String content) throws IOException {
		HttpURLConnection urlConnection;
		urlConnection = createFastGenericConnection(url, "PUT");
		addContentToConnection(urlConnection, content);
		return urlConnection;
	}

	protected HttpURLConnection createPostConnection(URL url, String content) throws IOException {
		HttpURLConnection urlConnection;
		urlConnection = createGenericConnection(url, "POST");
		addContentToConnection(urlConnection, content);
		return urlConnection;
	}

	/**
	 * setDoOutput() and setFixedLengthStreamingMode() must be called before getOutputStream(),
	 * which is why they come first. The declared length is the UTF-8 byte count, not the character
	 * count: "é" is one char but two bytes. Closing the stream sends the body.
	 */
	protected void addContentToConnection(HttpURLConnection urlConnection, String content) throws IOException {
		urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		urlConnection.setDoOutput(true);
		urlConnection.setFixedLengthStreamingMode(content.getBytes("UTF-8").length);
		OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	protected String getResponseAsString(HttpURLConnection urlConnection) throws IOException {
		InputStream inputStream = getUnzippedInputStream(urlConnection);
		return StreamUtil.readStream(inputStream);
	}

	/**
	 * Only an exact "gzip" Content-Encoding wraps the stream in GZIPInputStream; any other value,
	 * or none, returns the raw stream.
	 */
	protected InputStream getUnzippedInputStream(HttpURLConnection urlConnection) throws IOException {
		InputStream inputStream = urlConnection.getInputStream();
		if ("gzip".equals(urlConnection.getContentEncoding())) {
			inputStream = new GZIPInputStream(inputStream);
		}
		return inputStream;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Subclasses read the context through getContext(), so it must be set before scheduling and
	 * before any configure step that uses it.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

}
