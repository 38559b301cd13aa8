/*
 * Writes two template files with the same JSON into the template directory, then opens
 * TemplateSelectActivity from the home screen's Create Issue icon. It checks that picking a
 * template opens EditNCreateIssueActivity filled from that file. It also checks that deleting one
 * through the long-press menu removes both its row and its file. The test does not fix the order
 * of the two rows, so it looks up Chore's position first.
 */
package com.vallerio.mobilejira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.mobilejira.helper.HelperClass;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 17: home Create Issue with saved templates, one opens a prefilled form, long-press Delete removes one. */
public class TemplateSelectTest extends JiraTestBase {

	@Test
	public void listsTemplatesOpensAPrefilledFormAndDeletesOne() throws Exception {
		loggedIn();
		for (String name : new String[] { "Bug report", "Chore" }) {
			// The file name is the template name the list shows; the JSON has the same "fields"
			// object that SaveTemplateTest reads from a saved template.
			FileWriter w = new FileWriter(new File(HelperClass.getTemplateDirectory(context()), name));
			w.write("{\"fields\":{\"summary\":\"Weekly cleanup\",\"issuetype\":{\"id\":\"3\",\"name\":\"Task\"},"
					+ "\"project\":{\"id\":\"10000\",\"key\":\"DEMO\",\"name\":\"Demo Project\"},"
					+ "\"priority\":{\"id\":\"4\",\"name\":\"Minor\"},\"labels\":[\"cleanup\"]}}");
			w.close();
		}
		MobileJiraActivity home = Robolectric.buildActivity(MobileJiraActivity.class).setup().get();
		home.findViewById(R.id.img_create_issue).performClick();
		TemplateSelectActivity select = next(home, TemplateSelectActivity.class);
		ListView list = (ListView) select.findViewById(R.id.selectTemplateList);
		// Idle the main looper before counting, so work the screen posted while starting has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		// The adapter's items are the template names; if Chore is not at position 0, it is at 1.
		int chore = "Chore".equals(list.getAdapter().getItem(0)) ? 0 : 1;

		// The child index matches the adapter position only while the list shows its first row at
		// the top, as it does with two rows.
		list.performItemClick(list.getChildAt(chore), chore, chore);
		assertEquals("Creating issue using 'Chore' template", latestToast());
		EditNCreateIssueActivity form = CreateIssueTest.loaded(next(select, EditNCreateIssueActivity.class));
		assertEquals("Weekly cleanup", ((EditText) CreateIssueTest.field(form, "summary", 1)).getText().toString());
		assertEquals("Minor", ((TextView) CreateIssueTest.field(form, "priority", 1)).getText().toString());
		// CreateIssueTest.texts of the view tagged labels reads "Labels,Search,cleanup", so the
		// template's single label reached the form.
		assertEquals("Labels,Search,cleanup", CreateIssueTest.texts(form.getWindow().getDecorView().findViewWithTag("labels")));

		// Robolectric shows the row's context menu as an alert dialog. Item 0 is Delete, and the
		// positive button of the next dialog confirms it.
		list.showContextMenuForChild(list.getChildAt(chore));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Both the adapter count and the file are checked, so removing only one of them fails the
		// test.
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(new File(HelperClass.getTemplateDirectory(context()), "Chore").exists());
	}
}
