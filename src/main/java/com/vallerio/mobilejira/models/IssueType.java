/*
 * Models an issue type that can cross a Parcel boundary. Its strings, an int-coded subtask flag,
 * and its fields as a JSON string are written in that order and read back in the same order.
 */
package com.vallerio.mobilejira.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class IssueType implements Parcelable {
	public String id;
	public String description;
	public String iconUrl;
	public String name;
	public Boolean subtask;
	public JsonElement fields;
	
	public static final Parcelable.Creator<IssueType> CREATOR = new Creator<IssueType>() {
	
		@Override
		public IssueType[] newArray(int size) {
			return new IssueType[size];
		}
	
		@Override
		public IssueType createFromParcel(Parcel in) {
			return new IssueType(in);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(description);
		dest.writeString(iconUrl);
		dest.writeString(name);
		// 1 = subtask, 0 = not a subtask, -1 = unknown
		dest.writeInt(subtask == null ? -1 : (subtask ? 1 : 0));
		
		Gson gson = new Gson();
		// Gson turns a null fields value into the text "null", which readFromParcel checks for.
		dest.writeString(gson.toJson(fields));
	}
	
	public IssueType(Parcel p) {
		readFromParcel(p);
	}

	private void readFromParcel(Parcel p) {
		this.id = p.readString();
		this.description = p.readString();
		this.iconUrl = p.readString();
		this.name = p.readString();
		// Reverses the writer's coding; any value other than 1 or 0 gives null.
		int isSubtask = p.readInt();
		if(isSubtask == 1) {
			this.subtask = true;
		}
		else if(isSubtask == 0) {
			this.subtask = false;
		}
		else {
			this.subtask = null;	
		}
		
		String fieldsJson = p.readString();
		if(fieldsJson.equals("null")) {
			this.fields = null;
		}
		else {
			JsonParser parser = new JsonParser();
			// The written JSON must be an object or "null", since getAsJsonObject rejects other
			// JSON kinds.
			this.fields = parser.parse(fieldsJson).getAsJsonObject();
		}
		
		
	}
}
