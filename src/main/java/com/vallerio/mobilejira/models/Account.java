/*
 * Holds the four values of one saved login. Only the name can be changed after construction, so a
 * renamed account keeps its username, password and server.
 */
package com.vallerio.mobilejira.models;

/**
 * A saved login. HelperClass turns it into JSON with Gson, so the field names are the keys
 * LoginActivity reads back (JiraConstants.ACCOUNT_*).
 */
public class Account {
	private String accountName;
	private String username;
	private String password;
	private String serverUrl;

	public Account(String accountName, String username, String password, String serverUrl) {
		this.accountName = accountName;
		this.username = username;
		this.password = password;
		this.serverUrl = serverUrl;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
}
