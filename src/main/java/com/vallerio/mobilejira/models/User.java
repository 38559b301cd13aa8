/*
 * A serializable user; search filters quote name, not displayName, in assignee and reporter
 * clauses.
 */
package com.vallerio.mobilejira.models;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	public String emailAddress;
	public String name;
	public String displayName;

}
