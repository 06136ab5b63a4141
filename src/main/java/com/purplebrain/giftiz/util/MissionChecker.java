/*
 * Looks for missions whose app is now installed and whose completion has not yet been simulated,
 * and schedules a completion request for them. Primary missions are scanned first, then secondary
 * ones. A mission qualifies only if MissionsStartProxy says its timer is shown,
 * MissionsCompleteSimulatedProxy has no record of it, and PackageManager finds its package. At
 * most one request is scheduled per list, so one call sends at most two.
 */
package com.purplebrain.giftiz.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.network.requests.SimulateMissionCompleteRequest;
import com.purplebrain.giftiz.proxy.MissionsCompleteSimulatedProxy;
import com.purplebrain.giftiz.proxy.MissionsProxy;
import com.purplebrain.giftiz.proxy.MissionsStartProxy;

import java.util.List;

public class MissionChecker {
	public static void checkMissions(Context c) {
		List<Mission> primaryMissions = MissionsProxy.getActiveMissionsAvailable(c);
		checkMissions(c, primaryMissions);
		List<Mission> secondaryMissions = MissionsProxy.getActiveSecondaryMissionsAvailable(c);
		checkMissions(c, secondaryMissions);
	}

	private static void checkMissions(Context c, List<Mission> missions) {
		// Missions are tried in list order, so the first qualifying mission in each list wins.
		for (Mission m : missions) {
			if (MissionsStartProxy.shouldDisplayTimer(c, m)
					&& !MissionsCompleteSimulatedProxy.hasAlreadySimulatedMissionComplete(c, m.id)) {
				if(appIsInstalledOnDevice(c, m.appPackage)) {
					sendSimulateMissionCompleteRequest(c, m);
					// Leaves only this list's loop. The public method still goes on to scan the
					// secondary list.
					break;
				}
			}
		}
	}

	private static boolean appIsInstalledOnDevice(Context c, String appPackage) {
		try {
			// getApplicationInfo throws NameNotFoundException when the package is not installed,
			// which is the only way this returns false.
			c.getPackageManager().getApplicationInfo(appPackage, 0 );
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static void sendSimulateMissionCompleteRequest(Context c, Mission m) {
		SimulateMissionCompleteRequest req = new SimulateMissionCompleteRequest();
		req.setMissionId(m.id);
		req.setContext(c);
		// The request is scheduled, not run here. The mission id and context must be set before
		// scheduling.
		req.schedule();
	}
}
