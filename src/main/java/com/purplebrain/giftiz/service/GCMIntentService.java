/*
 * Handles GCM events: registration and unregistration are sent to the server as PUT and DELETE
 * GCMRegistrationRequest calls, and each push message is routed by its "type" extra to one of
 * three notification builders. Type 0 posts a scratch-ticket notice under a fixed id, so a newer
 * one replaces the older one. Type 1 first forces a parameters refresh, then checks the mission
 * cache and the user's realized missions, downloads the mission icon if needed, and posts. Type 2
 * posts a generic notice. All of them open HomeActivity and take their ticker, title and text from
 * the message extras.
 */
package com.purplebrain.giftiz.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.HomeActivity;
import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.network.requests.GCMRegistrationRequest;
import com.purplebrain.giftiz.network.requests.IconRequest;
import com.purplebrain.giftiz.network.requests.ParametersRequest;
import com.purplebrain.giftiz.proxy.IconProxy;
import com.purplebrain.giftiz.proxy.MissionsProxy;
import com.purplebrain.giftiz.proxy.ParametersProxy;
import com.purplebrain.giftiz.proxy.SettingsProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.util.GCMHelper;
import com.purplebrain.giftiz.util.GLog;
import com.purplebrain.giftiz.util.ScratchTicketHelper;

import java.util.Random;

/**
 * Silences lint's InlinedApi warning, which concerns constants such as FLAG_ACTIVITY_CLEAR_TASK
 * that are inlined from newer API levels.
 */
@SuppressLint("InlinedApi")
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * notify is given only this id; the mission and custom paths use random ids instead, so their
	 * notifications stack while a new ticket notice replaces the previous one.
	 */
	private final static int NEW_SCRATCH_TICKET_AVAILABLE_ID = 0;
	private final static int NEW_MISSION_AVAILABLE_ID = 1;
	private final static int CUSTOM_NOTIF_ID = 2;

	public GCMIntentService() {
		// The base service is given GCMHelper.SENDER_ID as the sender it registers for.
		super(GCMHelper.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		GLog.i("onRegistered regId : " + regId);

		// The new registration id is passed to the server through a scheduled PUT request so
		// pushes can reach this device.
		GCMRegistrationRequest req = new GCMRegistrationRequest();
		req.setContext(this);
		req.setMode(GCMRegistrationRequest.GCMRegistrationRequestMode.PUT);
		req.setRegistrationId(regId);
		req.schedule();
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		GLog.i("onUnregistered regId : " + regId);

		GCMRegistrationRequest req = new GCMRegistrationRequest();
		req.setContext(this);
		// The DELETE request carries no registration id, unlike the PUT in onRegistered.
		req.setMode(GCMRegistrationRequest.GCMRegistrationRequestMode.DELETE);
		req.schedule();
	}

	@Override
	protected void onError(Context context, String errorId) {
		GLog.e("Error GCM : " + errorId);
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {
		GLog.i("onMessage GCM : title=" + intent.getStringExtra("title"));

		// The "type" extra arrives as a string; if it is missing or not numeric, Integer.valueOf
		// throws NumberFormatException. Values other than 0, 1 and 2 are ignored.
		int type = Integer.valueOf(intent.getStringExtra("type"));
		if (type == 0) {
			ScratchTicketHelper.ScratchTicketStatus status = ScratchTicketHelper.getScratchTicketStatus(context);
			// The ticket notice needs both the user's opt-in and shouldShowTicket; the same status
			// also supplies the image used as the large icon.
			if (SettingsProxy.getWantsNotifForTicket(context) && status.shouldShowTicket) {
				handleNewScratchNotification(context, intent, status);
			}
		} else if (type == 1) {
			handleNewMissionNotification(context, intent);
		} else if (type == 2) {
			handleCustomNotification(context, intent);
		}

	}

	private void handleNewScratchNotification(Context context, Intent intent, ScratchTicketHelper.ScratchTicketStatus status) {
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 and the same target are used in all three builders, so they share one
		// PendingIntent, and FLAG_UPDATE_CURRENT updates it in place.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Resources res = context.getResources();
		Bitmap bmp = BitmapFactory.decodeResource(res, status.buttonImageId);
		// The large icon is scaled 12 pixels smaller than the system large-icon size in each
		// dimension; for example, a 64-pixel width gives a 52-pixel bitmap.
		bmp = Bitmap.createScaledBitmap(bmp, res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width) - 12,
				res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height) - 12, true);

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent).setSound(soundUri).setSmallIcon(R.drawable.notification).setLargeIcon(bmp)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true).setTicker(intent.getStringExtra("ticker"))
				.setContentTitle(intent.getStringExtra("title")).setContentText(intent.getStringExtra("text"));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NEW_SCRATCH_TICKET_AVAILABLE_ID, builder.build());
	}

	private void handleNewMissionNotification(final Context context, final Intent intent) {
		// The checks run only in didFinishUpdate, after forceUpdateParameters reports completion,
		// and they read the mission and user caches at that moment.
		ParametersProxy.forceUpdateParameters(context, new ParametersRequest.ParametersDelegate() {

			@Override
			public void didFinishUpdate() {
				boolean missionAvailable = false;
				// The id arrives as a string extra; if it is missing or malformed, Long.valueOf
				// throws and no notification is posted.
				long missionId = Long.valueOf(intent.getStringExtra("missionId"));
				// This loop and the next one only set a flag on a match and keep scanning, so
				// duplicate ids give the same result.
				for (Mission m : MissionsProxy.getAllMissionsFromCache(context)) {
					if (m.id == missionId) {
						missionAvailable = true;
					}
				}
				boolean missionAlreadyRealized = false;
				for (long realizedMissionId : UserProxy.getUserFromCache(context).getRealizedMissionIds()) {
					if (realizedMissionId == missionId) {
						missionAlreadyRealized = true;
					}
				}

				if (missionAvailable && !missionAlreadyRealized) {
					Mission mission = MissionsProxy.getMissionForId(context, missionId);
					// Missions worth more than 200 xp are always announced; others only when the
					// user wants free-mission notifications. For example, xpReward 150 with that
					// setting off posts nothing.
					if (mission.xpReward > 200 || SettingsProxy.getWantsNotifForFreeMission(context)) {
						prepareNewMissionNotification(context, intent);
					}
				}

			}
		});
	}

	private void prepareNewMissionNotification(final Context context, final Intent intent) {
		final long missionId = Long.valueOf(intent.getStringExtra("missionId"));

		// When the icon is absent, it is downloaded first and the notification is posted from the
		// download callback, so showNewMissionNotification can read it from IconProxy. Otherwise
		// the notification is shown at once.
		if (!IconProxy.iconExists(context, IconProxy.IconType.MISSION, missionId)) {
			IconProxy.requestIconWithDelegate(context, IconProxy.IconType.MISSION, missionId, new IconRequest.IconRequestDelegate() {

				@Override
				public void didFinishDownloadingIcon() {
					showNewMissionNotification(context, intent, missionId);
				}
			});
		} else {
			showNewMissionNotification(context, intent, missionId);
		}
	}

	private void showNewMissionNotification(Context context, Intent intent, long missionId) {
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Resources res = context.getResources();
		// This reads the icon that prepareNewMissionNotification made sure exists, then scales it
		// like the other large icons.
		Bitmap bmp = IconProxy.getIcon(context, IconProxy.IconType.MISSION, missionId);
		bmp = Bitmap.createScaledBitmap(bmp, res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width) - 12,
				res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height) - 12, true);

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent).setSound(soundUri).setSmallIcon(R.drawable.notification).setLargeIcon(bmp)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true).setTicker(intent.getStringExtra("ticker"))
				.setContentTitle(intent.getStringExtra("title")).setContentText(intent.getStringExtra("text"));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A random id gives each mission its own notification instead of replacing an earlier one.
		nm.notify(new Random().nextInt(), builder.build());
	}

	private void handleCustomNotification(Context context, Intent intent) {
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Resources res = context.getResources();
		// The app's own icon is the large image here, because custom messages supply no image id.
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.icon);
		bmp = Bitmap.createScaledBitmap(bmp, res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width) - 12,
				res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height) - 12, true);

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent).setSound(soundUri).setSmallIcon(R.drawable.notification).setLargeIcon(bmp)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true).setTicker(intent.getStringExtra("ticker"))
				.setContentTitle(intent.getStringExtra("title")).setContentText(intent.getStringExtra("text"));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(new Random().nextInt(), builder.build());
	}
}
