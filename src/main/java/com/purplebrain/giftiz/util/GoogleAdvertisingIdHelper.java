/*
 * Gets the advertising id by talking straight to the Play services binder, with no client library.
 * getAdvertisingIdInfo checks that the package exists, binds the service, and waits for the
 * connection callback to hand over the binder through a one-slot queue. readId then makes a raw
 * transaction and reads the id string from the reply. Once binding succeeds, the finally block
 * unbinds whether reading succeeds or throws.
 */
package com.purplebrain.giftiz.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Asks the device's Google Play services for the advertising id, through their advertising id
 * service. Must run off the main thread: it waits for the service. Without Google Play services
 * it throws.
 */
public class GoogleAdvertisingIdHelper {

	private static final String GMS_PACKAGE = "com.google.android.gms";
	private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static final class AdInfo {
		private final String advertisingId;

		AdInfo(String advertisingId) {
			this.advertisingId = advertisingId;
		}

		public String getId() {
			return advertisingId;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// Throws NameNotFoundException when the package is absent; the returned info is ignored,
		// because the call serves only as a presence check.
		context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

		// With a capacity of one, the callback's offer never blocks; a second binder is dropped if
		// the first has not been taken yet.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binders.offer(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(GMS_PACKAGE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("Google Play services advertising id service not available");
		}
		try {
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null) {
				throw new IOException("Google Play services advertising id service did not answer");
			}
			return new AdInfo(readId(binder));
		} finally {
			context.unbindService(connection);
		}
	}

	private static String readId(IBinder binder) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(SERVICE_INTERFACE);
			binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			// readException rethrows any exception the service wrote into the reply before the
			// string is read.
			reply.readException();
			return reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
