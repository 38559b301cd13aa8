/*
 * Multi-select dialog over a list of arbitrary objects: the handler supplies each item's label,
 * receives the chosen items on Ok and provides the cancel listener. Callers construct it, may set
 * title or adjust alertBuilder, then call showDialog. showDialog pre-checks the items found in
 * selectedObjects and, on Ok, rewrites that same list in place.
 */
package com.vallerio.mobilejira;

import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import java.util.ArrayList;

import org.holoeverywhere.app.AlertDialog;

public class MultipleChoiceDialog {
	
	public MultipleChoiceDialog(Context parentContext, 
			ArrayList<? extends Object> objects, 
			ArrayList<? extends Object> selectedObjects,
			MultipleChoiceDialog.MultipleChoiceDialogHandler handler){
		// Unchecked casts, not copies: selectedObjects is the caller's own list, so Ok changes it
		// directly.
		this.objects = (ArrayList<Object>) objects;
		this.selectedObjects = (ArrayList<Object>) selectedObjects;
		this.handler = handler;
		this.alertBuilder = new AlertDialog.Builder(parentContext);
		if(this.selectedObjects == null){
			this.selectedObjects = new ArrayList<Object>();
		}
	}
	public String title;
	public AlertDialog.Builder alertBuilder; 
	private ArrayList<Object> objects;
	public ArrayList<Object> selectedObjects;
	public MultipleChoiceDialogHandler handler;
	
	protected void showDialog(){
		// An item is checked when any selected object equals it; objects [A, B, C] with selected
		// [B] gives [false, true, false].
		boolean[] checkedItems = new boolean[objects.size()];
		int count = objects.size();
		for(int i = 0; i < count; i++){
			Boolean contains = false;
			for(Object o : selectedObjects){
				if(o.equals(objects.get(i))){
					contains = true;
				}
			}
			checkedItems[i] = contains;
		}
		
		// Mirrors each tap onto the ListView so that getCheckedItemPositions reflects it when Ok
		// is pressed.
		DialogInterface.OnMultiChoiceClickListener multiDialogListener = new DialogInterface.OnMultiChoiceClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				AlertDialog alertDialog = (AlertDialog) dialog;
	        	ListView listView = alertDialog.getListView();
				listView.setItemChecked(which, isChecked);
			}
		};
		
		if(title != null){
			alertBuilder.setTitle(title);
		}
		else{
			alertBuilder.setTitle("Select Multiple Values");
		}

		alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog alertDialog = (AlertDialog) dialog;
	        	ListView listView = alertDialog.getListView();
	        	
	        	int len = listView.getCount();
	        	// Positions that were never touched may be absent from the array; get(i) then
	        	// returns false.
	        	SparseBooleanArray checked = listView.getCheckedItemPositions();
	        	selectedObjects.clear();
	        	for (int i = 0; i < len; i ++) {
	             if (checked.get(i)) {
	            	 selectedObjects.add(objects.get(i));
	             }
	             else {
	            	 selectedObjects.remove(objects.get(i));
	             }
	        	}
	        	
	        	handler.positiveButtonClickHandler(MultipleChoiceDialog.this, 
						selectedObjects, 
						objects);
				
			}
        });
		
		// The cancel listener is requested from the handler once, when the dialog is built.
		alertBuilder.setOnCancelListener(handler.negativeButtonCLickHandler(this, selectedObjects, objects));
		
		int size = objects.size();
		String[] objectStrings = new String[size];
		for(int i = 0; i < size; i++){
			// Labels follow the order of objects, so list positions map back to objects by index.
			objectStrings[i] = handler.stringToDisplayInListItemForObject(objects.get(i));
		}
		
		alertBuilder.setMultiChoiceItems(objectStrings, checkedItems, multiDialogListener);
		
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
		
	}
	
	public interface MultipleChoiceDialogHandler{
		String stringToDisplayInListItemForObject(Object o);
		void positiveButtonClickHandler(MultipleChoiceDialog dialog, 
				ArrayList<Object> selectedObjects, 
				ArrayList<Object> allObjects);
		DialogInterface.OnCancelListener negativeButtonCLickHandler(MultipleChoiceDialog dialog, 
				ArrayList<Object> selectedObjects, 
				ArrayList<Object> allObjects);
	}
	

}
