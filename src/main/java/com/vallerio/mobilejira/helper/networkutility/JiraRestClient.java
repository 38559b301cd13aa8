/*
 * Wraps one async HTTP client for Jira REST calls. Every get, post, put and delete first checks
 * device connectivity. If the device is offline, the caller's handler gets a ConnectException and
 * nothing is sent. Otherwise the URL is percent-escaped and the request is sent through an adapter
 * handler, which forwards successes unchanged and rewrites failures into a user-facing message via
 * toBeShownResponseError. Adapters stay in a static set until onFinish. The header, auth, cookie
 * and timeout setters pass straight to the shared client and affect every later request.
 */
package com.vallerio.mobilejira.helper.networkutility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

public class JiraRestClient {

	/**
	 * One client per instance; settings made through the setters below stay on it for all later
	 * requests from this object.
	 */
	private AsyncHttpClient restClient;
	/**
	 * android-async-http 1.4.4 reaches a response handler only through a weak reference, so each
	 * one is held here until its last message, or a garbage collection loses the answer.
	 */
	private static final Set<AsyncHttpResponseHandler> pendingHandlers = Collections
			.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());
	/**
	 * Public so callers can compare against it; it becomes the message for any failure that is
	 * neither an HTTP status error nor one of the recognized network exceptions.
	 */
	public static final String MSG_NO_RESPONSE_FROM_SERVER = "Sorry!!\nServer is not responding for now. We regret the inconvenience caused. Please try again later.";
	
	public JiraRestClient() {
		restClient = new AsyncHttpClient();
	}

	/**
	 * A network that is still connecting counts as available; a null active network means
	 * unavailable.
	 */
	private Boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		return netInfo != null && netInfo.isConnectedOrConnecting() ? true : false;
	}

	/**
	 * When offline, this cancels every request tied to ctx and calls onFailure synchronously on
	 * the caller's thread, before anything is queued; the request methods send only when this
	 * returns true.
	 */
	private Boolean checkIfInternetAvailableAndSendErrorMessage(Context ctx,
			
			final JiraRestResponseHandler jiraRestResponseHandler) {

		Boolean isInternetAvailable = isNetworkAvailable(ctx);

		if (!isInternetAvailable) {
			restClient.cancelRequests(ctx, true);
			Throwable e = new ConnectException("Internet Not Available.");
			jiraRestResponseHandler.onFailure(e, null);
		}

		return isInternetAvailable;
	}

	/**
	 * The adapter is registered in pendingHandlers before it is handed to the client, so it is
	 * strongly held for the whole request.
	 */
	private AsyncHttpResponseHandler createAsyncHttpResponseHandler(
			
			final Context ctx,
			final JiraRestResponseHandler jiraRestResponseHandler) {

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				jiraRestResponseHandler.onSuccess(response);
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// The caller never sees the raw throwable, only the rewritten one; the response
				// body is passed through unchanged.
				Throwable e1 = toBeShownResponseError(e, response);
				jiraRestResponseHandler.onFailure(e1, response);
				super.onFailure(e1, response);
			}

			@Override
			public void onFinish() {
				// Runs after success or failure, so the set holds the adapter only while its
				// request is in flight.
				pendingHandlers.remove(this);
			}
		};

		pendingHandlers.add(handler);
		return handler;
	}

	/**
	 * Turns a failure into text for the user. Network exceptions are classified by their innermost
	 * cause. Only an HttpResponseException keeps its class and status code; every other case
	 * returns a ConnectException carrying the chosen message.
	 */
	private Throwable toBeShownResponseError(Throwable e,
			String response) {

		Throwable errorThrow =e;
		String stringToShow="";
		Boolean isAmongCommonExceptions=true;
		
		//mechanism to get inner most cause
		while(errorThrow.getCause()!=null){
			errorThrow = errorThrow.getCause();
		}
		
		// Matching uses class equality, not instanceof, so a subclass of these exceptions falls
		// through to the later branches.
		if( errorThrow.getClass().equals(ConnectException.class) || 
			errorThrow.getClass().equals(NoRouteToHostException.class) || 
			errorThrow.getClass().equals(UnknownHostException.class) ) {
			Log.e("Error", errorThrow.getMessage()); 
			Log.e("Error", errorThrow.getLocalizedMessage());
			stringToShow = "Unable to connect.";
		}
		else if(errorThrow.getClass().equals(MalformedURLException.class)
				|| errorThrow.getClass().equals(PortUnreachableException.class)
				|| e.getClass().equals(UnknownHostException.class)
				|| e.getClass().equals(URISyntaxException.class)
				|| e.getClass().equals(IllegalStateException.class)){
			stringToShow = "Please verify the server url.";
		}
		else if( errorThrow.getClass().equals(UnknownServiceException.class) ) {
			stringToShow = "Server doesn't support this service.";
		} 
		else if(errorThrow.getClass().equals(SocketTimeoutException.class) ||
				errorThrow.getClass().equals(ConnectTimeoutException.class)){
			stringToShow = "Request timed out.";
		}
		else {
			// An HTTP error is read by its status even without a body.
			if((response!=null && !response.equals("")) || e instanceof HttpResponseException){
				// This is the starting message before the status switch. For example, an HTTP 500
				// with a JSON body takes the default branch and shows errorMessages[0]. If the
				// body can't be read that way, the catch keeps this message. An HTTP error with an
				// empty body keeps "Unknown exception." unless its status is 401, 403, 404 or 415.
				stringToShow=response!=null && !response.equals("") ? MSG_NO_RESPONSE_FROM_SERVER : "Unknown exception.";
				try {
					HttpResponseException httpResponseException = (HttpResponseException) e;
					int statusCode = httpResponseException
							.getStatusCode();
					switch (statusCode) {
					case 401:
						stringToShow = "Please re-check username/password.";
						break;

					case 403:
						stringToShow = "You are forbidden to take that action.";
						break;

					case 404:
						stringToShow = "You either do not have permission to do that"
								+ " or this action is not supported by your server.";
						break;

					case 415:
						stringToShow = "Unsupported media type.";
						break;

					default:
						JsonParser parser = new JsonParser();
						stringToShow = parser.parse(response)
								.getAsJsonObject().get("errorMessages")
								.getAsJsonArray().get(0).getAsString();
						break;
					}

				} catch (Exception ex) {
					// keep the generic message when the response can't be read
				}
			} else {
				stringToShow="Unknown exception.";
			}

			// Only HTTP errors keep the message computed above; any other unrecognized throwable
			// always ends up showing MSG_NO_RESPONSE_FROM_SERVER.
			if (e instanceof HttpResponseException) {
				isAmongCommonExceptions=false;
			} else {
				stringToShow=MSG_NO_RESPONSE_FROM_SERVER;
			}
		}
		
		Throwable throwToReturn;
		
		if(isAmongCommonExceptions){
			throwToReturn = new ConnectException(stringToShow); 
		} else {
			HttpResponseException httpResponse = (HttpResponseException) e;
			// The status code is preserved, so callers can still branch on it, but the message is
			// replaced by the user-facing text.
			throwToReturn = new HttpResponseException (httpResponse.getStatusCode(),stringToShow);
		}
		
		
		return throwToReturn;
	}
	
	/**
	 * Every request method follows the same steps: connectivity check, URL escaping, then sending
	 * with a freshly registered adapter. When offline, nothing is sent and only the handler's
	 * onFailure runs.
	 */
	public void get(Context ctx, String url,
			JiraRestResponseHandler jiraRestResponseHandler) {

		if (checkIfInternetAvailableAndSendErrorMessage(ctx,
				jiraRestResponseHandler)) {
			String s = addingPercentEscapesInString ( url );
			restClient.get(ctx, s,
					createAsyncHttpResponseHandler(ctx, jiraRestResponseHandler));
		}
	}

	/**
	 * Params are passed to the client as given; only the url string is escaped here.
	 */
	public void get(Context ctx, String url,
			RequestParams params, JiraRestResponseHandler jiraRestResponseHandler) {
	
		if (checkIfInternetAvailableAndSendErrorMessage(ctx,
				jiraRestResponseHandler)) {
			String s = addingPercentEscapesInString ( url );
			restClient.get(ctx, s,
					params, createAsyncHttpResponseHandler(ctx,
							jiraRestResponseHandler));
		}
	}

	public void get(Context ctx, String url,
			Header[] headers, RequestParams params,
			JiraRestResponseHandler jiraRestResponseHandler) {
	
		if (checkIfInternetAvailableAndSendErrorMessage(ctx,
				jiraRestResponseHandler)) {
			String s = addingPercentEscapesInString ( url );
			restClient.get(ctx, s,
					headers, params,
					createAsyncHttpResponseHandler(ctx, jiraRestResponseHandler));
		}
	}

	public void post(Context ctx, String url,
			RequestParams params, JiraRestResponseHandler jiraRestResponseHandler) {
	
		if (checkIfInternetAvailableAndSendErrorMessage(ctx,
				jiraRestResponseHandler)) {
			String s = addingPercentEscapesInString ( url );
			restClient.post(ctx, s,
					params, createAsyncHttpResponseHandler(ctx,
							jiraRestResponseHandler));
		}
	}

	/**
	 * The entity and contentType are forwarded unchanged.
	 */
	public void post(Context ctx, String url,
			HttpEntity entity, String contentType,
			JiraRestResponseHandler jiraRestResponseHandler) {
	
		if (checkIfInternetAvailableAndSendErrorMessage(ctx,
				jiraRestResponseHandler)) {
			String s = addingPercentEscapesInString ( url );
			restClient.post(ctx, s,
					entity, contentType,
					createAsyncHttpResponseHandler(ctx, jiraRestResponseHandler));
		}
	}

	public void post(Context ctx, String url,
			Header[] headers, RequestParams params,
			String contentType, JiraRestResponseHandler jiraRestResponseHandler) {
	
		if (checkIfInternetAvailableAndSendErrorMessage(ctx,
				jiraRestResponseHandler)) {
			String s = addingPercentEscapesInString ( url );
			restClient.post(ctx, s,
					headers, params, contentType,
					createAsyncHttpResponseHandler(ctx, jiraRestResponseHandler));
		}
	}

	public void post(Context ctx, String url,
			Header[] headers, HttpEntity entity,
			String contentType, JiraRestResponseHandler jiraRestResponseHandler) {
	
		if (checkIfInternetAvailableAndSendErrorMessage(ctx,
				jiraRestResponseHandler)) {
			String s = addingPercentEscapesInString ( url );
			restClient.post(ctx, s,
					headers, entity, contentType,
					createAsyncHttpResponseHandler(ctx, jiraRestResponseHandler));
		}
	}

	/**
	 * Like the post overloads, but sends PUT.
	 */
	public void put(Context ctx, String url,
			RequestParams params, JiraRestResponseHandler jiraRestResponseHandler) {
	
		if (checkIfInternetAvailableAndSendErrorMessage(ctx,
				jiraRestResponseHandler)) {
			String s = addingPercentEscapesInString ( url );
			restClient.put(ctx, s,
					params, createAsyncHttpResponseHandler(ctx,
							jiraRestResponseHandler));
		}
	}

	public void put(Context ctx, String url,
			HttpEntity entity, String contentType,
			JiraRestResponseHandler jiraRestResponseHandler) {
	
		if (checkIfInternetAvailableAndSendErrorMessage(ctx,
				jiraRestResponseHandler)) {
			String s = addingPercentEscapesInString ( url );
			restClient.put(ctx, s,
					entity, contentType,
					createAsyncHttpResponseHandler(ctx, jiraRestResponseHandler));
		}
	}

	public void put(Context ctx, String url,
			Header[] headers, HttpEntity entity,
			String contentType, JiraRestResponseHandler jiraRestResponseHandler) {
	
		if (checkIfInternetAvailableAndSendErrorMessage(ctx,
				jiraRestResponseHandler)) {
			String s = addingPercentEscapesInString ( url );
			restClient.put(ctx, s,
					headers, entity, contentType,
					createAsyncHttpResponseHandler(ctx, jiraRestResponseHandler));
		}
	}

	/**
	 * The handler is still called for the response, so a DELETE's outcome arrives through
	 * onSuccess or onFailure like any other call.
	 */
	public void delete(Context ctx, String url, JiraRestResponseHandler jiraRestResponseHandler) {
	
		if (checkIfInternetAvailableAndSendErrorMessage(ctx,
				jiraRestResponseHandler)) {
			String s = addingPercentEscapesInString ( url );
			restClient.delete(ctx,
					s, createAsyncHttpResponseHandler(ctx,
							jiraRestResponseHandler));
		}
	}

	public void delete(Context ctx, String url,
			Header[] headers,
			JiraRestResponseHandler jiraRestResponseHandler) {
	
		if (checkIfInternetAvailableAndSendErrorMessage(ctx,
				jiraRestResponseHandler)) {
			String s = addingPercentEscapesInString ( url );
			restClient.delete(ctx, s,
					headers, createAsyncHttpResponseHandler(ctx,
							jiraRestResponseHandler));
		}
	}

	/**
	 * This is the same cancellation the offline check triggers for a context.
	 */
	public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		restClient.cancelRequests(context, mayInterruptIfRunning);		
	}

	/**
	 * The header is added to the shared client, so it is sent on every later request from this
	 * instance.
	 */
	public void addHeader(String header, String value) {
		restClient.addHeader(header, value);
	}
	
	/**
	 * These credentials are kept on the shared client for all later requests.
	 */
	public void setBasicAuth(String user, String pass) {
		restClient.setBasicAuth(user, pass);
	}
	
	public void setBasicAuth(String user, String pass, AuthScope scope) {
		restClient.setBasicAuth(user, pass, scope);
	}
	
	public void setCookieStore(CookieStore cookieStore) {
		restClient.setCookieStore(cookieStore);
	}
	/**
	 * Passed straight to the async-http client, which takes milliseconds.
	 */
	public void setTimeout(int timeout) {
		restClient.setTimeout(timeout);
	}
	
	private String addingPercentEscapesInString(String urlString) {
		
		String sURL;
		sURL = urlString;
		
		try {
		
			URL originalURL = new URL(urlString);
			URI originalURI;
						
			originalURI = new URI(originalURL.getProtocol(), originalURL.getUserInfo(), originalURL.getHost(), originalURL.getPort(), originalURL.getPath(), originalURL.getQuery(), originalURL.getRef());
			// The round trip back through URL returns the encoded form as a string.
			sURL = originalURI.toURL().toString();
		} catch (MalformedURLException e) {
			// On either parse failure, the stack trace is printed and the input is returned
			// unchanged, so the request still goes out with the raw url.
			e.printStackTrace();
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		return sURL;
	}
	
}
