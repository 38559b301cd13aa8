/*
 * Carries one issue between screens in a Parcel: its identity strings, the raw fields JSON object,
 * the parsed type, priority and status, and the update time. writeToParcel flattens fields to a
 * JSON string and readFromParcel parses it back. IssueType goes through the Parcelable path, while
 * Priority and Status go through Java serialization. A Parcel is read strictly in the order it was
 * written, so any new field must go in the same place in both methods.
 */
package com.vallerio.mobilejira.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * One issue as the list and the detail screen keep it. Gson fills id, key and self from a search
 * or issue JSON object. Gson 2.2.2 does not fill a JsonObject field (it comes out empty), so the
 * callers set fields from the JSON themselves, and issueType, priority, status and updated from
 * it. Parcelable so it can travel between the issue screens. Field order in writeToParcel and
 * readFromParcel must match.
 */
public class Issue implements Parcelable {
	public String id;
	public String key;
	public String self;
	public JsonObject fields;
	public IssueType issueType;
	public Priority priority;
	public Status status;
	public String updated;

	/**
	 * The framework calls createFromParcel to rebuild an Issue from a Parcel that writeToParcel
	 * filled; newArray backs typed arrays.
	 */
	public static final Parcelable.Creator<Issue> CREATOR = new Creator<Issue>() {

		@Override
		public Issue[] newArray(int size) {
			return new Issue[size];
		}

		@Override
		public Issue createFromParcel(Parcel in) {
			return new Issue(in);
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because nothing written here is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(key);
		dest.writeString(self);

		// Nulls inside fields are kept, so the screens see the same JsonNull members after the
		// trip. Gson writes a null fields as the text "null", which readFromParcel checks for.
		Gson gson = new GsonBuilder().serializeNulls().create();
		dest.writeString(gson.toJson(fields));

		// flags is passed on to IssueType's own writeToParcel; a null issueType is written as null
		// and read back as null.
		dest.writeParcelable(issueType, flags);
		// Priority and Status travel by Java serialization, so they and everything they hold must
		// implement Serializable.
		dest.writeSerializable(priority);
		dest.writeSerializable(status);
		dest.writeString(updated);
	}

	/**
	 * Used by CREATOR; every field is filled from the Parcel alone.
	 */
	public Issue(Parcel p) {
		readFromParcel(p);
	}

	private void readFromParcel(Parcel p) {
		this.id = p.readString();
		this.key = p.readString();
		this.self = p.readString();

		String fieldsJson = p.readString();
		if(fieldsJson.equals("null")) {
			this.fields = null;
		}
		else {
			// A fields string such as {"summary":"x","assignee":null} parses to an object in which
			// assignee is JsonNull.
			JsonParser parser = new JsonParser();
			this.fields = parser.parse(fieldsJson).getAsJsonObject();
		}

		// IssueType's class loader is passed so that the Parcel can find its CREATOR.
		this.issueType = p.readParcelable(IssueType.class.getClassLoader());
		this.priority = (Priority) p.readSerializable();
		this.status = (Status) p.readSerializable();
		this.updated = p.readString();
	}
}
