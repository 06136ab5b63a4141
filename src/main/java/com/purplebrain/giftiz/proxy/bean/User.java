/*
 * Mutable bean holding one user's account data and counters, read and written through plain
 * getters and setters. The two id lists are created empty with each instance and have no setters,
 * so callers read and fill them in place through the returned list. GCMIntentService reads
 * realizedMissionIds from the cached user to skip missions the user has already done.
 */
package com.purplebrain.giftiz.proxy.bean;

import java.util.ArrayList;
import java.util.List;

public class User {
	
	private long id;
	private String email;
	private String userDisplayName;
	private String sharedKey;
	private int giftiz;
	private long xp;
	private int inAppPurchaseMade;
	private int realizedOfferwallOffers;
	private long sentPartnerId;
	private String gCode;
	private boolean hasGodfather;
	private int godsonCount;
	/**
	 * No setter is declared and the list is created here, so a new User starts with an empty,
	 * non-null list.
	 */
	private List<Long> realizedMissionIds = new ArrayList<Long>();
	/**
	 * Filled the same way as realizedMissionIds: through the list that getWonGiftIds returns.
	 */
	private List<Long> wonGiftIds = new ArrayList<Long>();
	private long lastMissionTimestamp;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getUserDisplayName() {
		return userDisplayName;
	}
	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}
	public String getSharedKey() {
		return sharedKey;
	}
	public void setSharedKey(String sharedKey) {
		this.sharedKey = sharedKey;
	}
	public int getGiftiz() {
		return giftiz;
	}
	public void setGiftiz(int giftiz) {
		this.giftiz = giftiz;
	}
	public long getXp() {
		return xp;
	}
	public void setXp(long xp) {
		this.xp = xp;
	}
	public int getInAppPurchaseMade() {
		return inAppPurchaseMade;
	}
	public void setInAppPurchaseMade(int inAppPurchaseMade) {
		this.inAppPurchaseMade = inAppPurchaseMade;
	}
	public int getRealizedOfferwallOffers() {
		return realizedOfferwallOffers;
	}
	public void setRealizedOfferwallOffers(int realizedOfferwallOffers) {
		this.realizedOfferwallOffers = realizedOfferwallOffers;
	}
	public long getSentPartnerId() {
		return sentPartnerId;
	}
	public void setSentPartnerId(long sentPartnerId) {
		this.sentPartnerId = sentPartnerId;
	}
	public String getgCode() {
		return gCode;
	}
	public void setgCode(String gCode) {
		this.gCode = gCode;
	}

	public boolean hasGodfather() {
		return hasGodfather;
	}
	public void setHasGodfather(boolean param) {
		this.hasGodfather = param;
	}
	public int getGodsonCount() {
		return godsonCount;
	}
	public void setGodsonCount(int godsonCount) {
		this.godsonCount = godsonCount;
	}
	/**
	 * Returns the field's own list, so adding to or removing from it changes this User directly.
	 */
	public List<Long> getRealizedMissionIds() {
		return realizedMissionIds;
	}
	/**
	 * Returns the live list, like getRealizedMissionIds, so changes made through it are kept by
	 * this User.
	 */
	public List<Long> getWonGiftIds() {
		return wonGiftIds;
	}
	public long getLastMissionTimestamp() {
		return lastMissionTimestamp;
	}
	public void setLastMissionTimestamp(long lastMissionTimestamp) {
		this.lastMissionTimestamp = lastMissionTimestamp;
	}

}
