/*
 * Home screen: shows the weekday, time and stored account name, loads an activity feed over HTTP
 * and lists its entry titles with link tags stripped, and routes the screen's buttons to other
 * screens. init runs once after setContentView to bind views and give the adapter the shared title
 * list. onResume re-reads preferences and fetches the feed again each time the screen returns. The
 * feed handler clears and refills that same list, then notifies the adapter.
 * addBasicAuthenticationHeader is static and reads the stored username and password, so other
 * screens can authorize their own clients the same way.
 */
package com.vallerio.mobilejira;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.vallerio.mobilejira.adapters.FeedsListAdapter;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.helper.XMLParser;
import com.vallerio.mobilejira.ui.components.QuickAction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Toast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MobileJiraActivity extends MobileJiraBaseActivity implements
		View.OnClickListener {

	private TextView todaysDay;
	private TextView nameofUser;
	private TextView todaysTime;
	private ListView feedsList;
	private FeedsListAdapter feedsListAdapter;
	/**
	 * Owned by this activity but handed by reference to feedsListAdapter, so filling it in the
	 * feed callback and calling notifyDataSetChanged is all the list needs to refresh.
	 */
	private ArrayList<String> titleHtmlStringsArray = new ArrayList<String>();
	private ImageButton btnCreateIssue;
	private ImageButton btnIssueList;
	private ImageButton btnSettings;
	private Button btnAccountChange;
	private ProgressBar feedListpb;
	private AsyncHttpResponseHandler feedResponseHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both formats use the default locale; "EEEE" gives the full weekday such as Monday, and
		// "hh:mm a" a 12-hour time such as 02:05 PM.
		SimpleDateFormat dayOfWeekformat = new SimpleDateFormat("EEEE");
		SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm a");
		todaysDay.setText(dayOfWeekformat.format(new Date()));
		// Read on every resume rather than in onCreate, so an account chosen on another screen
		// shows up when this one returns.
		SharedPreferences preferences = getSharedPreferences(
				JiraConstants.PREFS_NAME, MODE_PRIVATE);
		String accountName = preferences.getString(
				JiraConstants.PREFS_ACCOUNT_NAME, null);
		String serverUrl = preferences.getString(
				JiraConstants.PREFS_SERVER_URL, null);

		nameofUser.setText("Welcome " + accountName);
		todaysTime.setText(timeformat.format(new Date()));
		loadFeedListData(this, serverUrl);
		// Without a stored account name the screen closes; by then the feed request has already
		// been started with whatever server URL is stored.
		if (accountName == null) {
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * to initialize helper variables.
	 */

	private void init() {
		// Runs after setContentView, so these lookups search the wrapped header-and-body layout
		// that the base class installs.
		todaysDay = (TextView) findViewById(R.id.textview_day_home);
		nameofUser = (TextView) findViewById(R.id.textview_name_of_user_home);
		todaysTime = (TextView) findViewById(R.id.textview_time_home);
		feedsList = (ListView) findViewById(R.id.feedsList);
		feedsListAdapter = new FeedsListAdapter(this, titleHtmlStringsArray);
		feedsList.setAdapter(feedsListAdapter);
		feedListpb = (ProgressBar) findViewById(R.id.feedListpb);
		btnCreateIssue = (ImageButton) findViewById(R.id.img_create_issue);
		btnCreateIssue.setOnClickListener(this);
		btnIssueList = (ImageButton) findViewById(R.id.img_issue_list);
		btnIssueList.setOnClickListener(this);
		btnSettings = (ImageButton) findViewById(R.id.img_settings);
		btnSettings.setOnClickListener(this);
		btnAccountChange = (Button) findViewById(R.id.button_change_user_home);
		btnAccountChange.setOnClickListener(this);
		// Fills the quickAction field declared by the base activity, which its menu-key handling
		// and addItemToQuickAction rely on.
		quickAction = new QuickAction(this,
				1);
	}

	@Override
	public void onBackPressed() {
		DialogInterface.OnClickListener onPositiveButtonClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		// Does nothing, so declining leaves the activity open.
		DialogInterface.OnClickListener onNegativeButtonClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}

		};
		HelperClass.showConfirmAlert(this, getString(R.string.title_exit_app),
				getString(R.string.msg_exit_app), onPositiveButtonClickListener,
				onNegativeButtonClickListener);

	}

	private void optionClickHome(View v) {
		Context context = v.getContext();
		SharedPreferences prefs = context.getSharedPreferences(
				JiraConstants.PREFS_NAME, MODE_PRIVATE);
		String accountName = prefs.getString(
				JiraConstants.PREFS_ACCOUNT_NAME, null);
		// Issue list and create issue need a stored account name and otherwise show a toast;
		// settings and change account always open.
		switch (v.getId()) {
		case R.id.img_issue_list:
			if (accountName != null) {
				Intent issueListActivityIntent = new Intent(this,
						IssueListActivity.class);
				startActivity(issueListActivityIntent);
			} else {
				Toast.makeText(this, getString(R.string.title_issue_list_btn),Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.img_create_issue:
			if (accountName != null) {
				File dir = HelperClass.getTemplateDirectory(this);
				// An empty template directory goes straight to choosing a project and issue type;
				// any saved template opens the template picker instead.
				if (dir.list().length == 0) {
					Intent createNewTemplateIntent = new Intent(this,
							ProjectNIssueTypeActivity.class);
					startActivity(createNewTemplateIntent);
				} else {
					Intent selectTemplateActivityIntent = new Intent(this,
							TemplateSelectActivity.class);
					startActivity(selectTemplateActivityIntent);
				}
			} else {
				Toast.makeText(this, getString(R.string.title_issue_list_btn),Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.img_settings:
			Intent preferencesActivityIntent = new Intent(this,
					SettingsActivity.class);
			startActivity(preferencesActivityIntent);
			break;

		case R.id.button_change_user_home:
			Intent createAccountIntent = new Intent(this,
					SelectLoginAccountActivity.class);
			startActivity(createAccountIntent);
			break;
		default:
			break;
		}

	}

	/**
	 * Method to get the Feed List XML data from URL which is RSS Feed from JIRA
	 * Service
	 */

	private void loadFeedListData(final Context context, String serverUrl) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Credentials are added before get so that this request carries the Authorization header.
		addBasicAuthenticationHeader(client, context);
		// Kept in a field: android-async-http 1.4.4 holds the handler only weakly until it answers.
		client.get(this, serverUrl + JiraConstants.RSS_FEED_URL_SUFFIX,
				feedResponseHandler = new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						// On failure only the spinner is hidden; the list keeps its previous
						// titles and visibility.
						feedListpb.setVisibility(View.GONE);

					}

					@Override
					public void onSuccess(String rssXML) {
						// Clearing first keeps titles from piling up, since onResume fetches again
						// each time the screen returns.
						titleHtmlStringsArray.clear();
						XMLParser parser = new XMLParser();
						Document doc = parser.getDomElement(rssXML);
						// An unparsable response leaves the list empty but still hides the spinner
						// and shows the list.
						if (doc != null) {
							// Each entry element contributes the value of its title child, in
							// document order.
							NodeList nl = doc.getElementsByTagName("entry");
							for (int i = 0; i < nl.getLength(); i++) {
								Element e = (Element) nl.item(i);
								String title = parser.getValue(e, "title");
								String strippedTitle = removeTags(title);
								titleHtmlStringsArray.add(strippedTitle);
							}
						}

						feedListpb.setVisibility(View.GONE);
						feedsList.setVisibility(View.VISIBLE);
						feedsListAdapter.notifyDataSetChanged();
					}

				});

	}

	/**
	 * Method to filter out the <a> and </a> Tags from Rss feed list data and
	 * return the stripped version of string which doesn't contain any tags
	 * 
	 * @param title
	 *            [String]
	 * @return [String] - returns after stripping off the unwanted tags
	 */

	private String removeTags(String title) {
		// Closing tags are dropped in one pass; each loop pass then removes one opening tag
		// together with all its identical copies. Example: "<a href='x'>ABC-1</a> updated" becomes
		// "<a href='x'>ABC-1 updated", then "ABC-1 updated".
		String text = title.replace("</a>", "");
		while (text.contains("<a")) {
			text = removeTag(text.length(), text.toCharArray(), text, 'a');

		}
		return text;
	}

	/**
	 * Scans for a '<' followed by c, then the first '>' after it, and removes every exact copy of
	 * that span from text; length and b must describe text itself. If no complete tag is found,
	 * text comes back unchanged.
	 */
	private String removeTag(int length, char[] b, String text, Character c) {
		int i = 0;
		int start = -1;
		int end = -1;
		String tag;
		// Loop through each character of title
		for (i = 0; i < length; i++) {
			if (b[i] == '<') {
				if (b[i + 1] == c.charValue()) {
					start = i;
				}
			}

			if (start >= 0) {
				if (b[i] == '>') {
					end = i;

				}
			}
			if (start >= 0) {
				if (end >= 0) {
					// end + 1 because substring's end index is exclusive, so the closing '>' is
					// included.
					tag = text.substring(start, end + 1);
					text = text.replace(tag, "");
					break;
				}
			}

		}
		return text;
	}

	/**
	 * Method to append the authentication key as header, this header will be
	 * used in every request to JIRA service
	 * 
	 * @param client
	 *            Async HTTP Client. in request call.
	 * @param context
	 *            context used to read the stored username and password of the
	 *            login account
	 */

	public static void addBasicAuthenticationHeader(AsyncHttpClient client,
			Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				JiraConstants.PREFS_NAME, MODE_PRIVATE);
		String Username = preferences.getString(JiraConstants.PREFS_USERNAME,
				null);
		String Password = preferences.getString(JiraConstants.PREFS_PASSWORD,
				null);

		// A missing username or password is joined as the text null.
		String usernNamePass = Username + ":" + Password;
		// NO_WRAP keeps the encoded value on one line, since the default flags insert line breaks
		// a header value cannot hold; for example user:pass encodes to dXNlcjpwYXNz.
		String encodedUsernamePass = Base64.encodeToString(
				usernNamePass.getBytes(), Base64.NO_WRAP);
		String authenticationKey = "Basic " + encodedUsernamePass;
		// The header is set on this client object, so every later request through it sends the
		// same credentials.
		client.addHeader("Authorization", authenticationKey);

	}

	@Override
	public void onClick(View v) {
		// All four buttons share this listener and are told apart by view id.
		optionClickHome(v);
	}

}
