/*
 * Keeps one issue field's metadata, its starting value and its edited value, and builds the editor
 * a form shows for it. setType maps the FieldType to an interpretedType, which chooses both the
 * editor that fieldLayout builds and the way postShape turns the value into request JSON, so
 * setType must run before setValue and fieldLayout. Editor listeners overwrite value only.
 * getPostDataObject compares the post shapes of value and initialValue to decide whether to send
 * the field, clear it with JsonNull, or leave it out. The static helpers (items, sameItem, member,
 * join) return empty lists, null or false for absent or non-object input, so shapes can be read
 * loosely.
 */
package com.vallerio.mobilejira;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.helper.networkutility.JiraRestResponseHandler;
import com.vallerio.mobilejira.models.FieldType;
import com.vallerio.mobilejira.models.InterpretedFieldType;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.app.TimePickerDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TimePicker;
import org.holoeverywhere.widget.Toast;

/**
 * One field of an issue: its metadata as JiraParserUtility reads it, its value, and the editor a
 * form shows for it. The value is always kept in the shape an issue's fields hold it (which is
 * also the shape a template stores), whichever editor changes it; the post shape is derived from
 * it only when asked.
 */
public class IssueField {

	public String key;
	public String name;
	/**
	 * Both flags default to false, so a field whose metadata omits them is optional. required adds
	 * " *" to the label, hides the None choice and allows the one-option preselection in setValue.
	 */
	public Boolean required = false;
	public Boolean isCustomField = false;
	public String customId;
	public JsonArray operations;
	/**
	 * The field's metadata object; allowedValues and autoCompleteUrl are read from it. When it is
	 * null there are no options and no search URL.
	 */
	public JsonObject propertiesMap;
	public FieldType type;

	private Context context;
	// True on a create form: every value is sent. False elsewhere: an unchanged value is not.
	private Boolean isPartOfCreateIssue;
	/**
	 * Stays UnIdentifiedField until setType runs; until then fieldLayout returns null and
	 * postShape sends nothing.
	 */
	private InterpretedFieldType interpretedType = InterpretedFieldType.UnIdentifiedField;
	/**
	 * Unchanged after setValue, so getPostDataObject can tell a cleared or edited value from an
	 * untouched one.
	 */
	private JsonElement initialValue;
	private JsonElement value;
	/**
	 * Attachment paths are kept apart from value. postShape ignores them, and the getter hands
	 * them out for upload.
	 */
	private ArrayList<String> filePaths = new ArrayList<String>();

	/**
	 * The date-only shape and the full timestamp shape with milliseconds and a numeric zone offset
	 * (Z writes, for example, +0200); dateEditor both parses and writes value in one of these.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

	public IssueField(Context context, Boolean isPartOfCreateIssue) {
		this.context = context;
		this.isPartOfCreateIssue = isPartOfCreateIssue;
	}

	public void setType(FieldType type) {
		this.type = type;
		// Many FieldTypes share one editor; NumberField and UrlField, for example, are plain text
		// editors that differ only in the input type textEditor sets.
		switch (type) {
		case SummaryField: case DescriptionField: case EnviromentField: case FreeTextField:
		case LimitedTextField: case UrlField: case NumberField:
			interpretedType = InterpretedFieldType.EditTextField;
			break;
		case PriorityField: case IssueTypeField: case ResolutionField: case MainProjectSelectField:
		case ProjectPickerField: case SelectListField: case RadioButtonsField:
		case SingleVersionPickerField: case SecurityLevelField:
			interpretedType = InterpretedFieldType.SingleSelectField;
			break;
		case FixVersionsField: case VersionsField: case MultiCheckboxesField: case MultiVersionPickerField:
			interpretedType = InterpretedFieldType.MultiSelectField;
			break;
		case AssigneeField: case ReporterField: case UserPickerField: case GroupPickerField:
			interpretedType = InterpretedFieldType.SingleSelectAutoSearchField;
			break;
		case MultiUserPickerField: case MultiGroupPickerField:
			interpretedType = InterpretedFieldType.MultiSelectAutoSearchField;
			break;
		case LabelsField:
			interpretedType = InterpretedFieldType.MultiSelectAutoSearchFieldWithNewOption;
			break;
		case DuedateField:
			interpretedType = InterpretedFieldType.DatePickerField;
			break;
		// These values are computed or kept by the server, so they appear as read-only text and
		// postShape returns null for them.
		case CreatedField: case UpdatedField: case ResolutionDateField: case ReadOnlyTextField:
		case ParentField: case TimeSpentField: case AggregateTimeSpentField: case TimeEstimateField:
		case AggregateTimeEstimateField: case TimeOriginalEstimateField:
		case AggregateTimeOriginalEstimateField: case VotesField: case BugImportIdField:
		case IssueLinksField:
			interpretedType = InterpretedFieldType.TextViewField;
			break;
		// valueOf throws IllegalArgumentException for a FieldType with no InterpretedFieldType of
		// the same name, so every type not listed above must exist in both enums.
		default:
			// The constants both enums share by name.
			interpretedType = InterpretedFieldType.valueOf(type.name());
		}
	}

	/**
	 * The starting value, as an issue's fields (or a saved template) hold it. A required choice
	 * with a single allowed value starts chosen: it is already decided (a create form's project
	 * and issue type).
	 */
	public void setValue(JsonElement value) {
		// Gson models JSON null as JsonNull; turning it into Java null lets every later check
		// treat "no value" one way.
		if (value != null && value.isJsonNull()) {
			value = null;
		}
		this.initialValue = value;
		this.value = value;
		// allowedValues reads propertiesMap, so the metadata and setType must come before this
		// call. The preselected choice goes into value but not into initialValue, so off a create
		// form it counts as a change and is sent.
		if (value == null && required && interpretedType == InterpretedFieldType.SingleSelectField
				&& allowedValues().size() == 1) {
			this.value = allowedValues().get(0);
		}
	}

	/**
	 * What to send for this field: null when there is nothing to send (or, off a create form, the
	 * value is unchanged), JsonNull when a value the field started with was cleared.
	 */
	public JsonElement getPostDataObject() {
		// Both sides pass through postShape, so differences it drops do not count as edits: a user
		// {name:"u1", displayName:"User One"} and {name:"u1"} both post as {name:"u1"}.
		JsonElement post = postShape(value);
		JsonElement before = postShape(initialValue);
		// Example: a field that started as {id:"3"} and is cleared returns JsonNull, which asks
		// the server to empty it; a field that was empty and still is returns null and is left
		// out.
		if (post == null) {
			return before != null ? JsonNull.INSTANCE : null;
		}
		// On a create form an unchanged preset value is still sent, since the issue does not yet
		// exist.
		if (!isPartOfCreateIssue && post.equals(before)) {
			return null;
		}
		return post;
	}

	public JsonElement getSelectedValueToSaveInTemplate() {
		// The full value, display members included, is saved so that a template can refill the
		// editor. A value that would post nothing, such as whitespace-only text, saves as null.
		return postShape(value) == null ? null : value;
	}

	public ArrayList<String> getFilePathsArrayForAttachmentField() {
		return filePaths;
	}

	public String getDisplayString() {
		String display = displayString(value);
		for (String path : filePaths) {
			// join skips the separator while the text is empty, so an empty value with two files
			// gives "a.png, b.txt".
			display = join(display, new File(path).getName(), ", ");
		}
		return display;
	}

	/**
	 * The field's row on a form: its name (with " *" when required) over its editor, tagged with
	 * the field key. Null for a type that has no editor here.
	 */
	public View fieldLayout() {
		if (interpretedType == InterpretedFieldType.UnIdentifiedField) {
			return null;
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The field key as tag lets the form find this row among its siblings, for example with
		// findViewWithTag.
		layout.setTag(key);
		int padding = HelperClass.getDpInPxUnits(context, 5);
		layout.setPadding(padding, padding, padding, padding);

		TextView label = new TextView(context);
		label.setText(required ? name + " *" : name);
		layout.addView(label);

		// Some editors return one view; the cascading, search, time-tracking and attachment
		// editors add several views to the layout themselves.
		switch (interpretedType) {
		case EditTextField:
			layout.addView(textEditor());
			break;
		case SingleSelectField:
			layout.addView(singleSelectEditor());
			break;
		case MultiSelectField:
			layout.addView(multiSelectEditor());
			break;
		case CascadingSelectField:
			cascadingSelectEditor(layout);
			break;
		case SingleSelectAutoSearchField: case MultiSelectAutoSearchField:
		case MultiSelectAutoSearchFieldWithNewOption:
			autoSearchEditor(layout);
			break;
		case DatePickerField: case DateTimePickerField:
			layout.addView(dateEditor());
			break;
		case TimetrackingField:
			timetrackingEditor(layout);
			break;
		case AttachmentField:
			attachmentEditor(layout);
			break;
		default: // read-only
			TextView valueView = new TextView(context);
			valueView.setText(getDisplayString());
			layout.addView(valueView);
		}
		return layout;
	}

	// ------------------------------------------------------------------ editors

	private View textEditor() {
		EditText editText = new EditText(context);
		// An empty box stands for no value, matching what the listener below writes when the box
		// is emptied.
		editText.setText(value == null ? "" : value.getAsString());
		// The long-text types get a taller box with text starting at the top; the rest stay on one
		// line.
		if (type == FieldType.DescriptionField || type == FieldType.FreeTextField
				|| type == FieldType.EnviromentField) {
			editText.setMinLines(3);
			editText.setGravity(Gravity.TOP);
		} else {
			editText.setSingleLine(true);
		}
		if (type == FieldType.NumberField) {
			// A number keypad that also allows a decimal point and a sign; postShape still parses
			// the text with BigDecimal.
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
		} else if (type == FieldType.UrlField) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		}
		// Added after the prefill so that setting it does not count as an edit.
		editText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Emptying the box stores null rather than "", so getPostDataObject reports a
				// clear. Whitespace-only text stays a primitive, but postShape trims it to
				// nothing.
				value = s.length() == 0 ? null : new JsonPrimitive(s.toString());
			}
		});
		return editText;
	}

	private View singleSelectEditor() {
		final Button button = new Button(context);
		button.setText(textOr(value, "None"));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The None row is offered only when the field is optional, so a required choice
				// can be changed but not cleared. The current value marks the checked row.
				choose(name, allowedValues(), !required, value, new ChoiceHandler() {
					public void chosen(JsonElement choice) {
						// The whole allowed entry is kept, with its display members, as both the
						// shown and the template shape; postShape later keeps only its id.
						value = choice;
						button.setText(textOr(value, "None"));
					}
				});
			}
		});
		return button;
	}

	private View multiSelectEditor() {
		final Button button = new Button(context);
		button.setText(textOr(value, "None"));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<JsonElement> all = new ArrayList<JsonElement>();
				ArrayList<JsonElement> selected = new ArrayList<JsonElement>();
				// selected is filled with the allowed elements themselves, matched to the stored
				// ones by id or name, so the dialog's selection consists of elements of all even
				// when the stored copies differ in other members.
				for (JsonElement allowed : allowedValues()) {
					all.add(allowed);
					for (JsonElement chosen : items(value)) {
						if (sameItem(allowed, chosen)) {
							selected.add(allowed);
						}
					}
				}
				MultipleChoiceDialog dialog = new MultipleChoiceDialog(context, all, selected,
						new MultipleChoiceDialog.MultipleChoiceDialogHandler() {
					public String stringToDisplayInListItemForObject(Object o) {
						return displayString((JsonElement) o);
					}

					public void positiveButtonClickHandler(MultipleChoiceDialog dialog,
							ArrayList<Object> selectedObjects, ArrayList<Object> allObjects) {
						JsonArray chosen = new JsonArray();
						// Walking allObjects keeps the stored array in allowedValues order,
						// whatever order the items were ticked in.
						for (Object o : allObjects) {
							if (selectedObjects.contains(o)) {
								chosen.add((JsonElement) o);
							}
						}
						// No ticks stores null, so postShape sends nothing and getPostDataObject
						// can report a clear.
						value = chosen.size() == 0 ? null : chosen;
						button.setText(textOr(value, "None"));
					}

					public DialogInterface.OnCancelListener negativeButtonCLickHandler(
							MultipleChoiceDialog dialog, ArrayList<Object> selectedObjects,
							ArrayList<Object> allObjects) {
						// Only the positive button writes value; cancelling leaves it as it was.
						return null;
					}
				});
				dialog.title = name;
				dialog.showDialog();
			}
		});
		return button;
	}

	/** Parent and child lists; the value is {id, value, child: {id, value}}. */
	private void cascadingSelectEditor(LinearLayout layout) {
		final Button parentButton = new Button(context);
		final Button childButton = new Button(context);
		final Runnable refresh = new Runnable() {
			public void run() {
				// The parent button shows the parent's own "value" member; the child button shows
				// the child's text through itemText, or "None".
				parentButton.setText(value == null ? "None" : member(value, "value"));
				JsonElement child = value == null ? null : value.getAsJsonObject().get("child");
				childButton.setText(textOr(child, "None"));
			}
		};
		refresh.run();
		parentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choose(name, allowedValues(), !required, value, new ChoiceHandler() {
					public void chosen(JsonElement choice) {
						// option keeps only id and value, so the allowed entry's children list is
						// not stored and any previous child is dropped; a new parent always starts
						// without a child.
						value = choice == null ? null : option(choice);
						refresh.run();
					}
				});
			}
		});
		childButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A child can be picked only after a parent has been chosen.
				if (value == null) {
					return;
				}
				JsonArray children = new JsonArray();
				// The parent's children are found by id or name among allowedValues; with no
				// match, the dialog lists only None.
				for (JsonElement parent : allowedValues()) {
					if (sameItem(parent, value) && parent.getAsJsonObject().has("children")) {
						children = parent.getAsJsonObject().getAsJsonArray("children");
					}
				}
				choose(name, children, true, value.getAsJsonObject().get("child"), new ChoiceHandler() {
					public void chosen(JsonElement choice) {
						// The parent is rebuilt through option before the child is added, so
						// choosing None leaves just the parent's id and value.
						JsonObject newValue = option(value);
						if (choice != null) {
							newValue.add("child", option(choice));
						}
						value = newValue;
						refresh.run();
					}
				});
			}
		});
		layout.addView(parentButton);
		layout.addView(childButton);
	}

	/** Users, groups and labels: a search box, a Search button, and the chosen ones as chips. */
	private void autoSearchEditor(LinearLayout layout) {
		LinearLayout searchRow = new LinearLayout(context);
		searchRow.setOrientation(LinearLayout.HORIZONTAL);
		final EditText searchText = new EditText(context);
		searchText.setSingleLine(true);
		searchText.setHint("Search...");
		// Zero width with weight 1 lets the search box take all the room the Search button leaves.
		searchText.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		searchRow.addView(searchText);
		Button searchButton = new Button(context);
		searchButton.setText("Search");
		searchRow.addView(searchButton);
		layout.addView(searchRow);

		final LinearLayout chips = new LinearLayout(context);
		chips.setOrientation(LinearLayout.VERTICAL);
		layout.addView(chips);
		// Chips for the values already chosen are shown before any search.
		refreshChips(chips);

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search(searchText.getText().toString().trim(), chips);
			}
		});
	}

	private void refreshChips(final LinearLayout chips) {
		chips.removeAllViews();
		for (final JsonElement item : items(value)) {
			// items wraps a single-select value into one chip and spreads a list into one chip per
			// entry.
			chips.addView(new DeletableTextView(context, displayString(item), chips,
					new DeletableTextView.DeletableTextViewCloseBtnHandler() {
				public Boolean closeBtnPressed(DeletableTextView deletableTextView) {
					JsonArray rest = new JsonArray();
					for (JsonElement other : items(value)) {
						if (!sameItem(other, item)) {
							rest.add(other);
						}
					}
					// The value is rebuilt from the entries that remain; e.g. labels ["a","b"]
					// with "a" closed becomes ["b"], and closing the last one stores null.
					value = rest.size() == 0 ? null
							: interpretedType == InterpretedFieldType.SingleSelectAutoSearchField ? rest.get(0) : rest;
					return true;
				}
			}));
		}
	}

	/** The typed text is appended to the field's autoCompleteUrl. */
	private void search(final String text, final LinearLayout chips) {
		// member returns null when propertiesMap is missing or holds no text autoCompleteUrl;
		// then, for labels, only the typed word can be offered.
		String url = member(propertiesMap, "autoCompleteUrl");
		if (url == null) {
			showSearchResults(text, new JsonArray(), chips);
			return;
		}
		JiraRestClient client = new JiraRestClient();
		HelperClass.addBasicAuthenticationHeader(client, context);
		// The request completes later, so the chooser and the chip update happen in these
		// callbacks, not in search itself.
		client.get(context, url + text, new JiraRestResponseHandler() {
			public void onSuccess(String content) {
				showSearchResults(text, searchResults(new JsonParser().parse(content)), chips);
			}

			public void onFailure(Throwable e, String content) {
				Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				// After a failure, only label fields still get a chooser, offering just the typed
				// word.
				if (interpretedType == InterpretedFieldType.MultiSelectAutoSearchFieldWithNewOption) {
					showSearchResults(text, new JsonArray(), chips);
				}
			}
		});
	}

	/**
	 * Reads a user search array or JIRA's picker answers ({users:[…]}, {groups:[…]},
	 * {suggestions:[…]}) into values of this field's shape: {name, displayName} for a user,
	 * {name} for a group, the word for a label.
	 */
	private static JsonArray searchResults(JsonElement answer) {
		JsonArray found = new JsonArray();
		if (answer.isJsonObject()) {
			JsonObject object = answer.getAsJsonObject();
			// Picker answers wrap their list in an object; if neither users nor groups is present,
			// suggestions is used, and a missing one ends as null and an empty result.
			answer = object.has("users") ? object.get("users")
					: object.has("groups") ? object.get("groups") : object.get("suggestions");
		}
		if (answer == null || !answer.isJsonArray()) {
			return found;
		}
		for (JsonElement item : answer.getAsJsonArray()) {
			// Plain strings, such as label words, pass through unchanged.
			if (!item.isJsonObject()) {
				found.add(item);
			} else if (item.getAsJsonObject().has("label")) {
				found.add(item.getAsJsonObject().get("label"));
			} else {
				// Only the members that sameItem, itemText and postShape read are kept; e.g.
				// {name:"u1", displayName:"User One", active:true} becomes {name:"u1",
				// displayName:"User One"}.
				JsonObject picked = new JsonObject();
				picked.add("name", item.getAsJsonObject().get("name"));
				if (item.getAsJsonObject().has("displayName")) {
					picked.add("displayName", item.getAsJsonObject().get("displayName"));
				}
				found.add(picked);
			}
		}
		return found;
	}

	private void showSearchResults(String text, JsonArray results, final LinearLayout chips) {
		JsonArray options = new JsonArray();
		// Labels offer the typed word itself first.
		if (interpretedType == InterpretedFieldType.MultiSelectAutoSearchFieldWithNewOption
				&& text.length() > 0) {
			options.add(new JsonPrimitive(text));
		}
		for (JsonElement result : results) {
			// Each result is compared only with the first option, which for labels is the typed
			// word, so a suggestion equal to it is not listed twice.
			if (!(options.size() > 0 && sameItem(options.get(0), result))) {
				options.add(result);
			}
		}
		// With no typed word offered and no results, only a toast is shown and value stays
		// unchanged.
		if (options.size() == 0) {
			Toast.makeText(context, "No match found", Toast.LENGTH_SHORT).show();
			return;
		}
		// No None row and no checked row, so every tap adds or sets a value.
		choose(name, options, false, null, new ChoiceHandler() {
			public void chosen(JsonElement choice) {
				if (interpretedType == InterpretedFieldType.SingleSelectAutoSearchField) {
					value = choice;
				} else {
					JsonArray chosen = new JsonArray();
					for (JsonElement item : items(value)) {
						// An equal entry is dropped before the choice is appended, so choosing an
						// already chosen user moves it to the end instead of listing it twice.
						if (!sameItem(item, choice)) {
							chosen.add(item);
						}
					}
					chosen.add(choice);
					value = chosen;
				}
				refreshChips(chips);
			}
		});
	}

	/** Date buttons (and a time button for date-time) through the pickers, and Clear. */
	private View dateEditor() {
		final boolean withTime = interpretedType == InterpretedFieldType.DateTimePickerField;
		final SimpleDateFormat format = withTime ? DATE_TIME_FORMAT : DATE_FORMAT;
		final Calendar calendar = Calendar.getInstance();
		// If parsing fails, the calendar stays at the current moment while value keeps its text,
		// so the buttons show the current date and time until a new pick.
		if (value != null) {
			try {
				calendar.setTime(format.parse(value.getAsString()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		final Button dateButton = new Button(context);
		final Button timeButton = new Button(context);
		Button clearButton = new Button(context);
		clearButton.setText("Clear");
		final Runnable refresh = new Runnable() {
			public void run() {
				// The text comes from the calendar, not from value. After Clear, the calendar
				// keeps the last moment, so the pickers reopen there.
				dateButton.setText(value == null ? "Select Date" : DATE_FORMAT.format(calendar.getTime()));
				timeButton.setText(value == null ? "Select Time"
						: new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime()));
			}
		};
		refresh.run();
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// This call keeps the hour and minute already in the calendar, so picking
						// a date keeps a chosen time; monthOfYear is zero-based, like
						// Calendar.MONTH.
						calendar.set(year, monthOfYear, dayOfMonth);
						// Stored in the field's own format: date only for a date field, full
						// timestamp with zone offset for date-time.
						value = new JsonPrimitive(format.format(calendar.getTime()));
						refresh.run();
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
						// Seconds and milliseconds are zeroed, so the stored timestamp always ends
						// in ":00.000" before the zone offset.
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						value = new JsonPrimitive(format.format(calendar.getTime()));
						refresh.run();
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				value = null;
				refresh.run();
			}
		});
		row.addView(dateButton);
		// The time button is always built, so refresh can set its text, but it is shown only for
		// date-time fields.
		if (withTime) {
			row.addView(timeButton);
		}
		row.addView(clearButton);
		return row;
	}

	/** Weeks, days, hours and minutes boxes for the original and the remaining estimate. */
	private void timetrackingEditor(LinearLayout layout) {
		final String[] members = { "originalEstimate", "remainingEstimate" };
		final String[] units = { "w", "d", "h", "m" };
		// Box i * 4 + j holds unit j of estimate i (0 original, 1 remaining); the remaining
		// estimate's hours box is boxes[6].
		final EditText[] boxes = new EditText[8];
		TextWatcher watcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Every edit rebuilds both estimates from all eight boxes; original boxes "1", "",
			// "3", "" give "1w 3h", and all boxes empty store null.
			public void afterTextChanged(Editable s) {
				JsonObject estimates = new JsonObject();
				for (int i = 0; i < 2; i++) {
					String estimate = "";
					for (int j = 0; j < 4; j++) {
						String number = boxes[i * 4 + j].getText().toString().trim();
						if (number.length() > 0) {
							estimate = join(estimate, number + units[j], " ");
						}
					}
					if (estimate.length() > 0) {
						estimates.addProperty(members[i], estimate);
					}
				}
				value = estimates.entrySet().size() == 0 ? null : estimates;
			}
		};
		for (int i = 0; i < 2; i++) {
			TextView title = new TextView(context);
			title.setText(i == 0 ? "Original Estimate" : "Remaining Estimate");
			layout.addView(title);
			// member returns null when there is no value; the parser's result is read at indexes 0
			// to 3, one text per unit box.
			String[] parsed = JiraParserUtility.parseTimeTrackingEstimateString(member(value, members[i]));
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			for (int j = 0; j < 4; j++) {
				EditText box = new EditText(context);
				box.setHint(units[j]);
				box.setSingleLine(true);
				box.setInputType(InputType.TYPE_CLASS_NUMBER);
				box.setText(parsed[j]);
				box.setLayoutParams(new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				boxes[i * 4 + j] = box;
				row.addView(box);
			}
			layout.addView(row);
		}
		// The watcher is attached only after every box has been created and filled, so the prefill
		// does not rewrite value and the watcher never reads an unset box.
		for (EditText box : boxes) {
			box.addTextChangedListener(watcher);
		}
	}

	/** A button opening the attachment picker; the chosen files listed as chips. */
	private void attachmentEditor(LinearLayout layout) {
		Button addButton = new Button(context);
		addButton.setText("Add Attachment");
		final LinearLayout chips = new LinearLayout(context);
		chips.setOrientation(LinearLayout.VERTICAL);
		// Files picked earlier get their chips back when the layout is built again.
		for (String path : filePaths) {
			addFileChip(chips, path);
		}
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cast requires this field to have been created with a holoeverywhere Activity
				// as its context.
				AttachmentDialogController.showImagePickerAlertDialog((Activity) context,
						new AttachmentDialogController.AttachmentDialogCallbackHandler() {
					public void fileSelected(String filePath) {
						filePaths.add(filePath);
						addFileChip(chips, filePath);
					}
				});
			}
		});
		layout.addView(addButton);
		layout.addView(chips);
	}

	private void addFileChip(LinearLayout chips, final String path) {
		chips.addView(new DeletableTextView(context, new File(path).getName(), chips,
				new DeletableTextView.DeletableTextViewCloseBtnHandler() {
			public Boolean closeBtnPressed(DeletableTextView deletableTextView) {
				// remove takes out the first equal path only, so closing one of two chips for the
				// same file leaves the other entry.
				filePaths.remove(path);
				return true;
			}
		}));
	}

	private interface ChoiceHandler {
		void chosen(JsonElement choice);
	}

	/** A single-choice dialog over options, with "None" first when withNone (chosen as null). */
	private void choose(String title, final JsonArray options, final boolean withNone,
			JsonElement current, final ChoiceHandler handler) {
		// With a None row, every option moves down one place in labels.
		int offset = withNone ? 1 : 0;
		String[] labels = new String[options.size() + offset];
		// -1 leaves no row checked; with a None row, None stays checked unless the current value
		// matches an option.
		int checked = withNone ? 0 : -1;
		if (withNone) {
			labels[0] = "None";
		}
		for (int i = 0; i < options.size(); i++) {
			labels[i + offset] = displayString(options.get(i));
			// Matching by id or name lets a stored value carrying extra members still check its
			// option.
			if (current != null && sameItem(options.get(i), current)) {
				checked = i + offset;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Example with None: row 0 gives index -1 and null; row 2 gives options[1].
				int index = withNone ? which - 1 : which;
				handler.chosen(index < 0 ? null : options.get(index));
			}
		});
		builder.show();
	}

	// ------------------------------------------------------------------ values

	/** The value as the REST API takes it, or null when there is none. */
	private JsonElement postShape(JsonElement v) {
		if (v == null || v.isJsonNull()) {
			return null;
		}
		switch (interpretedType) {
		case EditTextField: {
			// The trimmed text only decides emptiness; the text is sent untrimmed below.
			String text = v.getAsString().trim();
			if (text.length() == 0) {
				return null;
			}
			if (type == FieldType.NumberField) {
				try {
					// A valid number is sent as a JSON number rather than a string; "12.50"
					// becomes 12.50.
					return new JsonPrimitive(new BigDecimal(text));
				} catch (NumberFormatException e) {
					// sent as typed; the server answers with its message
				}
			}
			return new JsonPrimitive(v.getAsString());
		}
		case DatePickerField: case DateTimePickerField:
			return v.getAsString().length() == 0 ? null : v;
		case SingleSelectField:
			// Only the id is sent; e.g. {id:"3", name:"Major"} becomes {id:"3"}.
			return only(v, "id");
		case CascadingSelectField: {
			// e.g. {id:"10", value:"A", child:{id:"11", value:"A1"}} becomes {id:"10",
			// child:{id:"11"}}.
			JsonObject post = only(v, "id");
			JsonElement child = v.getAsJsonObject().get("child");
			if (child != null && child.isJsonObject()) {
				post.add("child", only(child, "id"));
			}
			return post;
		}
		case SingleSelectAutoSearchField:
			return only(v, "name");
		case MultiSelectField: case MultiSelectAutoSearchField: case MultiSelectAutoSearchFieldWithNewOption: {
			JsonArray post = new JsonArray();
			for (JsonElement item : items(v)) {
				// Choices go by id, users and groups by name, and label words as they are.
				post.add(interpretedType == InterpretedFieldType.MultiSelectField ? only(item, "id")
						: interpretedType == InterpretedFieldType.MultiSelectAutoSearchField ? only(item, "name")
						: item);
			}
			return post.size() == 0 ? null : post;
		}
		case TimetrackingField: {
			JsonObject post = new JsonObject();
			for (String member : new String[] { "originalEstimate", "remainingEstimate" }) {
				String estimate = member(v, member);
				// Only estimates with text are sent; with both blank the field sends nothing.
				if (estimate != null && estimate.trim().length() > 0) {
					post.addProperty(member, estimate);
				}
			}
			return post.entrySet().size() == 0 ? null : post;
		}
		default: // read-only, attachments (uploaded apart), unidentified
			return null;
		}
	}

	private String displayString(JsonElement v) {
		if (v == null || v.isJsonNull()) {
			return "";
		}
		// Switches on type rather than interpretedType, since several read-only types each need
		// their own format.
		switch (type) {
		case TimetrackingField: {
			String display = "";
			String original = member(v, "originalEstimate");
			String remaining = member(v, "remainingEstimate");
			if (original != null) {
				display = join(display, "Original Estimate: " + original, ", ");
			}
			if (remaining != null) {
				display = join(display, "Remaining Estimate: " + remaining, ", ");
			}
			return display;
		}
		case TimeSpentField: case AggregateTimeSpentField: case TimeEstimateField:
		case AggregateTimeEstimateField: case TimeOriginalEstimateField:
		case AggregateTimeOriginalEstimateField:
			return duration(v.getAsLong());
		case ProgressField: {
			String percent = member(v, "percent");
			return percent == null ? "" : percent + "%";
		}
		case VotesField: {
			String votes = member(v, "votes");
			return votes == null ? "" : votes;
		}
		case IssueLinksField: {
			String display = "";
			for (JsonElement link : items(v)) {
				JsonObject linkObject = link.getAsJsonObject();
				JsonElement linkType = linkObject.get("type");
				// Each link reads as its type's outward or inward phrase followed by the other
				// issue's key, such as "blocks KEY-1".
				if (linkObject.has("outwardIssue")) {
					display = join(display, member(linkType, "outward") + " "
							+ member(linkObject.get("outwardIssue"), "key"), ", ");
				} else if (linkObject.has("inwardIssue")) {
					display = join(display, member(linkType, "inward") + " "
							+ member(linkObject.get("inwardIssue"), "key"), ", ");
				}
			}
			return display;
		}
		default:
			return itemText(v);
		}
	}

	/**
	 * A value as text: a primitive as given, a list joined with ", ", an object by its
	 * displayName, name, value (with its cascading child), filename or label, else its issue key
	 * and summary.
	 */
	private static String itemText(JsonElement v) {
		if (v == null || v.isJsonNull()) {
			return "";
		}
		if (v.isJsonPrimitive()) {
			return v.getAsString();
		}
		if (v.isJsonArray()) {
			String display = "";
			for (JsonElement item : v.getAsJsonArray()) {
				display = join(display, itemText(item), ", ");
			}
			return display;
		}
		// The first member found wins, so a user with both displayName and name shows its
		// displayName.
		for (String member : new String[] { "displayName", "name", "value", "filename", "label" }) {
			String text = member(v, member);
			if (text != null) {
				JsonElement child = v.getAsJsonObject().get("child");
				// Only a "value" match appends the cascading child; {value:"A",
				// child:{value:"A1"}} gives "A - A1".
				return child != null && member.equals("value") ? text + " - " + itemText(child) : text;
			}
		}
		// An issue reference is shown as its key, followed by the summary from its fields when one
		// is present.
		String issueKey = member(v, "key");
		if (issueKey != null) {
			String summary = member(v.getAsJsonObject().get("fields"), "summary");
			return summary == null ? issueKey : issueKey + " " + summary;
		}
		return "";
	}

	/** Seconds as weeks, days, hours and minutes (5-day weeks, 8-hour days), e.g. "1w 2d 3h". */
	private static String duration(long seconds) {
		// A week is 5 × 8 × 3600 = 144000 seconds. Example: 187200 gives 1w with 43200 left, then
		// 1d with 14400 left, then 4h, i.e. "1w 1d 4h".
		long[] lengths = { 5 * 8 * 3600, 8 * 3600, 3600, 60 };
		String[] units = { "w", "d", "h", "m" };
		String display = "";
		for (int i = 0; i < lengths.length; i++) {
			if (seconds >= lengths[i]) {
				display = join(display, (seconds / lengths[i]) + units[i], " ");
				seconds %= lengths[i];
			}
		}
		// Fewer than 60 seconds, including 0, leaves no unit, so "0m" is shown.
		return display.length() == 0 ? "0m" : display;
	}

	private JsonArray allowedValues() {
		JsonElement allowed = propertiesMap == null ? null : propertiesMap.get("allowedValues");
		// An empty array when the metadata has no list, so callers can loop over it without a null
		// check.
		return allowed != null && allowed.isJsonArray() ? allowed.getAsJsonArray() : new JsonArray();
	}

	private String textOr(JsonElement v, String empty) {
		String text = itemText(v);
		return text.length() == 0 ? empty : text;
	}

	private static ArrayList<JsonElement> items(JsonElement v) {
		ArrayList<JsonElement> list = new ArrayList<JsonElement>();
		// Normalizes a value into a list: an array gives its entries, a single value gives itself,
		// and null or JsonNull gives an empty list; single and multi fields can then share code.
		if (v != null && v.isJsonArray()) {
			for (JsonElement item : v.getAsJsonArray()) {
				list.add(item);
			}
		} else if (v != null && !v.isJsonNull()) {
			list.add(v);
		}
		return list;
	}

	/** Same allowed value, user, group or label: by id, else by name, else as given. */
	private static boolean sameItem(JsonElement a, JsonElement b) {
		for (String member : new String[] { "id", "name" }) {
			// The first member present on either side decides: {id:"1"} and {id:"1", name:"x"}
			// match, but an item with an id never matches one without.
			if (member(a, member) != null || member(b, member) != null) {
				return member(a, member) != null && member(a, member).equals(member(b, member));
			}
		}
		// With neither id nor name, whole elements are compared, so the label strings "a" and "a"
		// match.
		return a.equals(b);
	}

	private static JsonObject option(JsonElement v) {
		// Keeps id and value only; both the cascading parent and the child are stored in this
		// shape.
		JsonObject option = only(v, "id");
		option.add("value", v.getAsJsonObject().get("value"));
		return option;
	}

	private static JsonObject only(JsonElement v, String member) {
		JsonObject object = new JsonObject();
		// getAsJsonObject throws for a non-object element, and a missing member is added as
		// JsonNull.
		object.add(member, v.getAsJsonObject().get(member));
		return object;
	}

	private static String member(JsonElement v, String member) {
		if (v == null || !v.isJsonObject()) {
			return null;
		}
		JsonElement m = v.getAsJsonObject().get(member);
		// Only primitives give text, and a number id such as 3 reads as "3".
		return m == null || !m.isJsonPrimitive() ? null : m.getAsString();
	}

	private static String join(String left, String right, String separator) {
		// An empty part adds no separator: join("", "a", ", ") gives "a", and join("a", "b", ", ")
		// gives "a, b".
		if (right == null || right.length() == 0) {
			return left;
		}
		return left.length() == 0 ? right : left + separator + right;
	}
}
