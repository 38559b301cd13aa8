/*
 * Holds the criteria a user picks for an issue search, turns them into a JQL query string, and
 * carries them between Android components through a Parcel. getJQLSearchString reads the stored
 * username from shared preferences. It then appends one clause per non-empty criterion in a fixed
 * order (project, status, issue type, priority, assignee, reporter), joined by AND, with each
 * value quoted and escaped. writeToParcel and readFromParcel must keep the same field order,
 * because Parcel reads are positional.
 */
package com.vallerio.mobilejira.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallerio.mobilejira.helper.JiraConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IssueSearchFilter implements Parcelable {
	
	/**
	 * Android uses this to rebuild a filter on the receiving side, through the Parcel constructor.
	 */
	public static final Parcelable.Creator<IssueSearchFilter> CREATOR = new Creator<IssueSearchFilter>() {
	
		@Override
		public IssueSearchFilter[] newArray(int size) {
			return new IssueSearchFilter[size];
		}
	
		@Override
		public IssueSearchFilter createFromParcel(Parcel in) {
			return new IssueSearchFilter(in);
		}
	};

	/**
	 * The default is SpecificUser, so a new filter with no assigneeUsers adds no assignee clause.
	 */
	public FilterUserType assigneeUserType = FilterUserType.SpecificUser;
	public ArrayList<User> assigneeUsers;
	public FilterUserType reporterUserType = FilterUserType.SpecificUser;
	public ArrayList<User> reporterUsers;
	public ArrayList<Project> projects;
	public ArrayList<Status> statusArray;
	public ArrayList<IssueType> issueTypesArray;
	public ArrayList<Priority> priorities;
	
	public static enum FilterUserType {
		AnyUser,
		CurrentUser,
		SpecificUser;
	    /**
	     * Maps a stored position back to its constant; i must be 0 to 2, or values() throws
	     * ArrayIndexOutOfBoundsException.
	     */
	    public static FilterUserType get(int i) {
	        return FilterUserType.values()[i];
	    }
		/**
		 * Returns the same position as ordinal(), e.g. CurrentUser gives 1; a null argument gives
		 * -1.
		 */
		public static int indexOf(FilterUserType userType) {
			FilterUserType userTypes[] = FilterUserType.values();
		    List<FilterUserType> userTypesList = new ArrayList<FilterUserType>(Arrays.asList(userTypes));
		    return userTypesList.indexOf(userType);
		}
	}
	
	public static enum DefaultFilterType {
		None, 
		AssignedToME,
		ReportingToMe;
	    /**
	     * Same position mapping as FilterUserType.get; i must be 0 to 2.
	     */
	    public static DefaultFilterType get(int i) {
	        return DefaultFilterType.values()[i];
	    }
		public static int indexOf(DefaultFilterType userType) {
			DefaultFilterType userTypes[] = DefaultFilterType.values();
		    List<DefaultFilterType> userTypesList = new ArrayList<DefaultFilterType>(Arrays.asList(userTypes));
		    return userTypesList.indexOf(userType);
		}
	}
	
	/**
	 * All lists start null and both user types start as SpecificUser, so the query string starts
	 * empty.
	 */
	public IssueSearchFilter() {
		super();
	}
	
	/**
	 * The field initializers run first, then readFromParcel overwrites every field from the
	 * Parcel.
	 */
	public IssueSearchFilter(Parcel p) {
		readFromParcel(p);
	}
	
	// Escapes backslashes and single quotes so a value stays inside its quoted JQL literal
	private static String escapeJql(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped; in the other order, the backslash
		// added for each quote would be doubled too. For example, O'Brien becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	public String getJQLSearchString(Context context) {
		
		// Stays true until some clause has been written; later clauses prepend " AND " only when
		// it is false, so the string never starts with AND. With no criteria set, the result is an
		// empty string.
		Boolean firstLogic = true;
		String jqlSearchString = new String();
		// Get the username
	    SharedPreferences preferences = context.getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		// This username is used only by the CurrentUser branches for assignee and reporter.
		String username = preferences.getString(JiraConstants.PREFS_USERNAME, null);
		
		//Projects
		if(projects != null && projects.size() > 0) {
			// The project clause can only come first, so it clears firstLogic without checking it.
			jqlSearchString += "project in (";
			firstLogic = false;
			
			int projectsArraySize = projects.size() ;
			for(int i=0 ; i < projectsArraySize ; i++) {
				
				Project selectedProject = projects.get(i);
				// Projects are matched by key, while status, issue type, priority and user are
				// matched by name.
				jqlSearchString += "'" + escapeJql(selectedProject.key) + "'";
				// Each value but the last is followed by a comma, and the last closes the list;
				// keys A and B give project in ('A','B').
				if(i != (projectsArraySize - 1)) {
					jqlSearchString += ",";
				}
				else {
					jqlSearchString += ")";
				}
			}
		}

		
		//Status
		if(statusArray != null && statusArray.size() > 0) {
			
			if(firstLogic) {
				firstLogic = false;
			}
			else {
				// With projects A and B plus status Open, the string becomes project in ('A','B')
				// AND status in ('Open').
				jqlSearchString += " AND ";
			}
			jqlSearchString += "status in (";
			int statusArraySize = statusArray.size() ;
			for(int i=0 ; i < statusArraySize ; i++) {
				
				Status selectedStatus = statusArray.get(i);
				jqlSearchString += "'" + escapeJql(selectedStatus.name) + "'";
				if(i != (statusArraySize - 1)) {
					jqlSearchString += ",";
				}
				else {
					jqlSearchString += ")";
				}
			}
		}
		
		//IssueType
		if(issueTypesArray != null && issueTypesArray.size() > 0) {
			if(firstLogic) {
				firstLogic = false;
			}
			else {
				jqlSearchString += " AND ";
			}
			jqlSearchString += "issuetype in (";
			int issueTypesArraySize = issueTypesArray.size() ;
			for(int i=0 ; i < issueTypesArraySize ; i++) {
				
				IssueType selectedIssueType = issueTypesArray.get(i);
				jqlSearchString += "'" + escapeJql(selectedIssueType.name) + "'";
				if(i != (issueTypesArraySize - 1)) {
					jqlSearchString += ",";
				}
				else {
					jqlSearchString += ")";
				}
			}
		}
		
		//Priority
		if(priorities != null && priorities.size() > 0) {
			if(firstLogic) {
				firstLogic = false;
			}
			else {
				jqlSearchString += " AND ";
			}
			jqlSearchString += "priority in (";
			int prioritiesArraySize = priorities.size() ;
			for(int i=0 ; i < prioritiesArraySize ; i++) {
				
				Priority selectedPriority = priorities.get(i);
				jqlSearchString += "'" + escapeJql(selectedPriority.name) + "'";
				if(i != (prioritiesArraySize - 1)) {
					jqlSearchString += ",";
				}
				else {
					jqlSearchString += ")";
				}
			}
		}
		
		//Assignee
		if(assigneeUserType == FilterUserType.CurrentUser) {
			if(firstLogic) {
				firstLogic = false;
			}
			else {
				jqlSearchString += " AND ";
			}
			jqlSearchString += "assignee = '" + escapeJql(username) + "'";
		}
		else if(assigneeUserType == FilterUserType.SpecificUser && assigneeUsers != null && assigneeUsers.size() > 0) {
			if(firstLogic) {
				firstLogic = false;
			}
			else {
				jqlSearchString += " AND ";
			}
			jqlSearchString += "assignee in (";
			int usersArraySize = assigneeUsers.size() ;
			for(int i=0 ; i < usersArraySize ; i++) {
				
				User selectedUser = assigneeUsers.get(i);
				jqlSearchString += "'" + escapeJql(selectedUser.name) + "'";
				if(i != (usersArraySize - 1)) {
					jqlSearchString += ",";
				}
				else {
					jqlSearchString += ")";
				}
			}
		} 
		
		
		//Reporter
		if(reporterUserType == FilterUserType.CurrentUser) {
			if(firstLogic) {
				firstLogic = false;
			}
			else {
				jqlSearchString += " AND ";
			}
			jqlSearchString += "reporter = '" + escapeJql(username) + "'";
		}
		else if(reporterUserType == FilterUserType.SpecificUser && reporterUsers != null && reporterUsers.size() > 0) {
			if(firstLogic) {
				firstLogic = false;
			}
			else {
				jqlSearchString += " AND ";
			}
			jqlSearchString += "reporter in (";
			int usersArraySize = reporterUsers.size() ;
			for(int i=0 ; i < usersArraySize ; i++) {
				
				User selectedUser = reporterUsers.get(i);
				jqlSearchString += "'" + escapeJql(selectedUser.name) + "'";
				if(i != (usersArraySize - 1)) {
					jqlSearchString += ",";
				}
				else {
					jqlSearchString += ")";
				}
			}
		}

		
		return jqlSearchString;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in readFromParcel exactly.
		dest.writeSerializable(assigneeUserType);
		dest.writeSerializable(assigneeUsers);
		dest.writeSerializable(reporterUserType);
		dest.writeSerializable(reporterUsers);
		dest.writeSerializable(projects);
		dest.writeSerializable(statusArray);
		// IssueType is Parcelable rather than Serializable, so its list goes out as an array; a
		// null list is written as a null array.
		dest.writeParcelableArray(
				(issueTypesArray != null ? issueTypesArray
						.toArray(new IssueType[issueTypesArray.size()]) : null), 0);
		dest.writeSerializable(priorities);
		
	}

	@SuppressWarnings("unchecked")
	private void readFromParcel(Parcel p) {
		this.assigneeUserType = (FilterUserType) p.readSerializable();
		this.assigneeUsers = (ArrayList<User>) p.readSerializable();
		
		this.reporterUserType = (FilterUserType) p.readSerializable();
		this.reporterUsers = (ArrayList<User>) p.readSerializable();
		
		this.projects = (ArrayList<Project>) p.readSerializable();
		
		this.statusArray = (ArrayList<Status>) p.readSerializable();
		Parcelable[] issueTypeParcelableArray = p
				.readParcelableArray(IssueType.class.getClassLoader());
		// A null array leaves issueTypesArray null, so an unset list stays unset after the round
		// trip.
		if (issueTypeParcelableArray != null) {
			this.issueTypesArray = new ArrayList<IssueType>();
			for (int i=0; i < issueTypeParcelableArray.length; i++) {
				issueTypesArray.add((IssueType) issueTypeParcelableArray[i]);
			}
		}
		this.priorities = (ArrayList<Priority>) p.readSerializable();
	}
	
	
}
