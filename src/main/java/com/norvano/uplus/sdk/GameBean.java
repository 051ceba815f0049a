/*
 * Holds appId, orientation and payKey from the constructor; payCallbackUrl has its own setter and
 * stays null until that is called.
 */
package com.norvano.uplus.sdk;

/**
 * The game's settings, as given to GooglePlayAPI.initSDK.
 */
public class GameBean {

	private String appId;
	private int orientation;
	private String payKey;
	private String payCallbackUrl;

	public GameBean(String appId, int orientation, String payKey) {
		this.appId = appId;
		this.orientation = orientation;
		this.payKey = payKey;
	}

	public void setPayCallbackUrl(String payCallbackUrl) {
		this.payCallbackUrl = payCallbackUrl;
	}
}
