package com.vallerio.mobilejira.helper;

/**
 * Shared keys and names: SharedPreferences keys for the stored login, Intent extra keys, the names
 * of the account and template folders, the words used to build screen titles, and ids for action
 * buttons. HelperClass reads the preference keys and folder names to build auth headers and
 * storage paths.
 */
public class JiraConstants {

	
    /**
     * The name of the preferences file that holds every PREFS_ key below.
     */
    public static final String PREFS_NAME = "JiraPreferences";
    public static final String PREFS_USERNAME  = "prefsUsername";
    public static final String PREFS_PASSWORD  = "prefsPassword";
    public static final String PREFS_ACCOUNT_NAME = "prefsAccountName";
    public static final String PREFS_SERVER_URL = "prefsServerURL";
    public static final String PREFS_DEFAULT_FILTER = "defaultFilter";
    public static final String PREFS_LAST_LOGIN_ACC = "lastLoginAccount";
    public static final String PREFS_ISSUELIST_DOWNLOAD_LIMIT = "issueListDownloadLimit";
    
    /**
     * The non-final fields below can be reassigned at run time, unlike the final keys around them.
     */
    public static String RSS_FEED_URL_SUFFIX = "/activity?maxResults=20";
    public static String KEY_IS_EDITING_ACCOUNT = "isEditingAccountKey"; 
    public static String KEY_EDIT_ACCOUNT = "editAccountKey";
    public static String KEY_CREATE_NEW_ACCOUNT = "createAccountKey";
    /**
     * The folder under the app's files directory that holds saved accounts; each account's
     * templates go in a subfolder named by TEMPLATE_DIRECTORY_NAME.
     */
    public static String ACCOUNTS_DIRECTORY_NAME = "Login Accounts";
    public static String TEMPLATE_DIRECTORY_NAME = "Create Issue Templates";
    public static int AUTO_LOGIN_REQ_CODE = 1;
    public static String KEY_REGULAR_LOGIN = "regularLogin";
    
    
    public static final String ACCOUNT_NAME_KEY = "accountName";
	public static final String ACCOUNT_USERNAME_KEY = "username";
	public static final String ACCOUNT_PASSWORD_KEY = "password";
	public static final String ACCOUNT_SERVER_URL = "serverUrl";
	
	
	public static final int SPLASH_TIME_OUT = 2000;
	public static final int HEADER_HEIGHT = 50;
	public static final int DIALOG_MESSAGE_HEIGHT = 150;
	/**
	 * createNameOfActivity removes this word and inserts VALUE_WHITE_SPACE before capitals.
	 */
	public static final String VALUE_ACTIVITY = "Activity";
	public static final String VALUE_NONE = "";
	public static final String VALUE_WHITE_SPACE = " ";
	public static final String BUG_SENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";
	
	
	/**
	 *  Edit Button Id
	 */
	public static final int ID_EDIT_BUTTON = 101;
	/**
	 *  Attachment Button Id
	 */
	public static final int ID_ATTACHMENT_BUTTON = 102;
	/**
	 *  Delete Button Id
	 */
	public static final int ID_DELETE_BUTTON = 103;
	/**
	 *  Comments Button Id
	 */
	public static final int ID_COMMENTS_BUTTON = 104;
	/**
	 *  Work Log Button Id
	 */
	public static final int ID_WORKLOG_BUTTON = 105;
	
}
