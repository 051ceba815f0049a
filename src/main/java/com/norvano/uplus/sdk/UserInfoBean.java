/*
 * The five values are set once by the constructor and only read back through getters. The tests
 * expect the id to be the account id, the name to be the email or account name, and the token to
 * be its auth token.
 */
package com.norvano.uplus.sdk;

/**
 * The stored account that GooglePlayAPI.getUserInfo hands the game.
 */
public class UserInfoBean {

	private String userId;
	private String userName;
	private String password;
	private String accountType;
	private String token;

	public UserInfoBean(String userId, String userName, String password,
			String accountType, String token) {
		this.userId = userId;
		this.userName = userName;
		this.password = password;
		this.accountType = accountType;
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getAccountType() {
		return accountType;
	}

	public String getToken() {
		return token;
	}
}
