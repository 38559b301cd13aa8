/*
 * Lets the user enter or pick an account (name, username, password, server URL), checks the
 * credentials with an HTTP GET to the server's session endpoint using Basic authentication, and on
 * success saves the account and opens MobileJiraActivity. onCreate picks the mode from shared
 * preferences and intent extras: auto-login with the last account, editing a named account, or
 * creating a new one. The flags isEditing and creatingNewLogin set there decide which
 * save-and-dialog branch the success callback takes. Saved accounts live as Base64-encoded JSON in
 * a LoginDetails file under a per-account directory. fillSelectedAccountDetails loads such a file
 * into accountDetails, which checkIfEdited later compares against the entered username and URL to
 * decide whether the account's templates are deleted.
 */
package com.vallerio.mobilejira;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.helper.networkutility.JiraRestResponseHandler;
import com.vallerio.mobilejira.models.Account;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.Toast;

/**
 * This activity represent the login screen
 */
public class LoginActivity extends MobileJiraBaseActivity implements OnCancelListener
{

    /**
     * These four fields are the only source of the values that are validated, sent to the server
     * and written to preferences. Loading an account writes into them rather than passing values
     * along.
     */
    private EditText accountNameField, usernameField, passwordField, serverUrlField;
    private Button saveOrLoginBtn, changeAccountLogin;
    private SharedPreferences loginPreferences;
    private ProgressDialog progressDialog;
    /**
     * The account JSON last loaded from disk, or the replaced account read inside the overwrite
     * dialog. While it is null, checkIfEdited always returns false.
     */
    private JsonObject accountDetails;
    private LinearLayout loginMainlayout;
    private RelativeLayout changeAccountLayout;
    private String existingAccountName;
    /**
     * Read with a default of false, so it is false only until the first launch writes it as true.
     */
    private Boolean isRegularLogin;
    private TextView txUname, txPass, txUrl;
    /**
     * Names in the accounts directory, listed once in onCreate and not re-read after saves. It
     * feeds default-name generation, the change-account list and the choice to show the
     * change-account layout.
     */
    private String[] filesStringArr;
    /**
     * The account name stored by saveInSystemPrefs. Null means no login has ever been saved, which
     * onCreate and the success branches use to tell a first account apart.
     */
    private String lastLoginAcc;
    private Boolean isEditing = false;
    /**
     * Also set to true by fillSelectedAccountDetails when the chosen account has no LoginDetails
     * file, which turns a failed auto-login into new-account mode.
     */
    private Boolean creatingNewLogin = false;
    private final String OVERWRITE_TITLE = "Replace existing account??";
    private final String OVERWRITE_MESSAGE_1 = "Account ";
    /**
     * The message is built as OVERWRITE_MESSAGE_1 + account name + OVERWRITE_MESSAGE_2 in both
     * overwrite dialogs.
     */
    private final String OVERWRITE_MESSAGE_2 = " already exists\nReplace it?? \nNote:Changing the username or serverurl will delete the templates of the current existing account.";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_layout);

        init();

        // Each entry is a per-account subdirectory name, and that same name is what the
        // change-account list shows.
        File accountsDir = HelperClass.getAccountsDirectory(this);
        filesStringArr = accountsDir.list();

        loginPreferences = getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);

        lastLoginAcc = loginPreferences.getString(JiraConstants.PREFS_LAST_LOGIN_ACC, null);
        isRegularLogin = loginPreferences.getBoolean(JiraConstants.KEY_REGULAR_LOGIN, false);
        existingAccountName = getIntent().getStringExtra(JiraConstants.KEY_EDIT_ACCOUNT);
        creatingNewLogin = getIntent().getBooleanExtra(JiraConstants.KEY_CREATE_NEW_ACCOUNT, false);
        
        // Without an account name in the intent, the screen either auto-logs in with the last
        // account or stays as an empty form for a new account.
        if (existingAccountName == null)
        {
            if (lastLoginAcc != null && !creatingNewLogin)
            {
                // The form is hidden only during auto-login; onFailure makes it visible again.
                loginMainlayout.setVisibility(View.INVISIBLE);
                progressDialog = HelperClass.createProgressDialog(LoginActivity.this, "Trying auto login with account name " + lastLoginAcc + " ...Please wait");
                progressDialog.setCancelable(true);
                progressDialog.show();
                // Cancelling this dialog calls onCancel, which finishes the activity; the response
                // handlers then see isFinishing and drop the late result.
                progressDialog.setOnCancelListener(this);
                useDefaultLoginDetailsAndAutologin(lastLoginAcc);
            }
        }
        else
        {
            // KEY_IS_EDITING_ACCOUNT is only read when an account name was passed, so isEditing
            // stays false in the auto-login and new-account paths.
            isEditing = getIntent().getBooleanExtra(JiraConstants.KEY_IS_EDITING_ACCOUNT, false);
            fillSelectedAccountDetails();
        }
        // When a new account is requested but accounts exist and none was ever logged into, the
        // change-account button is offered as well.
        if(creatingNewLogin && filesStringArr.length>0 && lastLoginAcc==null && changeAccountLayout.getVisibility()!=View.VISIBLE)
        {
        	changeAccountLayout.setVisibility(View.VISIBLE);
        	Toast.makeText(LoginActivity.this, "Please change account or create a new one.", Toast.LENGTH_LONG).show();
        }

        // This runs on the first launch only, because the flag is written as true right below.
        if (!isRegularLogin)
        {
            // show beta-warning popup:
            HelperClass.showAlert(this, "Alert", getString(R.string.msg_beta_version),
            // cancel dialog Listener
                    null);

            SharedPreferences.Editor editor = loginPreferences.edit();
            editor.putBoolean(JiraConstants.KEY_REGULAR_LOGIN, true);
            // commit writes synchronously, so the alert is not shown again even if the process
            // dies soon after.
            editor.commit();
        }
      }

    /**
     * Binds the views and wires the three click listeners. It must run before anything in onCreate
     * touches the fields or layouts.
     */
    private void init()
    {
        loginMainlayout = (LinearLayout) findViewById(R.id.login_body_layout);
        changeAccountLayout = (RelativeLayout)findViewById(R.id.change_account_layout);
        saveOrLoginBtn = (Button) findViewById(R.id.saveOrLoginBtn);
        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
       
        accountNameField = (EditText) findViewById(R.id.accountNameField);
        usernameField = (EditText) findViewById(R.id.usernameField);
        passwordField = (EditText) findViewById(R.id.passwordField);
        serverUrlField = (EditText) findViewById(R.id.serverUrlField);
        changeAccountLogin = (Button)findViewById(R.id.change_account_login);
        
        // The listener fields are set by field initializers when the activity is constructed, so
        // they are already non-null when onCreate calls this.
        cancelBtn.setOnClickListener(cancelBtnClickHandler);
        saveOrLoginBtn.setOnClickListener(saveOrloginBtnClickHandler);
        changeAccountLogin.setOnClickListener(changeAccountDialogListener);

        txUname = (TextView) findViewById(R.id.tx_uname);
        txPass = (TextView) findViewById(R.id.tx_pass);
        txUrl = (TextView) findViewById(R.id.tx_url);

        addAstrickToTheTextview(txUname);
        addAstrickToTheTextview(txPass);
        addAstrickToTheTextview(txUrl);
    }

    /**
     * Appends " *" and colours only the last character red. For example, "Username" becomes
     * "Username *" (length 10), and the span 9..10 covers just the asterisk.
     */
    private void addAstrickToTheTextview(TextView textView)
    {
        String text = textView.getText() + " *";

        Spannable wordtoSpan = new SpannableString(text);

        wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(wordtoSpan);
    }

    /**
     * Loads the saved details into the form, then calls the login button's handler directly, so
     * auto-login goes through the same validation and request path as a manual tap.
     */
    private void useDefaultLoginDetailsAndAutologin(String lastLoginAcc)
    {
        if (lastLoginAcc != null)
        {
            existingAccountName = lastLoginAcc;
            fillSelectedAccountDetails();
            // fillSelectedAccountDetails sets creatingNewLogin when the account's file is missing,
            // so this check stops the automatic login for an account with no saved details.
            if(!creatingNewLogin)
            	saveOrloginBtnClickHandler.onClick(saveOrLoginBtn);
        }else
        	creatingNewLogin = true;
    }

    /**
     * Reads <accounts>/<existingAccountName>/LoginDetails into accountDetails and the form.
     * existingAccountName must be set before the call. If the file is missing, it only switches to
     * new-account mode and leaves the fields untouched.
     */
    private void fillSelectedAccountDetails()
    {
        String accountsDirectoryPath = getAccountsDirectory().getAbsolutePath();
        String fullFilePathToAccountsFile = accountsDirectoryPath + File.separator + existingAccountName + File.separator + "LoginDetails"; 

        File accountJsonFile = new File(fullFilePathToAccountsFile);
        if(!accountJsonFile.exists())
        	creatingNewLogin = true;
        else
        {
        	// The lines are joined with '\n'; Android's Base64 decoder skips line breaks, so they
        	// do not change the decoded bytes.
        	StringBuilder accountEncodedStrBuilder = new StringBuilder();
	        try
	        {
	            BufferedReader br = new BufferedReader(new FileReader(accountJsonFile));
	            String line;
	
	            while ((line = br.readLine()) != null)
	            {
	                accountEncodedStrBuilder.append(line);
	                accountEncodedStrBuilder.append('\n');
	            }
	            br.close();
	        }
	        catch (IOException e)
	        {
	            // After a read error the text gathered so far is still decoded and parsed below.
	            e.printStackTrace();
	        }
	
	        // decode
	        byte[] bytesArray = Base64.decode(accountEncodedStrBuilder.toString(), Base64.DEFAULT);
	        // The bytes are turned into a String with the platform default charset.
	        String accountJson = new String(bytesArray);
	
	        JsonParser parser = new JsonParser();
	        // Gson's getAsJsonObject throws if the decoded text is not a JSON object.
	        accountDetails = parser.parse(accountJson.toString()).getAsJsonObject();
	
	        updateUIAccordingToAccDetailsObj();
        }
    }

    /**
     * Closes the screen without saving anything or touching preferences.
     */
    private View.OnClickListener cancelBtnClickHandler = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            finish();
        }
    };

    private View.OnClickListener saveOrloginBtnClickHandler = new View.OnClickListener()
    {

        // Checks the fields in a fixed order (username, password, URL presence, URL format). The
        // first failure shows a toast and nothing else happens. Only when all pass is a request
        // sent.
        public void onClick(View v)
        {
            final String username;
            String password;
            String serverUrl;
            String accountName;
            username = usernameField.getText().toString().trim();
            // The password is trimmed too, so leading or trailing spaces are never sent or saved.
            password = passwordField.getText().toString().trim();
            serverUrl = serverUrlField.getText().toString().trim();
            accountName = accountNameField.getText().toString().trim();

            final String requestUrl = serverUrl;
            boolean isValid = HelperClass.validateHTTP_URI(serverUrl);
            if (username.equals(""))
            {
                Toast.makeText(LoginActivity.this, "Please provide username.", Toast.LENGTH_SHORT).show();
            }
            else if (password.equals(""))
            {
                Toast.makeText(LoginActivity.this, "Please provide password.", Toast.LENGTH_SHORT).show();
            }
            else if (requestUrl.equals(""))
            {
                Toast.makeText(LoginActivity.this, "Please provide server url.", Toast.LENGTH_SHORT).show();
            }
            else if (!isValid)
            {
                Toast.makeText(LoginActivity.this, "Please check the server URL. It should start with http:// or https://", Toast.LENGTH_LONG).show();
            }
            else
            {
                // If no account name is provided, assign a default one.
                // default value will be "usernameX" where X=1,2,3...

                if (accountName.equals(""))
                {
                    // An empty account name gets a generated one, which is written back into the
                    // field because saveInSystemPrefs later reads the name from there.
                    String defaultString = generateDeafaultAccountName(username);
                    accountNameField.setText(defaultString);
                    accountName = defaultString; 
                }
                // A final copy so the anonymous response and dialog classes below can capture it.
                final String accountNameToUse = accountName;

                // The dialog is created once and reused for later attempts. In auto-login it
                // already exists from onCreate, so it keeps the auto-login message and cancel
                // listener.
                if (progressDialog == null)
                {
                    progressDialog = HelperClass.createProgressDialog(LoginActivity.this, "Loading...");
                }
                progressDialog.show();

                String authentication = username + ":" + password;
                // The header value is Base64 of "user:pass"; NO_WRAP keeps a line break out of the
                // header.
                final String encodedUsernamePass = Base64.encodeToString(authentication.getBytes(), Base64.NO_WRAP);

                JiraRestClient loginClient = new JiraRestClient();
                loginClient.addHeader("Authorization", "Basic " + encodedUsernamePass);
                loginClient.setTimeout(5000);

                String url;
                if (requestUrl.toCharArray()[requestUrl.length() - 1] == '/')
                {
                    url = requestUrl.substring(0, requestUrl.length() - 1);
                }
                else
                {
                    url = requestUrl;
                }

                url = url + "/rest/auth/latest/session";

                loginClient.get(LoginActivity.this, url, new JiraRestResponseHandler()
                {

                    @Override
                    public void onSuccess(String content)
                    {
                        // The screen was closed meanwhile (e.g. the auto-login was cancelled).
                        if (isFinishing())
                            return;

                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }

                        Toast.makeText(LoginActivity.this, "Successfully Logged In", Toast.LENGTH_SHORT).show();
                        // The account keeps the trimmed URL as typed, including any trailing
                        // slash.
                        final Account acc = new Account(accountNameToUse, username, password, serverUrl);

                        final String encodedAccDetails = HelperClass.encryptAccountDetails(acc);
                        
                        // When neither flag is set (auto-login, or a pick from the change-account
                        // list), nothing is written to disk here.
                        if(isEditing || creatingNewLogin)
                        {
	                        // The per-account directory is named by the account name, and the same
	                        // name is what the change-account list shows.
	                        final String fullAccountDirectoryPath = getAccountsDirectory() + File.separator + accountNameToUse;
	
	                        final String fullFilePath = fullAccountDirectoryPath + File.separator + "LoginDetails";
	
	                        File newFile = new File(fullFilePath);
                        
	                        // The user is asked before replacing an existing file only outside an
	                        // edit and after some login was saved. A first account with an
	                        // existing file takes the else branch instead.
	                        if (newFile.exists() && (!isEditing && lastLoginAcc!=null))
	                        {
	                            AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
	                            alert.setTitle(OVERWRITE_TITLE);
	                            alert.setMessage(OVERWRITE_MESSAGE_1 + accountNameToUse + OVERWRITE_MESSAGE_2);
	                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	                            {
	                                public void onClick(DialogInterface dialog, int whichButton)
	                                {
	                                    // The replaced account, for checkIfEdited below.
	                                    accountDetails = new JsonParser().parse(new String(Base64.decode(HelperClass.getFileContent(fullFilePath), Base64.DEFAULT))).getAsJsonObject();
	                                    // The directory is recreated with mkdirs so saveFile has a
	                                    // parent directory to write into.
	                                    File oldAccDirectory = new File(fullAccountDirectoryPath);
	                                    oldAccDirectory.delete();
	                                    oldAccDirectory.mkdirs();
	                                    boolean isSaved = HelperClass.saveFile(fullFilePath, encodedAccDetails);
	
	                                    if (isSaved)
	                                    {
	                                    	// Only a changed username or server URL deletes the templates.
	                                    	checkIfEdited(username, serverUrl);
	                                        Toast.makeText(LoginActivity.this, "Account '" + accountNameToUse + "' saved!!", Toast.LENGTH_SHORT).show();
	                                        saveInSystemPrefs();
		                                    // The main screen opens when the name was among the
		                                    // directories listed in onCreate. Otherwise the
		                                    // activity only finishes and returns to its caller.
		                                    if ((!isEditing && !creatingNewLogin) || (filesStringArr.length > 0 && Arrays.asList(filesStringArr).contains(accountNameToUse)))
		                                    {
		                                    	saveInSystemPrefs();
		                                        Intent intent = new Intent(LoginActivity.this, MobileJiraActivity.class);
		                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                                        startActivity(intent);
		                                    }
		                                    
		                                    finish();
	                                    }
	                                    else
	                                    {
	                                        Toast.makeText(LoginActivity.this, "Some problem in saving account!!", Toast.LENGTH_SHORT).show();
	                                    }
	                                }
	                            });
	                            alert.setNegativeButton("Cancel", null);
	                            alert.show();
	                        }
	                        else
	                        {
	                            // Reached for a name with no file yet, for any edit, and for a
	                            // first account. The directory is created before any saveFile call
	                            // writes into it.
	                            File newAccDirectory = new File(fullAccountDirectoryPath);
	                            newAccDirectory.mkdirs();
	                            
	                            // Outside an edit, a changed username or URL already deletes this
	                            // account's templates inside checkIfEdited.
	                            boolean isEdited = checkIfEdited(username, serverUrl);
	                            
	                            // Unchanged credentials: the file is rewritten only when creating.
	                            // An edit with the same username and URL leaves the stored file as
	                            // it was.
	                            if(!isEdited)
	                            {
	                            	saveInSystemPrefs();
	                            	if(creatingNewLogin)
	                            		HelperClass.saveFile(fullFilePath, encodedAccDetails);
		                            Intent intent = new Intent(LoginActivity.this, MobileJiraActivity.class);
		                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                            startActivity(intent);
		                            finish();
	                            }
	                            // An edit is saved only once its replacement is confirmed.
	                            else if(isEditing || HelperClass.saveFile(fullFilePath, encodedAccDetails))
	                            {
	                            	// Edits with a changed username or URL need confirmation.
	                            	// Nothing is written until the user presses Ok.
	                            	if(isEditing)
	                            	{
	                            		AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
			                            alert.setTitle(OVERWRITE_TITLE);
			                            alert.setMessage(OVERWRITE_MESSAGE_1 + accountNameToUse + OVERWRITE_MESSAGE_2);
			                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			                            {
			                                public void onClick(DialogInterface dialog, int whichButton)
			                                {
			                                	// The file is saved first; on failure the dialog
			                                	// closes and the activity stays open with the toast.
			                                	if(!HelperClass.saveFile(fullFilePath, encodedAccDetails))
			                                	{
			                                		Toast.makeText(LoginActivity.this, "Some problem in saving account!!", Toast.LENGTH_SHORT).show();
			                                		return;
			                                	}
			                                	// accountDetails still holds the loaded account, so
			                                	// this gives the same answer as the call before the
			                                	// dialog.
			                                	boolean isEdited = checkIfEdited(username, serverUrl);
			                                	if(isEdited)
			                                	{
			                                		// The path is built from the account-name field,
			                                		// which was disabled when the account was loaded, so
			                                		// it names the same directory as accountNameToUse.
			                                		String existingTemplateFullPath = getAccountsDirectory() + File.separator + accountNameField.getText().toString().trim() + File.separator + JiraConstants.TEMPLATE_DIRECTORY_NAME;
			            	                        File templateDirectory = new File(existingTemplateFullPath);
			            	                        if (templateDirectory.exists())
			            	                        {
			            	                            try
			            	                            {
			            	                                HelperClass.deleteFile(templateDirectory);
			            	                            }
			            	                            catch (IOException e)
			            	                            {
			            	                                e.printStackTrace();
			            	                            }
			            	                        }
			                                	}
			                                	
		                                        Toast.makeText(LoginActivity.this, "Account '" + accountNameToUse + "' saved!!", Toast.LENGTH_SHORT).show();
		                                        saveInSystemPrefs();
		                                    
		                                    if (!isEditing && creatingNewLogin && lastLoginAcc==null)
		                                    {
		                                    	saveInSystemPrefs();
		                                        Intent intent = new Intent(LoginActivity.this, MobileJiraActivity.class);
		                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                                        startActivity(intent);
		                                    }
		                                    // The activity closes after a confirmed edit,
		                                    // returning to whatever started it.
		                                    finish();
			                                }
			                            });
			                            alert.setNegativeButton("Cancel", null);
			                            alert.show();
	                            	}
	                            	else if(creatingNewLogin)
	                            	{
	                            		// Here the file was already written by the saveFile call
	                            		// in the else-if condition above.
	                            		Toast.makeText(LoginActivity.this, "Account '" + accountNameToUse + "' saved!!", Toast.LENGTH_SHORT).show();
	                            		saveInSystemPrefs();
	                                	Intent intent = new Intent(LoginActivity.this, MobileJiraActivity.class);
	                                   	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                                   	startActivity(intent);
	                                   	finish();
	                            	}
	                            }
	                            else
	                            {
	                                // Reached only when saveFile returned false for a new account.
	                                Toast.makeText(LoginActivity.this, "Some problem in saving account!!", Toast.LENGTH_SHORT).show();
	                            }
	                        }
                        }
                        else
                        {
                            // auto login: go straight to the main screen
                            saveInSystemPrefs();
                            // FLAG_ACTIVITY_CLEAR_TOP brings an existing MobileJiraActivity back
                            // to the top instead of stacking another one.
                            Intent intent = new Intent(LoginActivity.this, MobileJiraActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }               

                    @Override
                    public void onFailure(Throwable error, String content)
                    {
                        // Results that arrive after the auto-login dialog was cancelled are
                        // ignored.
                        if (isFinishing())
                            return;
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }
                        
                        // After a failure, the saved accounts are offered through the
                        // change-account button, if any were listed in onCreate.
                        if (changeAccountLayout.getVisibility() == View.GONE && filesStringArr.length>0)
                        {
                            changeAccountLayout.setVisibility(View.VISIBLE);
                        }
                        
                        // Undoes the hiding done for auto-login so the user can correct the
                        // fields.
                        if (loginMainlayout.getVisibility() == View.INVISIBLE)
                        {
                            loginMainlayout.setVisibility(View.VISIBLE);
                        }
                        
                        String errorMessage="";
                        // The alert shows the throwable's localized message.
                        errorMessage = error.getLocalizedMessage();
                        HelperClass.showAlert(LoginActivity.this, "Login Failed", errorMessage, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            	if(!isEditing && !creatingNewLogin)
                            	{}
                            }
                        });
                    }
                });

            }
        }
    };
    
    /**
     * Lists the saved account directories, loads the chosen one into the form, and logs in
     * immediately through the same handler. The mode flags are left unchanged, so a choice made
     * with neither flag set behaves like auto-login.
     */
    private View.OnClickListener changeAccountDialogListener = new View.OnClickListener()
    {
		public void onClick(View v) 
		{
        	// Does nothing when no accounts were listed in onCreate.
        	if(filesStringArr.length > 0)
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        		builder.setTitle("Select Account to login").setItems(filesStringArr, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				// existingAccountName must be set first, because
        				// fillSelectedAccountDetails builds the file path from it.
        				existingAccountName = filesStringArr[which].trim();
        				fillSelectedAccountDetails();
        				saveOrloginBtnClickHandler.onClick(saveOrLoginBtn);
        			}
        		});
        		builder.show();
           }
		}    
	};

    /**
     * Copies the four stored values from accountDetails into the form. An empty value leaves its
     * field as it was.
     */
    private void updateUIAccordingToAccDetailsObj()
    {
        String accountName = accountDetails.get(JiraConstants.ACCOUNT_NAME_KEY).getAsString();
        String username = accountDetails.get(JiraConstants.ACCOUNT_USERNAME_KEY).getAsString();
        String password = accountDetails.get(JiraConstants.ACCOUNT_PASSWORD_KEY).getAsString();
        String serverUrl = accountDetails.get(JiraConstants.ACCOUNT_SERVER_URL).getAsString();

        if (accountName != null && accountName.length() > 0)
        {
            accountNameField.setText(accountName);
            // The account name is locked once loaded, so saving always targets the same directory
            // and the template path in the edit dialog stays consistent.
            accountNameField.setEnabled(false);
        }
        if (username != null && username.length() > 0)
        {
            usernameField.setText(username);
        }
        if (password != null && password.length() > 0)
        {
            passwordField.setText(password);
        }
        if (serverUrl != null && serverUrl.length() > 0)
        {
            serverUrlField.setText(serverUrl);
        }
    }

    /**
     * Returns <filesDir>/ACCOUNTS_DIRECTORY_NAME. A single mkdir is enough because getFilesDir
     * creates the parent directory.
     */
    private File getAccountsDirectory()
    {
        File internalStorageDirectory = getFilesDir();

        File accountsDir = new File(internalStorageDirectory, JiraConstants.ACCOUNTS_DIRECTORY_NAME);
        if (!accountsDir.exists())
        {
            accountsDir.mkdir();
        }

        return accountsDir;
    }

    /**
     * Scans the listed account names that contain the username, removes the username from each and
     * parses the rest as an integer. It returns username plus one more than the highest number, or
     * username + "1". Example: "bob" with "bob1", "bob3", "bobby": "1" gives 1, "3" gives 3, "by"
     * is skipped, so the result is "bob4".
     */
    private String generateDeafaultAccountName(String username)
    {
        int count = 0;
        String derivedInteger;
        int int_derivedInteger;
        String defaultString;

        for (String str : filesStringArr)
        {
            if (str.contains(username))
            {
                // replace removes every occurrence, not just a prefix: "bobbob2" becomes "2".
                derivedInteger = str.replace(username, "");
                try
                {
                    int_derivedInteger = Integer.parseInt(derivedInteger);
                }
                catch (NumberFormatException e)
                {
                    // account name is not of the form "usernameX"
                    continue;
                }
                if (count == 0 || count < int_derivedInteger)
                    count = int_derivedInteger;
            }
        }
        // A count still at 0 (no match, or only "bob0") gives "bob1".
        if (count == 0)
        {
            defaultString = username + "1";
        }
        else
        {
            count++;
            defaultString = username + String.valueOf(count);
        }
        return defaultString;
    }

    /**
     * Add the latest logged in user / server details in system prefs
     */
    private void saveInSystemPrefs()
    {
        // The values come from the fields, not the trimmed ones, so a password or URL with
        // surrounding spaces is stored with them.
        String serverUrl = serverUrlField.getText().toString();
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String accountName = accountNameField.getText().toString();

        // store the accountname + serverurl + username + password in the SystemPrefs.
        SharedPreferences.Editor editor = loginPreferences.edit();

        if (serverUrl.toCharArray()[serverUrl.length() - 1] == '/')
        {
            serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        }
        // PREFS_LAST_LOGIN_ACC is what onCreate reads on the next start to choose the auto-login
        // account.
        editor.putString(JiraConstants.PREFS_LAST_LOGIN_ACC, accountName);
        editor.putString(JiraConstants.PREFS_USERNAME, username);
        editor.putString(JiraConstants.PREFS_PASSWORD, password);
        editor.putString(JiraConstants.PREFS_ACCOUNT_NAME, accountName);
        editor.putString(JiraConstants.PREFS_SERVER_URL, serverUrl);
        editor.commit();
    }

    @Override
    protected void onDestroy()
    {
        // Views, preferences and listeners are dropped. Late network callbacks return early
        // through their isFinishing checks, not through these nulls.
        super.onDestroy();
        saveOrLoginBtn = null;
        accountNameField = null;
        usernameField = null;
        passwordField = null;
        serverUrlField = null;
        loginPreferences = null;
        progressDialog = null;
        saveOrloginBtnClickHandler = null;
        cancelBtnClickHandler = null;
        accountDetails = null;
        changeAccountDialogListener = null;
    }

    /**
     * Registered only on the auto-login progress dialog. Cancelling it ends the screen instead of
     * leaving the hidden form.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        finish();
    }
    
    /**
     * Removes <accounts>/<accountName>/TEMPLATE_DIRECTORY_NAME if it exists. An IOException is
     * printed and not passed on, so callers carry on as if the delete worked.
     */
    private void deleteTemplates(String accountName) { 
		String existingTemplateFullPath = getAccountsDirectory() + File.separator + accountName + File.separator + JiraConstants.TEMPLATE_DIRECTORY_NAME;
        File templateDirectory = new File(existingTemplateFullPath);
        if (templateDirectory.exists())
        {
            try
            {
                HelperClass.deleteFile(templateDirectory);
            }
			catch (IOException e)
			{
				e.printStackTrace();
			}
        }   
    }
    
    private boolean checkIfEdited(String username,String serverUrl)
    {
    	System.out.println("usname="+username);
    	boolean edited = false;
    	if(accountDetails!=null)
    	{
    		if(!username.equals(accountDetails.get(JiraConstants.ACCOUNT_USERNAME_KEY).getAsString()) || 
    			!serverUrl.equals(accountDetails.get(JiraConstants.ACCOUNT_SERVER_URL).getAsString()))
    		{
    			// An edit deletes them only once confirmed, in its dialog.
    			if(!isEditing)
    				deleteTemplates(accountNameField.getText().toString().trim());
    			edited = true;
    		}
    			
    	}
    	return edited;
    }
    
		@Override
		public void onStart() 
		{
			// Each EasyTracker activityStart here is paired with activityStop in onStop.
			super.onStart();
			EasyTracker.getInstance().activityStart(this); 
		}
		
		@Override
		public void onStop()
		{
			super.onStop();
			EasyTracker.getInstance().activityStop(this);
		}
}
