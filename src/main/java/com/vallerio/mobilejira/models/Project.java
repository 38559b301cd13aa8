/*
 * A serializable project record; the search filter matches projects by key in its JQL project
 * clause.
 */
package com.vallerio.mobilejira.models;

import com.google.gson.JsonElement;

import java.io.ObjectStreamField;
import java.io.Serializable;

public class Project implements Serializable{
	private static final long serialVersionUID = 1L;
	// issuetypes (a JsonElement, not Serializable) stays out of the serialized form.
	private static final ObjectStreamField[] serialPersistentFields = {
			new ObjectStreamField("id", String.class), new ObjectStreamField("name", String.class),
			new ObjectStreamField("key", String.class) };
	public String id;
	public String name;
	public String key;
	/**
	 * Left null when a Project is deserialized, because only id, name and key are stored.
	 */
	public JsonElement issuetypes;
}
