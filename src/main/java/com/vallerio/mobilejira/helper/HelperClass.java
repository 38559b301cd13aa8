package com.vallerio.mobilejira.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.vallerio.mobilejira.helper.networkutility.JiraRestClient;
import com.vallerio.mobilejira.models.Account;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;

/**
 * Static utilities shared across screens: the Basic auth header from stored credentials, dialogs,
 * pixel and dp conversion, file and directory helpers under the app's files directory, clearing of
 * stored login data, and the Base64 JSON form used for saved accounts. The credentials and account
 * name are read from the JiraConstants.PREFS_NAME preferences, which resetUserData clears.
 */
public class HelperClass {

	/**
	 * Joins the username and password with a colon and Base64 encodes the result. For example, "a"
	 * and "b" give "a:b", then "YTpi", then the header "Basic YTpi". Missing preferences come back
	 * as null and are concatenated as the text "null". NO_WRAP keeps line breaks out of the header
	 * value.
	 */
	public static void addBasicAuthenticationHeader(JiraRestClient client, Context context){
		
		SharedPreferences prefs = context.getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		String username = prefs.getString(JiraConstants.PREFS_USERNAME, null);
		String password = prefs.getString(JiraConstants.PREFS_PASSWORD, null);
		String usernamePass = username + ":" + password;	
		byte[] usernamePassByteArray = usernamePass.getBytes();
		String encodedUsernamePass = Base64.encodeToString(usernamePassByteArray, Base64.NO_WRAP);
		client.addHeader("Authorization", "Basic " + encodedUsernamePass);
		
	}
	
	
	/**
	 * Measure the bounds of the given text at the given text size
	 * @param text
	 * @param sp_textSize
	 * @return Rect
	 */
	public static Rect getTextViewSize(String text,float sp_textSize){
		Paint measurePainter = new Paint();
		Rect bounds = new Rect();
		measurePainter.setTypeface(Typeface.DEFAULT);
		measurePainter.setTextSize(sp_textSize);
		// The bounds are measured from the baseline origin with the default typeface and the given
		// size.
		measurePainter.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
		
	}
	
	
	public static Integer getPxInDpUnits(Context ctxt, Integer px){
		float scale = ctxt.getResources().getDisplayMetrics().density;
		// Divides by the screen density and adds 0.5 before truncating, which rounds to the
		// nearest whole number. For example, 100 px at density 1.5 is 66.67, plus 0.5 is 67.17,
		// which gives 67.
		Integer dps =  (int) (px/scale + 0.5f);
		return dps;
	}
	
	
	public static Integer getDpInPxUnits(Context ctxt, Integer dps){
		float scale = ctxt.getResources().getDisplayMetrics().density;
		// For example, 50 dp at density 1.5 is 75.0, plus 0.5 is 75.5, which truncates to 75.
		Integer px = (int) (dps * scale + 0.5f);
		return px;
		
	}
	
	
	/**
	 * Show a common alert dialog box
	 * @param context
	 * @param title
	 * @param message
	 * @param onOkButtonClickListener
	 */
	public static AlertDialog.Builder showAlert(Context context, String title, String message,DialogInterface.OnClickListener onOkButtonClickListener) {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
		if (message != null) {
			alertBox.setMessage(message);
		}
		if (title != null) {
			alertBox.setTitle(title);
		}

		// The single OK button sits in the negative slot. Because the dialog cannot be cancelled,
		// tapping it is the only way to close the dialog, and a null listener just closes it.
		alertBox.setNegativeButton(android.R.string.ok,onOkButtonClickListener);
		alertBox.setCancelable(false);
		alertBox.show();
		
		return alertBox;
	}
	
	
	
	
	/**
	 * Show a common alert dialog box for confirmation
	 * @param context
	 * @param title
	 * @param message
	 * @param onYesButtonClickListener
	 * @param onNoButtonClickListener
	 */
	public static AlertDialog.Builder showConfirmAlert(Context context, String title, String message,DialogInterface.OnClickListener onYesButtonClickListener,DialogInterface.OnClickListener onNoButtonClickListener){
		
		AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
		
		if (message != null) {
			alertBox.setMessage(message);
		}
		if (title != null) {
			alertBox.setTitle(title);
		}

		alertBox.setPositiveButton("Yes",onYesButtonClickListener);
		
		alertBox.setNegativeButton("No",onNoButtonClickListener);
		
		alertBox.setCancelable(false);
		
		// Shows the dialog right away; the builder is returned only so callers can keep a
		// reference.
		alertBox.show();
		
		return alertBox;
	}
	
	/**
	 * Returns the spinner dialog without showing it; callers must call show and later dismiss.
	 */
	public static ProgressDialog createProgressDialog(Context ctx,String msg) {
        
        final ProgressDialog dialog = new ProgressDialog(ctx);
         
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(msg);
        return dialog;
        
    }
	
	
	
	/**
	 * Removes every "Activity" and then adds a space before each uppercase letter after the first.
	 * For example, "WorkLogActivity" becomes "WorkLog" and then "Work Log".
	 */
	public static String createNameOfActivity(String activityName){
		String titleOfActivity = new String("");
		activityName=activityName.replace(JiraConstants.VALUE_ACTIVITY, "");
		char[] nameChars = activityName.toCharArray();
		for(int i = 0; i < nameChars.length; i++){
			Character s = nameChars[i];
			if(Character.isUpperCase(s) && i != 0){
				titleOfActivity = titleOfActivity +JiraConstants.VALUE_WHITE_SPACE + s;
			}
			else{
				titleOfActivity = titleOfActivity + s;
			}
		}
		return titleOfActivity;
	}
	
	
	public static Boolean saveFile(String fullFilePath,String dataString) {

		// Create file
		File file = new File (fullFilePath);
		
		try {
			// createNewFile does nothing if the file already exists. The FileOutputStream opened
			// next is not in append mode, so any old content is replaced.
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Writes bytes in the platform default charset.
				out.write(dataString.getBytes());
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	public static String getFileContent(String filePath){
		
		StringBuilder sb = new StringBuilder();
		
		BufferedReader br = null;
		
		try {
			// If the file is missing, br stays null, so the read loop throws. The generic catch
			// then absorbs that, and the method returns an empty string.
			br = new BufferedReader(new FileReader(filePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				// Each line gets a trailing "\n", so the result always ends with a newline when
				// the file is not empty.
				sb.append(sCurrentLine);
				sb.append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if(br != null)br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		return sb.toString();
		
	}
	
	
	public static File getAccountsDirectory(Context ctxt){
		File internalStorageDirectory = ctxt.getFilesDir();
		File accountFolder = new File(internalStorageDirectory, JiraConstants.ACCOUNTS_DIRECTORY_NAME);
		// mkdir creates one level only, which is enough here because its parent is the app's files
		// directory.
		if(!accountFolder.exists()) accountFolder.mkdir();
		
		return accountFolder;
	}
	
	
	/**
	 * Deletes depth first: a directory's children are deleted recursively, and the directory
	 * itself is deleted only if it is empty afterwards.
	 */
	public static void deleteFile(File file) throws IOException{
		 
		if(file.isDirectory()){
 
			//directory is empty, then delete it
			if(file.list().length==0){
				file.delete();
				System.out.println("Directory is deleted : " + file.getAbsolutePath());
 
			}else{
			
			   //list all the directory contents
        	   String files[] = file.list();
        	 
        	   for (String temp : files) {
        	      //construct the file structure
        	      File fileDelete = new File(file, temp);
        	 
        	      //recursive delete
        	     deleteFile(fileDelete);
        	   }
        	
        	   //check the directory again, if empty then delete it
        	   if(file.list().length==0){
           	     file.delete();
        	     Log.i("File","Directory is deleted : " 
                                                     + file.getAbsolutePath());
        	   }
			}
 
		}else{
			//if file, then delete it
			file.delete();
			Log.i("File","File is deleted : " + file.getAbsolutePath());
		}
	}
	
	public static File getTemplateDirectory(Context ctxt){
		
		File internalStorageDirectory = ctxt.getFilesDir();
		SharedPreferences settings;
		settings = ctxt.getSharedPreferences(JiraConstants.PREFS_NAME,  Context.MODE_PRIVATE);
		String accountName = settings.getString(JiraConstants.PREFS_ACCOUNT_NAME, null);
		// Builds the path accounts directory / account name / template directory. If no account
		// name is stored, the middle segment becomes the text "null".
		String templateDirectoryPathAdder = JiraConstants.ACCOUNTS_DIRECTORY_NAME + File.separator + accountName + File.separator + JiraConstants.TEMPLATE_DIRECTORY_NAME;
		File template_directory = new File(internalStorageDirectory, templateDirectoryPathAdder);
		// mkdirs also creates the account folder when it does not exist yet.
		if(!template_directory.exists()) template_directory.mkdirs();
		
		return template_directory;
    	
    }
	
	
	
	public static void resetUserData(Context ctxt,boolean resetLastLoginAcc){
		SharedPreferences prefs = ctxt.getSharedPreferences(JiraConstants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if(resetLastLoginAcc){
			// In SharedPreferences, putting null removes the key. The last-login entry is removed
			// only when the caller asks for it.
			editor.putString(JiraConstants.PREFS_LAST_LOGIN_ACC, null);
		}
		editor.putString(JiraConstants.PREFS_ACCOUNT_NAME, null);
		editor.putString(JiraConstants.PREFS_USERNAME, null);
		editor.putString(JiraConstants.PREFS_PASSWORD, null);
		editor.putString(JiraConstants.PREFS_SERVER_URL, null);
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	/**
	 * Validates input  if it is in correct URI format
	 * @return
	 */
	public static boolean validateHTTP_URI(String uri){
		boolean status = false;
		try{
			// Any string that java.net.URI parses gives true, including a relative one such as
			// "abc". A syntax error or a null argument gives false through the catch.
			URI url = new URI(uri);
			status = true;
		}catch(Exception e){
			status =  false;
		}
		return status;
	}
	
	
	/**
	 * Encodes an Account object as Base64
	 * @param account
	 * @return
	 */
	public static String encryptAccountDetails(Account account){
		
		Gson gson = new Gson();
		// Serializes the account to JSON with Gson and then Base64 encodes it. DEFAULT mode
		// inserts line breaks in long output, and decryptAccountDetails accepts those.
		String toSaveAccount = gson.toJson(account);				
		String encodedAccDetails = Base64.encodeToString(toSaveAccount.getBytes(), Base64.DEFAULT);
		return encodedAccDetails;
		
	}
	
	
	/**
	 * Decodes a Base64 encoded String to Account object
	 * @param text
	 * @return
	 */
	public static Account decryptAccountDetails(String text){
		// Reverses encryptAccountDetails: Base64 decodes, reads the bytes as UTF-8 and parses the
		// JSON into an Account.
		byte[] decodedAccArray = Base64.decode(text, Base64.DEFAULT);
		String accountJson = null;
		try {
			accountJson = new String(decodedAccArray, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Gson gson = new Gson();
		Account account = gson.fromJson(accountJson, Account.class);
		return account;
	}
	
}
