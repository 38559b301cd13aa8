package com.vallerio.mobilejira.models;

import com.google.gson.JsonElement;

import java.io.Serializable;

/**
 * Serializable for IssueSearchFilter's parcel. key, not name, goes into the project clause.
 */
public class Project implements Serializable{
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String key;
	public JsonElement issuetypes;
}
