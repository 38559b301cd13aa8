/*
 * Turns Jira field metadata JSON into IssueField objects, and splits time-tracking estimate
 * strings into their unit parts. parseForIssueField reads one field's metadata object and copies
 * its name, required flag, schema and operations onto a new IssueField. It then picks a FieldType
 * from the key for system fields, or from the schema's custom type for custom fields, and applies
 * the initial value. getIssuedFieldFromAllFieldsJsonArrayAndSetValue finds a field by id in a
 * metadata array and hands it to parseForIssueField. Every method is static and no state is kept
 * between calls.
 */
package com.vallerio.mobilejira;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vallerio.mobilejira.models.FieldType;

public class JiraParserUtility {
	/**
	 * Splits an estimate on single spaces and sorts each token by its unit letter into four slots
	 * (weeks, days, hours, minutes), with the letter removed. For example "1w 2d 30m" gives ["1",
	 * "2", "", "30"]. Units missing from the input stay as empty strings, and a null input returns
	 * all four empty.
	 */
	public static String[] parseTimeTrackingEstimateString(String estimateString) {
		String[] finalParsedArray = { "", "", "", "" };
		if (estimateString != null) {
			String[] allStrings = estimateString.split(" ");
			for (int i = 0; i < allStrings.length; i++) {
				String subString = allStrings[i];
				// The checks run weeks, then days, then hours, and the first letter found wins, so
				// a token is only tested for "d" when it has no "w".
				if (subString.contains("w")) {
					finalParsedArray[0] = subString.replace("w", "");
				} else if (subString.contains("d")) {
					finalParsedArray[1] = subString.replace("d", "");
				} else if (subString.contains("h")) {
					finalParsedArray[2] = subString.replace("h", "");
				} else {
					// Any token with none of w, d or h lands in the minutes slot, so a bare number
					// such as "15" is read as minutes. A later token of the same unit overwrites
					// an earlier one.
					finalParsedArray[3] = subString.replace("m", "");
				}
			}
			return finalParsedArray;
		} else {
			return finalParsedArray;
		}
	}

	public static IssueField parseForIssueField(Context context,String key, Object value,
			Boolean isCreatingFromTemplate,JsonElement initialSelectedValue ) {
		IssueField field = new IssueField(context,isCreatingFromTemplate);
		// value must be a JsonObject, or the cast throws ClassCastException.
		JsonObject fieldParams = (JsonObject) value;
		field.key = key;
		if (fieldParams.get("name") != null) {
			field.name = fieldParams.get("name").getAsString();
		}
		Log.i("Field", field.key + ":" + field.name);
		if (fieldParams.get("required") != null) {
			field.required = fieldParams.get("required").getAsBoolean();
		}

		JsonObject schema = null;

		if (fieldParams.get("schema") != null) {
			schema = fieldParams.get("schema")
					.getAsJsonObject();
			// A field counts as custom only when it has a schema object with a "custom" entry.
			// Without a schema it stays non-custom and is typed by its key.
			field.isCustomField = schema.has("custom");
		}

		if (fieldParams.get("operations") != null) {
			field.operations = fieldParams.get("operations")
					.getAsJsonArray();
		}

		// Keeps the whole metadata object on the field so later code can read properties not
		// copied above.
		field.propertiesMap = fieldParams;

		// System fields are matched by their exact key, and an unknown key falls through to
		// UnIdentifiedField.
		if (!field.isCustomField) {
			if (key.equals("summary")) {
				field.setType( FieldType.SummaryField);
			} else if (key.equals("timetracking")) {
				field.setType(FieldType.TimetrackingField);
			} else if (key.equals("timetracking")) {
				field.setType(FieldType.TimetrackingField);
			} else if (key.equals("issuetype")) {
				field.setType( FieldType.IssueTypeField);
			} else if (key.equals("reporter")) {
				field.setType( FieldType.ReporterField);
			} else if (key.equals("description")) {
				field.setType( FieldType.DescriptionField);
			} else if (key.equals("priority")) {
				field.setType( FieldType.PriorityField);
			} else if (key.equals("labels")) {
				field.setType(FieldType.LabelsField);
			} else if (key.equals("fixVersions")) {
				field.setType( FieldType.FixVersionsField);
			} else if (key.equals("assignee")) {
				field.setType( FieldType.AssigneeField);
			} else if (key.equals("attachment")) {
				field.setType( FieldType.AttachmentField);
			} else if (key.equals("timeestimate")) {
				field.setType(FieldType.TimeEstimateField);
			} else if (key.equals("aggregatetimeestimate")) {
				field.setType(FieldType.AggregateTimeEstimateField);
			} else if (key.equals("duedate")) {
				field.setType(FieldType.DuedateField);
			} else if (key.equals("aggregatetimeoriginalestimate")) {
				field.setType(FieldType.AggregateTimeOriginalEstimateField);
			} else if (key.equals("security")) {
				field.setType(FieldType.SecurityLevelField);
			} else if (key.equals("votes")) {
				field.setType(FieldType.VotesField);
			} else if (key.equals("timeoriginalestimate")) {
				field.setType(FieldType.TimeOriginalEstimateField);
			} else if (key.equals("environment")) {
				field.setType(FieldType.EnviromentField);
			} else if (key.equals("status")) {
				field.setType(FieldType.StatusField);
			} else if (key.equals("subtasks")) {
				field.setType(FieldType.SubTaskField);
			} else if (key.equals("issuelinks")) {
				field.setType(FieldType.IssueLinksField);
			} else if (key.equals("updated")) {
				field.setType(FieldType.UpdatedField);
			} else if (key.equals("created")) {
				field.setType(FieldType.CreatedField);
			} else if (key.equals("timespent")) {
				field.setType(FieldType.TimeSpentField);
			} else if (key.equals("progress")) {
				field.setType(FieldType.ProgressField);
			} else if (key.equals("versions")) {
				field.setType(FieldType.VersionsField);
			} else if (key.equals("project")) {
				field.setType(FieldType.MainProjectSelectField);
				// project and parent get a fixed display name, which replaces any name read from
				// the metadata.
				field.name = "Project";
			} else if (key.equals("resolution")) {
				field.setType(FieldType.ResolutionField);
			}
			else if (key.equals("parent")) {
				field.setType(FieldType.ParentField);
				field.name = "Parent";
			}
			else {
				field.setType(FieldType.UnIdentifiedField);
			}
		}

		else {
			// Reached only when isCustomField is true, so schema is non-null here. customId must
			// be present in the schema, or get returns null and getAsString throws.
			field.customId = schema.get("customId").getAsString();
			String customType = schema.get("custom").getAsString();

			String customFieldIdentificationString = "com.atlassian.jira.plugin.system.customfieldtypes:";

			// Only custom types under the built-in prefix are mapped. For example
			// "com.atlassian.jira.plugin.system.customfieldtypes:datepicker" is cut to
			// "datepicker" and becomes DatePickerField, while a type with any other prefix becomes
			// UnIdentifiedField.
			if (customType.startsWith(customFieldIdentificationString)) {
				String customFieldType = customType.substring(customFieldIdentificationString
						.length());

				if (customFieldType.equals("datepicker")) {
					field.setType(FieldType.DatePickerField);
				} else if (customFieldType.equals("multicheckboxes")) {
					field.setType(FieldType.MultiCheckboxesField);
				} else if (customFieldType.equals("labels")) {
					field.setType(FieldType.LabelsField);
				} else if (customFieldType.equals("float")) {
					field.setType(FieldType.NumberField);
				} else if (customFieldType.equals("userpicker")) {
					field.setType(FieldType.UserPickerField);
				} else if (customFieldType.equals("textfield")) {
					field.setType(FieldType.LimitedTextField);
				} else if (customFieldType.equals("radiobuttons")) {
					field.setType(FieldType.RadioButtonsField);
				} else if (customFieldType.equals("datetime")) {
					field.setType(FieldType.DateTimePickerField);
				} else if (customFieldType.equals("cascadingselect")) {
					field.setType(FieldType.CascadingSelectField);
				} else if (customFieldType.equals("grouppicker")) {
					field.setType(FieldType.GroupPickerField);
				} else if (customFieldType.equals("textarea")) {
					field.setType(FieldType.FreeTextField);
				} else if (customFieldType.equals("version")) {
					field.setType(FieldType.SingleVersionPickerField);
				} else if (customFieldType.equals("labels")) {
					field.setType(FieldType.LabelsField);
				} else if (customFieldType.equals("multiversion")) {
					field.setType(FieldType.MultiVersionPickerField);
				} else if (customFieldType.equals("multiselect")) {
					field.setType(FieldType.MultiSelectField);
				} else if (customFieldType.equals("select")) {
					field.setType(FieldType.SelectListField);
				} else if (customFieldType.equals("multigrouppicker")) {
					field.setType(FieldType.MultiGroupPickerField);
				} else if (customFieldType.equals("userpicker")) {
					field.setType(FieldType.UserPickerField);
				} else if (customFieldType.equals("url")) {
					field.setType(FieldType.UrlField);
				} else if (customFieldType.equals("project")) {
					field.setType(FieldType.ProjectPickerField);
				} else if (customFieldType.equals("readonlyfield")) {
					field.setType(FieldType.ReadOnlyTextField);
				} else if (customFieldType.equals("multiuserpicker")) {
					field.setType(FieldType.MultiUserPickerField);
				}

				else {
					field.setType(FieldType.UnIdentifiedField);
				}
			} else {
				field.setType(FieldType.UnIdentifiedField);
			}
		}
		// Runs after setType in every branch, so the type is always chosen before setValue is
		// called.
		field.setValue(initialSelectedValue);
		return field;
	}

	/**
	 * Scans the array in order and returns the parsed field for the first entry whose "id" equals
	 * key, passing jsonElementValue through as its initial value. Returns null when no entry
	 * matches or the array is empty.
	 */
	public static IssueField getIssuedFieldFromAllFieldsJsonArrayAndSetValue(Context context,String key,
			JsonArray allFieldsJsonArray, JsonElement jsonElementValue,Boolean isCreatingFromTemplate) {
		for (int i = 0; i < allFieldsJsonArray.size(); i++) {
			JsonObject fieldJsonObj = allFieldsJsonArray.get(i)
					.getAsJsonObject();

			JsonElement idJsonElement = fieldJsonObj.get("id");

			// Entries without an "id" are skipped. Each entry must be a JSON object, or
			// getAsJsonObject throws.
			if (idJsonElement != null && idJsonElement.getAsString().equals(key)) {

				return parseForIssueField(context,key, fieldJsonObj,
						isCreatingFromTemplate, jsonElementValue);

			}
		}
		return null;
	}
}
