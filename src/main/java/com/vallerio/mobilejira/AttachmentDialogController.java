/*
 * Lets an activity pick an attachment from the gallery, the camera or an in-app file picker, and
 * passes the chosen path to a caller-supplied handler. A host calls showImagePickerAlertDialog
 * with its handler, which is stored on one static instance. Gallery and camera choices start
 * another activity, so the host must forward its onActivityResult to
 * onActivityResultFromTheParentActivity, which resolves the path and calls the handler. The
 * file-picker choice calls the handler directly. After each completed pick the static instance is
 * set back to null, so its state lasts for one pick only and the next request makes a fresh
 * instance.
 */
package com.vallerio.mobilejira;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import java.io.File;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;

// This class is a singleton
public class AttachmentDialogController {

    /**
     * Request codes passed to startActivityForResult. The host must forward them unchanged so the
     * result step can tell a camera result (1001) from a gallery result (1002).
     */
    public static final int PICK_FROM_CAMERA = 1001;
    public static final int PICK_FROM_FILE = 1002;

    /**
     * Camera pictures are written to a folder with this name directly under the external storage
     * root.
     */
    static String imageStorageFolder = "MobileJira Images";

    /**
     * Holds the state of the pick in progress. The URI is set before the camera is launched, so
     * the result step can read the photo's path from it rather than from the returned intent.
     */
    AttachmentDialogCallbackHandler callbackHandler;
    Uri imageCaptureUri;

    /**
     * Created lazily by getAttachmentDialogController and reset to null after a pick, so it is
     * non-null only while a pick is pending.
     */
    static AttachmentDialogController attachmetDialogControllerOnlyStaticObject = null;

    /**
     * Makes a new instance on the first call, and again after each reset.
     */
    public static AttachmentDialogController getAttachmentDialogController() {
        if (attachmetDialogControllerOnlyStaticObject == null) {
            attachmetDialogControllerOnlyStaticObject = new AttachmentDialogController();
        }
        return attachmetDialogControllerOnlyStaticObject;
    }

    private AttachmentDialogController() {
    }

    public static void showImagePickerAlertDialog(final Activity activityContext, AttachmentDialogCallbackHandler attachmetDialogCallbackHandler) {
        // A null handler only logs an error, and no dialog is shown.
        if (attachmetDialogCallbackHandler == null) {
            Log.e("Attachment Handler", "Attachment handler can't be null!!");
        } else {
            // Save The Handler
            attachmetDialogControllerOnlyStaticObject = AttachmentDialogController.getAttachmentDialogController();
            attachmetDialogControllerOnlyStaticObject.callbackHandler = attachmetDialogCallbackHandler;

            // Options
            final String[] items = FilePickerOptions.getArrayOfStringsForFilePickerOptions();

            // Adapter for list of options
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext,
                    android.R.layout.select_dialog_item, items);

            // Dialog Builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setTitle("Select Image");
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // For example, the third row (index 2) maps to PickFromCamera.
                    if (FilePickerOptions.get(item) == FilePickerOptions.PickFromCamera) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File mobileJiraImagesDirectory = new File(Environment
                                .getExternalStorageDirectory()
                                + File.separator
                                + imageStorageFolder);
                        // The folder is created if absent. If that path already exists as a plain
                        // file, the file is deleted and a folder is made in its place.
                        if (!mobileJiraImagesDirectory.exists())
                            mobileJiraImagesDirectory.mkdir();
                        if (mobileJiraImagesDirectory.isFile()) {
                            mobileJiraImagesDirectory.delete();
                            mobileJiraImagesDirectory.mkdir();
                        }
                        // The name is the current time in milliseconds, so a clock reading of
                        // 12345 gives 12345.jpg and each capture gets its own file.
                        String imageNameWithExtension = System
                                .currentTimeMillis() + ".jpg";
                        File file = new File(mobileJiraImagesDirectory,
                                imageNameWithExtension);

                        // Stored before the launch because the result callback reads the photo
                        // path from this URI.
                        attachmetDialogControllerOnlyStaticObject.imageCaptureUri = Uri.fromFile(file);

                        try {
                            // EXTRA_OUTPUT tells the camera app to write the full picture to the
                            // prepared file.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    attachmetDialogControllerOnlyStaticObject.imageCaptureUri);
                            intent.putExtra("return-data", true);
                            activityContext.startActivityForResult(intent,
                                    PICK_FROM_CAMERA);
                        } catch (Exception e) {
                            // e.g. no camera app: nothing will be picked, so the state is reset.
                            e.printStackTrace();
                            Toast.makeText(activityContext, "Attachment not selected", Toast.LENGTH_SHORT).show();
                            attachmetDialogControllerOnlyStaticObject = null;
                        }

                        dialog.cancel();
                    } else if (FilePickerOptions.get(item) == FilePickerOptions.FilePicker) {
                        // This branch never goes through onActivityResult: the picker callback
                        // passes the path straight to the handler and clears the static state
                        // itself.
                        FilePickerDialog pickerDialog = new FilePickerDialog(activityContext, "Select File", new FilePickerDialog.FilePickerDialogHandler() {
                            @Override
                            public void onSelectionHandler(FilePickerDialog filePickerDialog, String selectedFilePath) {
                                AttachmentDialogController.attachmetDialogControllerOnlyStaticObject.callbackHandler.fileSelected(selectedFilePath);
                                // Make the static objects nullify.
                                AttachmentDialogController.attachmetDialogControllerOnlyStaticObject = null;
                            }
                        });
                        pickerDialog.show();
                    } else {
                        // The gallery path asks for any image MIME type through a chooser, and its
                        // result comes back with PICK_FROM_FILE.
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        activityContext.startActivityForResult(Intent.createChooser(intent,
                                "Complete action using"), PICK_FROM_FILE);
                    }
                }
            });

            builder.show();
        }
    }

    public static void onActivityResultFromTheParentActivity(Activity activityContext,
                                                             int requestCode,
                                                             int resultCode,
                                                             Intent data) {
        // Only RESULT_OK resolves a path. RESULT_CANCELED shows a toast, and any other code does
        // nothing visible, but every branch after the null check clears the static state.
        if (resultCode == Activity.RESULT_OK) {
            // A null instance means no pick state is held. The user is asked to retry and a
            // non-fatal report is sent through BugSense, and the handler is not called.
            if (attachmetDialogControllerOnlyStaticObject == null) {
                Toast.makeText(activityContext, "Please try again", Toast.LENGTH_SHORT)
                        .show();
                Exception e = new Exception("attachmetDialogControllerOnlyStaticObject is null.");
                BugSenseHandler.sendExceptionMessage("Level", "Second level", e);
                return;
            }
            String path = "";

            // The instance is non-null here, so this returns the existing one with its stored
            // handler and URI.
            attachmetDialogControllerOnlyStaticObject = AttachmentDialogController.getAttachmentDialogController();

            // A gallery result carries a content URI. It is turned into a file path through the
            // media store. If that fails and gives null, the URI's own path is used instead, which
            // covers a plain file URI.
            if (requestCode == PICK_FROM_FILE) {
                attachmetDialogControllerOnlyStaticObject.imageCaptureUri = data
                        .getData();
                path = getRealPathFromURI(activityContext,
                        attachmetDialogControllerOnlyStaticObject
                                .imageCaptureUri);
                if (path == null)
                    path = attachmetDialogControllerOnlyStaticObject.imageCaptureUri
                            .getPath();
            } else if (requestCode == PICK_FROM_CAMERA) {
                // For the camera, the path comes from the file URI saved before the launch.
                path = attachmetDialogControllerOnlyStaticObject.imageCaptureUri
                        .getPath();
                // The scan request for the file makes the media scanner pick up the new photo
                // (MEDIA_MOUNTED is a system-only broadcast).
                activityContext.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, attachmetDialogControllerOnlyStaticObject.imageCaptureUri));
            }
            // For any other request code the path stays an empty string and is still passed to the
            // handler.
            attachmetDialogControllerOnlyStaticObject.callbackHandler.fileSelected(path);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(activityContext, "Attachment not selected", Toast.LENGTH_SHORT).show();
        }
        // Make the static objects nullify.
        attachmetDialogControllerOnlyStaticObject = null;

    }

    /**
     * Reads the media store DATA column of the first row for the URI. Any exception, such as a
     * null cursor or a missing column, leaves the result null. The cursor is closed in finally
     * whenever it was opened.
     */
    private static String getRealPathFromURI(Activity activityContext, Uri contentUri) {
        String str = null;
        Cursor cursor = null;
        try {
            cursor = activityContext.getContentResolver().query(
                    contentUri, null, null, null, null);
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            str = cursor.getString(idx);
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return str;
    }

    // File Picker options
    enum FilePickerOptions {
        /**
         * The declaration order matters: each ordinal is both the dialog row position and the
         * index used by get.
         */
        PickFromGallery, FilePicker, PickFromCamera;

        /**
         * Indexes values() directly, so an index outside 0 to 2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static FilePickerOptions get(int i) {
            return values()[i];
        }

        /**
         * Builds the dialog labels with one entry per constant, in ordinal order.
         */
        public static String[] getArrayOfStringsForFilePickerOptions() {
            FilePickerOptions[] allFilePickerOptions = FilePickerOptions.values();
            int filePickerOptionsCount = allFilePickerOptions.length;
            String[] allFilePickerOptionsStringArr = new String[filePickerOptionsCount];
            for (int i = 0; i < filePickerOptionsCount; i++) {
                FilePickerOptions filePickerOption = allFilePickerOptions[i];
                String filePickerOptionString = null;
                switch (filePickerOption) {
                    case PickFromGallery:
                        filePickerOptionString = "Gallery";
                        break;
                    case FilePicker:
                        filePickerOptionString = "File Picker";
                        break;
                    case PickFromCamera:
                        filePickerOptionString = "Pick From Camera";
                        break;
                }
                allFilePickerOptionsStringArr[i] = filePickerOptionString;
            }
            return allFilePickerOptionsStringArr;
        }
    }

    /**
     * Receives the chosen path: the new photo file for the camera, the resolved or raw URI path
     * for the gallery, and the picker's path for the file picker.
     */
    public interface AttachmentDialogCallbackHandler {
        public void fileSelected(String filePath);
    }
}
