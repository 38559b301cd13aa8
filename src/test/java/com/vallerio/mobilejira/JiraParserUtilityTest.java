/*
 * Checks that JiraParserUtility.parseForIssueField gives every field of a live createmeta answer
 * the expected type and required flag, and that parseTimeTrackingEstimateString splits an estimate
 * into four parts. The first test fetches createmeta for project DEMO and issue type Bug from the
 * server JiraTestBase starts, adds two fields by hand, and folds each parsed field into one
 * string. That string is compared in the order the fields appear in the response.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** JiraParserUtility: field types from createmeta's keys and custom schema strings, and estimate parsing. */
public class JiraParserUtilityTest extends JiraTestBase {

	@Test
	public void typesEachCreatemetaFieldByKeyOrCustomSchema() throws Exception {
		// The JsonElement returned by IssueFieldTest.get for this path is walked down to
		// projects[0].issuetypes[0].fields, an object keyed by field id whose values describe each
		// field.
		JsonObject fields = IssueFieldTest.get(this, "/rest/api/2/issue/createmeta?projectKeys=DEMO&issuetypeNames=Bug"
				+ "&expand=projects.issuetypes.fields").getAsJsonObject().getAsJsonArray("projects").get(0).getAsJsonObject()
				.getAsJsonArray("issuetypes").get(0).getAsJsonObject().getAsJsonObject("fields");
		// The two added entries come last in Gson's insertion-ordered entrySet, so they are the
		// last two in the expected string. They are a system status field and a custom field with
		// the schema string com.example.plugin:other, which is expected to fall through to
		// UnIdentified.
		fields.add("status", new JsonParser().parse("{\"name\":\"Status\",\"schema\":{\"type\":\"status\",\"system\":\"status\"}}"));
		fields.add("customfield_10099", new JsonParser().parse("{\"name\":\"Other\",\"schema\":{\"type\":\"string\","
				+ "\"custom\":\"com.example.plugin:other\",\"customId\":10099}}"));
		String types = "";
		for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
			IssueField f = JiraParserUtility.parseForIssueField(context(), e.getKey(), e.getValue(), true, null);
			// Each field adds a piece such as "*Summary=Summary;": a star when required, the
			// field's name, then its type's enum name with every "Field" removed. A type named
			// SelectListField, for example, would read SelectList.
			types += (f.required ? "*" : "") + f.name + "=" + f.type.name().replace("Field", "") + ";";
		}
		assertEquals("*Summary=Summary;*Issue Type=IssueType;*Project=MainProjectSelect;Reporter=Reporter;Priority=Priority;"
				+ "Description=Description;Environment=Enviroment;Assignee=Assignee;Labels=Labels;Due Date=Duedate;"
				+ "Affects Version/s=Versions;Fix Version/s=FixVersions;Time Tracking=Timetracking;Attachment=Attachment;"
				+ "Story Points=Number;Team Notes=FreeText;Customer Reference=LimitedText;*Severity=SelectList;"
				+ "Platforms=MultiSelect;Checklist=MultiCheckboxes;Impact=RadioButtons;Component Area=CascadingSelect;"
				+ "Release Date=DatePicker;Deployed At=DateTimePicker;Tester=UserPicker;Reviewers=MultiUserPicker;"
				+ "Owning Group=GroupPicker;Documentation URL=Url;Target Version=SingleVersionPicker;"
				+ "Affected Builds=MultiVersionPicker;Notify Groups=MultiGroupPicker;Related Project=ProjectPicker;Tags=Labels;"
				+ "Status=Status;Other=UnIdentified;", types);
	}

	@Test
	public void splitsEstimatesIntoWeeksDaysHoursAndMinutes() {
		// A full estimate gives its four numbers as strings in week, day, hour, minute order. Null
		// gives four empty strings, which Arrays.toString prints as "[, , , ]".
		String[][] cases = { { "1w 2d 3h 30m", "[1, 2, 3, 30]" }, { null, "[, , , ]" } };
		for (String[] c : cases) {
			// c[0] doubles as the assertion message, so a failing case names its input.
			assertEquals(c[0], c[1], Arrays.toString(JiraParserUtility.parseTimeTrackingEstimateString(c[0])));
		}
	}
}
