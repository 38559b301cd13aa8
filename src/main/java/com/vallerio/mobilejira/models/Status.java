/*
 * A serializable issue status; the search filter quotes its name in JQL status clauses.
 */
package com.vallerio.mobilejira.models;

import java.io.Serializable;

public class Status implements Serializable {
	private static final long serialVersionUID = 1L;
	public String self;
	public String description;
	public String iconUrl;
	public String name;
	public String id;
}
