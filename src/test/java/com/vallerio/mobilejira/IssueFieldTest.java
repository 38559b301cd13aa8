/*
 * Builds IssueField objects directly from the test server's REST JSON and checks what each gives
 * for posting, for display and for template storage. field() fetches DEMO-2's edit metadata and
 * current values once per test instance, then hands the parser a key, its metadata, the create
 * flag and the current value. With create true, the current value is posted as a new value. With
 * create false, nothing is posted until an editor is changed. Editors are reached by child index
 * in fieldLayout(), so a change to that layout's order breaks these indexes.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** IssueField's post values, display strings and template values, on the stand-in's metadata and issues. */
public class IssueFieldTest extends JiraTestBase {

	/**
	 * The request always sends the same fixed Basic Authorization header. The "\A" delimiter makes
	 * Scanner return the whole body as one token; an empty body would throw
	 * NoSuchElementException.
	 */
	static JsonElement get(JiraTestBase test, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(test.server.url() + path).openConnection();
		c.setRequestProperty("Authorization", "Basic YWRtaW46YWRtaW4=");
		return new JsonParser().parse(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/**
	 * JUnit makes a new instance for each test, so each test fetches the metadata and values once,
	 * on its first field() call.
	 */
	private JsonObject meta, values;

	private IssueField field(String key, boolean create) throws Exception {
		if (meta == null) {
			meta = get(this, "/rest/api/2/issue/DEMO-2/editmeta").getAsJsonObject().getAsJsonObject("fields");
			values = get(this, "/rest/api/2/issue/DEMO-2").getAsJsonObject().getAsJsonObject("fields");
		}
		// values.get(key) is null when DEMO-2 has no value for that field.
		return JiraParserUtility.parseForIssueField(context(), key, meta.get(key), create, values.get(key));
	}

	private static View editor(IssueField field, int child) {
		return ((ViewGroup) field.fieldLayout()).getChildAt(child);
	}

	@Test
	public void postValuesTakeTheRestShapesAndAnEditSendsOnlyChanges() throws Exception {
		String[][] posts = { { "priority", "{\"id\":\"3\"}" }, { "reporter", "{\"name\":\"admin\"}" },
				{ "customfield_10004", "[{\"id\":\"10104\"},{\"id\":\"10105\"}]" },
				{ "customfield_10011", "[{\"name\":\"admin\"},{\"name\":\"mwhite\"}]" },
				{ "customfield_10018", "[\"export\",\"csv\"]" }, { "duedate", "\"2014-03-31\"" },
				{ "timetracking", "{\"originalEstimate\":\"1w\",\"remainingEstimate\":\"3d\"}" },
				{ "customfield_10007", "{\"id\":\"10113\",\"child\":{\"id\":\"10115\"}}" },
				{ "customfield_10002", "\"ACME-42\"" } };
		for (String[] post : posts) {
			// The key is the assertion message, so a failure names the field. String.valueOf turns
			// a null post value into "null".
			assertEquals(post[0], post[1], String.valueOf(field(post[0], true).getPostDataObject()));
		}
		// With create false, every field in the metadata posts null, meaning an unchanged field
		// sends nothing.
		for (Map.Entry<String, JsonElement> e : meta.entrySet()) {
			assertNull(e.getKey(), field(e.getKey(), false).getPostDataObject());
		}

		IssueField points = field("customfield_10000", false);
		((EditText) editor(points, 1)).setText("2.5");
		assertEquals("2.5", points.getPostDataObject().toString());
		IssueField time = field("timetracking", false);
		// Child 4 is the remaining-estimate group, whose children 1 and 2 take days and hours.
		// Typing 2 and 4 yields "2d 4h", and the unchanged original estimate 1w is still sent
		// alongside it.
		ViewGroup remaining = (ViewGroup) editor(time, 4);
		((EditText) remaining.getChildAt(1)).setText("2");
		((EditText) remaining.getChildAt(2)).setText("4");
		assertEquals("{\"originalEstimate\":\"1w\",\"remainingEstimate\":\"2d 4h\"}", time.getPostDataObject().toString());

		IssueField description = field("description", false);
		((EditText) editor(description, 1)).setText("");
		// Clearing a text field posts JsonNull, which is distinct from Java null, the value for no
		// change.
		assertSame(JsonNull.INSTANCE, description.getPostDataObject());
		IssueField due = field("duedate", false);
		((ViewGroup) editor(due, 1)).getChildAt(1).performClick();
		assertSame(JsonNull.INSTANCE, due.getPostDataObject());
		IssueField priority = field("priority", false);
		editor(priority, 1).performClick();
		// Picking item 0 of the priority dialog clears the value, so the post is JsonNull as well.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertSame(JsonNull.INSTANCE, priority.getPostDataObject());
	}

	@Test
	public void displayStringsNameWhatTheFieldHolds() throws Exception {
		// Display strings are parsed against the full /field list rather than the edit metadata,
		// which lets fields such as timespent and progress be covered.
		JsonArray all = get(this, "/rest/api/2/field").getAsJsonArray();
		String[][] shown = { { "DEMO-2", "customfield_10007", "Backend - API" }, { "DEMO-2", "fixVersions", "2.0" },
				{ "DEMO-2", "customfield_10011", "Administrator, Mária White" }, { "DEMO-2", "customfield_10012", "jira-developers" },
				{ "DEMO-2", "timetracking", "Original Estimate: 1w, Remaining Estimate: 3d" }, { "DEMO-2", "timespent", "2d" },
				{ "DEMO-1", "attachment", "crash-log.txt" }, { "DEMO-1", "progress", "25%" }, { "DEMO-1", "duedate", "" } };
		for (String[] row : shown) {
			JsonElement value = get(this, "/rest/api/2/issue/" + row[0]).getAsJsonObject().getAsJsonObject("fields").get(row[1]);
			IssueField field = JiraParserUtility.getIssuedFieldFromAllFieldsJsonArrayAndSetValue(context(), row[1], all, value, false);
			// For example, DEMO-1's progress shows as "25%", and its empty due date shows as "".
			assertEquals(row[1], row[2], field.getDisplayString());
		}
	}

	@Test
	public void aTemplateValueReopensToTheSamePostValue() throws Exception {
		// The call only loads meta, which must be set before the loop below iterates over it;
		// otherwise meta is null.
		field("summary", true);
		for (Map.Entry<String, JsonElement> e : meta.entrySet()) {
			IssueField saved = field(e.getKey(), true);
			saved.fieldLayout();
			JsonElement template = saved.getSelectedValueToSaveInTemplate();
			// The template value is turned into text and parsed back, as it would be after
			// storage, and a null template reopens as null. Both the post value and the display
			// string must then match the original field.
			IssueField reopened = JiraParserUtility.parseForIssueField(context(), e.getKey(), e.getValue(), true,
					template == null ? null : new JsonParser().parse(template.toString()));
			assertEquals(e.getKey(), String.valueOf(saved.getPostDataObject()), String.valueOf(reopened.getPostDataObject()));
			assertEquals(e.getKey(), saved.getDisplayString(), reopened.getDisplayString());
		}
	}
}
