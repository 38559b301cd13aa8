/*
 * A serializable priority record; the search filter quotes its name in JQL priority clauses.
 */
package com.vallerio.mobilejira.models;

import java.io.Serializable;

public class Priority implements Serializable {
	private static final long serialVersionUID = 1L;
	public String self;
	public String iconUrl;
	public String name;
	public String id;

}
