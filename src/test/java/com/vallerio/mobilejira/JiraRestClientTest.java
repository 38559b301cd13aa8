/*
 * Checks what JiraRestClient passes to a JiraRestResponseHandler for each way a request can fail:
 * no active network, bad credentials, a forbidden or unsupported request, an error the server
 * reports, and a server that has gone. The get helper sends one request with basic auth and drives
 * the main looper until a callback has filled in failure. The single test runs the cases in order
 * against one server and stops it only for the last case.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.helper.networkutility.JiraRestResponseHandler;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 21: what JiraRestClient hands a screen when there is no network or the server refuses. */
public class JiraRestClientTest extends JiraTestBase {

	/**
	 * Set by the handler: "none" after success, the exception's message after failure. Null means
	 * no callback yet, which is what get waits on.
	 */
	private String failure;
	private String body;

	private void get(String path, String user, String password) {
		// Reset before each request so waitUntil does not return on the previous call's result.
		failure = null;
		JiraRestClient client = new JiraRestClient();
		// NO_WRAP leaves out line terminators, so the encoded credentials fit in a single header
		// value.
		client.addHeader("Authorization", "Basic " + android.util.Base64.encodeToString(
				(user + ":" + password).getBytes(), android.util.Base64.NO_WRAP));
		client.get(context(), server.url() + path, new JiraRestResponseHandler() {
			public void onSuccess(String response) {
				failure = "none";
			}

			public void onFailure(Throwable e, String response) {
				failure = e.getMessage();
				body = response;
			}
		});
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return failure != null;
			}
		});
	}

	@Test
	public void offlineSendsNothingAndServerErrorsGetTheirTexts() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// Robolectric's ConnectivityManager now reports no active network, and the client must
		// fail with a null response body.
		shadowOf(cm).setActiveNetworkInfo(null);
		get("/rest/api/latest/project", "admin", "admin");
		assertEquals("Internet Not Available.", failure);
		assertNull(body);
		// Restore the saved network info so the later requests go out.
		shadowOf(cm).setActiveNetworkInfo(network);

		get("/rest/api/latest/project", "admin", "wrong");
		assertEquals("Please re-check username/password.", failure);
		get("/rest/api/2/issue/DEMO-99", "admin", "admin");
		assertEquals("You either do not have permission to do that or this action is not supported by your server.", failure);
		get("/rest/api/latest/search?jql=project in ('NOPE')", "admin", "admin");
		assertEquals("The value 'NOPE' does not exist for the field 'project'.", failure);
		get("/rest/api/latest/project", "admin", "admin");
		assertEquals("none", failure);
		// With the server stopped the connection cannot be made, and the client reports that as
		// "Unable to connect.".
		server.stop();
		get("/rest/api/latest/project", "admin", "admin");
		assertEquals("Unable to connect.", failure);
	}
}
