/*
 * Callbacks JiraRestClient calls with a response body or a rewritten error.
 */
package com.vallerio.mobilejira.helper.networkutility;

public interface JiraRestResponseHandler {

	public void onSuccess(String response);

	public void onFailure(Throwable e, String response);

}
