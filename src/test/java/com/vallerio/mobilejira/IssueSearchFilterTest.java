/*
 * Checks the JQL that IssueSearchFilter builds from its criteria, and that a Parcel round trip
 * leaves that JQL unchanged. Logging in with a user name that holds a quote and a backslash
 * exercises the escaping in CurrentUser clauses. list() builds model objects through Gson, with
 * key and name set to the same text. Every jql() call also compares the original filter's JQL with
 * its parceled copy's.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.gson.Gson;
import com.vallerio.mobilejira.models.IssueSearchFilter;
import com.vallerio.mobilejira.models.IssueSearchFilter.FilterUserType;
import com.vallerio.mobilejira.models.IssueType;
import com.vallerio.mobilejira.models.Priority;
import com.vallerio.mobilejira.models.Project;
import com.vallerio.mobilejira.models.Status;
import com.vallerio.mobilejira.models.User;

import java.util.ArrayList;

import org.junit.Test;

/** IssueSearchFilter's JQL (lists, user clauses, quoting) and its Parcel round trip. */
public class IssueSearchFilterTest extends JiraTestBase {

	@Test
	public void jqlFromEachCriterionSurvivesTheParcel() {
		// In JQL, values sit in single quotes, a quote is escaped as \' and a backslash as \\, so
		// this user name appears as 'o\'neil\\x'.
		loggedInAs("o", "o'neil\\x", "pw");
		IssueSearchFilter f = new IssueSearchFilter();
		// An empty filter gives an empty string, and an unset issue-type list is still null after
		// the Parcel round trip.
		assertEquals("", jql(f));
		assertNull(copy(f).issueTypesArray);

		f.projects = list(Project.class, "DEMO", "MOB");
		f.statusArray = list(Status.class, "Open", "Won't Fix");
		f.issueTypesArray = list(IssueType.class, "Bug");
		f.priorities = list(Priority.class, "Major", "Minor");
		f.assigneeUsers = list(User.class, "jsmith", "mwhite");
		f.reporterUserType = FilterUserType.CurrentUser;
		// Clauses are joined with AND in a fixed order: project, status, issuetype, priority,
		// assignee, reporter. CurrentUser becomes "= 'name'" rather than an in-list.
		assertEquals("project in ('DEMO','MOB') AND status in ('Open','Won\\'t Fix') AND issuetype in ('Bug')"
				+ " AND priority in ('Major','Minor') AND assignee in ('jsmith','mwhite') AND reporter = 'o\\'neil\\\\x'", jql(f));

		IssueSearchFilter users = new IssueSearchFilter();
		users.assigneeUserType = FilterUserType.CurrentUser;
		users.reporterUsers = list(User.class, "a\\'b");
		// The name a\'b escapes its backslash to \\ and its quote to \', which gives a\\\'b inside
		// the quotes.
		assertEquals("assignee = 'o\\'neil\\\\x' AND reporter in ('a\\\\\\'b')", jql(users));
		users.assigneeUserType = FilterUserType.AnyUser;
		users.assigneeUsers = list(User.class, "jsmith");
		users.reporterUserType = FilterUserType.AnyUser;
		users.reporterUsers = new ArrayList<User>();
		// AnyUser drops the assignee list that is set, and an empty reporter list adds nothing, so
		// no clause remains.
		assertEquals("", jql(users));
	}

	/** The filter's JQL, checked to be the same after a Parcel round trip. */
	private String jql(IssueSearchFilter f) {
		String s = f.getJQLSearchString(context());
		assertEquals(s, copy(f).getJQLSearchString(context()));
		return s;
	}

	private static IssueSearchFilter copy(IssueSearchFilter f) {
		Parcel p = Parcel.obtain();
		f.writeToParcel(p, 0);
		// The Parcel is rewound before reading, because writing left the position at the end of
		// the data.
		p.setDataPosition(0);
		return IssueSearchFilter.CREATOR.createFromParcel(p);
	}

	private static <T> ArrayList<T> list(Class<T> type, String... names) {
		ArrayList<T> l = new ArrayList<T>();
		for (String n : names) {
			// Backslashes are doubled so the JSON string decodes back to the original text; double
			// quotes are not escaped.
			l.add(new Gson().fromJson("{\"key\":\"" + n.replace("\\", "\\\\") + "\",\"name\":\"" + n.replace("\\", "\\\\") + "\"}", type));
		}
		return l;
	}
}
