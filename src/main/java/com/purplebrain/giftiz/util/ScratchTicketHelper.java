/*
 * Chooses the scratch-ticket button state from a count of 0 to 3. The count drops as days pass
 * since the user's last mission, but only for users at level 7 or higher. When a new ticket can be
 * tried, the count is compared with the expected count stored in UserProxy. A drop gives a warning
 * state, and otherwise a badge state is shown. Without a new ticket, the plain "plus" states are
 * used. The stored expected count is the only state written here.
 */
package com.purplebrain.giftiz.util;

import android.content.Context;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.proxy.ParametersProxy;
import com.purplebrain.giftiz.proxy.UserProxy;

import java.util.Date;

public class ScratchTicketHelper {
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000, which still fits in the int arithmetic before widening to
	 * long.
	 */
	private static final long MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;



	public static ScratchTicketStatus getScratchTicketStatus(Context context) {
		if (UserProxy.canTryNewScratchTicket(context)) {
			int nbGiftiz = getNbGiftizToDisplay(context);

			int previousNbGiftiz = UserProxy.getCurrentExpectedGetGiftizNbGiftiz(context);
			// The stored count is only ever raised here, never lowered. After a drop, later calls
			// keep returning a warning as long as the count stays below the stored value.
			if (nbGiftiz > previousNbGiftiz) {
				UserProxy.setCurrentExpectedGetGiftizNbGiftiz(context, nbGiftiz);
			}
			if (nbGiftiz < previousNbGiftiz) {
				// No warning exists for 3. If the stored value exceeds 3, this switch falls
				// through to THREE_PLUS.
				switch (nbGiftiz) {
				case 0 : return ScratchTicketStatus.ZERO_WARNING;
				case 1 : return ScratchTicketStatus.ONE_WARNING;
				case 2 : return ScratchTicketStatus.TWO_WARNING;
				}
			} else {
				switch (nbGiftiz) {
				case 0 : return ScratchTicketStatus.ZERO_PLUS;
				case 1 : return ScratchTicketStatus.ONE_BADGE;
				case 2 : return ScratchTicketStatus.TWO_BADGE;
				case 3 : return ScratchTicketStatus.THREE_BADGE;
				}
			}
		} else {
			switch (getNbGiftizToDisplay(context)) {
			case 0 : return ScratchTicketStatus.ZERO_PLUS;
			case 1 : return ScratchTicketStatus.ONE_PLUS;
			case 2 : return ScratchTicketStatus.TWO_PLUS;
			case 3 : return ScratchTicketStatus.THREE_PLUS;
			}
		}
		return ScratchTicketStatus.THREE_PLUS;
	}

	private static int getNbGiftizToDisplay(Context context) {
		// The default is 3. A user with no recorded mission (a timestamp of 0) or a level below 7
		// always keeps 3.
		int nbGiftiz = 3;

		long lastMissionTimestamp = UserProxy.getUserFromCache(context).getLastMissionTimestamp();
		if (lastMissionTimestamp != 0) {
			long levelValue = ParametersProxy.getLevelValueForXp(context, UserProxy.getUserFromCache(context).getXp());
			if (levelValue >= 7) {
				// Integer division counts whole days only, so 2.5 days counts as 2.
				int nbDaysOutMission = (int) ((new Date().getTime() - lastMissionTimestamp) /  MILLISECONDS_IN_DAY);
				// The nested checks assume the thresholds grow from Before2 to Before1 to Before0.
				// With 3, 5 and 7 days, 4 days gives 2, 6 days gives 1 and 8 days gives 0.
				if (nbDaysOutMission >= ParametersProxy.getNbDaysBefore2ForGetGiftiz(context)) {
					if (nbDaysOutMission >= ParametersProxy.getNbDaysBefore1ForGetGiftiz(context)) {
						if (nbDaysOutMission >= ParametersProxy.getNbDaysBefore0ForGetGiftiz(context)) {
							nbGiftiz = 0;
						} else {
							nbGiftiz = 1;
						}
					} else {
						nbGiftiz = 2;
					}
				}
			}
		}
		return nbGiftiz;
	}

	/**
	 * Each state carries its count, a warning text resource, the button image, whether a ticket is
	 * shown, and whether the warning is displayed. R.string.error fills the slot when there is no
	 * warning.
	 */
	public enum ScratchTicketStatus {
		THREE_PLUS(3, R.string.error, R.drawable.get_giftiz_3_plus, false, false),
		THREE_BADGE(3, R.string.error, R.drawable.get_giftiz_3_badge, true, false),

		TWO_PLUS(2, R.string.error, R.drawable.get_giftiz_2_plus, false, false),
		TWO_BADGE(2, R.string.error, R.drawable.get_giftiz_2_badge, true, false),
		TWO_WARNING(2, R.string.get_giftiz__button_warning_2, R.drawable.get_giftiz_2_warning, true, true),

		ONE_PLUS(1, R.string.error, R.drawable.get_giftiz_1_plus, false, false),
		ONE_BADGE(1, R.string.error, R.drawable.get_giftiz_1_badge, true, false),
		ONE_WARNING(1, R.string.get_giftiz__button_warning_1, R.drawable.get_giftiz_1_warning, true, true),

		ZERO_PLUS(0, R.string.error, R.drawable.get_giftiz_0_plus, false, false),
		/**
		 * Unlike the other warnings, zero shows no ticket.
		 */
		ZERO_WARNING(0, R.string.get_giftiz__button_warning_0, R.drawable.get_giftiz_0_warning, false, true);

		public int nbGiftiz;
		public int warningMessageId;
		public int buttonImageId;
		public boolean shouldShowTicket;
		public boolean shouldDisplayWarning;

		private ScratchTicketStatus(int nbGiftiz, int warningMessageId, int buttonImage, boolean shouldShowTicket, boolean shouldDisplayWarning) {
			this.nbGiftiz = nbGiftiz;
			this.warningMessageId = warningMessageId;
			this.buttonImageId = buttonImage;
			this.shouldShowTicket = shouldShowTicket;
			this.shouldDisplayWarning = shouldDisplayWarning;
		}
	}

}
