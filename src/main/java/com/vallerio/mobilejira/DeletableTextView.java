/*
 * A horizontal row that shows a text label on a light grey background with a clear icon at its
 * right end. Tapping the icon asks the supplied handler whether to delete. If the handler returns
 * true, the row removes itself from the parent group given at construction. The label text is kept
 * both in a field and in the inner TextView, and setText updates both.
 */
package com.vallerio.mobilejira;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallerio.mobilejira.helper.HelperClass;

public class DeletableTextView extends LinearLayout {
	private TextView textView;
	private String text;
	private ViewGroup deleteBtn;
	/**
	 * The row removes itself from this group, so it should be the group the row was added to.
	 */
	private ViewGroup parentView;
	
	public interface DeletableTextViewCloseBtnHandler {
		public Boolean closeBtnPressed(DeletableTextView deletableTextView);
	}
	
	private DeletableTextViewCloseBtnHandler deleteBtnHandler;
	
	
	public DeletableTextView(Context context, String text, ViewGroup parentView, 
						     DeletableTextViewCloseBtnHandler deleteBtnHandler) {
		super(context);
		
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
													  LinearLayout.LayoutParams.WRAP_CONTENT));

		this.deleteBtnHandler = deleteBtnHandler;
		this.parentView = parentView;
		this.text = text;
		
		setBackgroundColor(Color.rgb(220, 220, 220));
		
        deleteBtn = new RelativeLayout(context);
        ImageView deleteImage = new ImageView(context);
        deleteImage.setImageResource(R.drawable.abs__ic_clear);
        deleteBtn.addView(deleteImage);
        LinearLayout.LayoutParams deleteBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				  														   		  LinearLayout.LayoutParams.WRAP_CONTENT);
        deleteBtnParams.gravity = Gravity.CENTER;
        deleteBtn.setLayoutParams(deleteBtnParams);
        int paddingInPxs = HelperClass.getDpInPxUnits(context, 2);
        deleteBtn.setPadding(0, paddingInPxs, 
        		 0, paddingInPxs);
        
        // Set the text view and add it to this layout
        textView = new TextView(context);
        textView.setText(text);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
                														 LinearLayout.LayoutParams.WRAP_CONTENT);
        // A weight of 1 lets the text take the leftover width, which pushes the delete button to
        // the far end of the row.
        textViewParams.weight = 1;
        textViewParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(textViewParams);
        paddingInPxs = HelperClass.getDpInPxUnits(context, 5);
        textView.setPadding(paddingInPxs, 0, 
        		 paddingInPxs / 2, 0);
        // The text view is added before the button, so the button comes after it in the row.
        this.addView(textView);
        
        // Set layout click handler.
        deleteBtn.setOnClickListener(deleteBtnClickListener);
        this.addView(deleteBtn);		
	}
	
    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it to the button.
     */
    private OnClickListener deleteBtnClickListener = new OnClickListener() {
    	@Override
    	public void onClick(View view) {
    		// With a null handler, the button does nothing and the row stays.
    		if (deleteBtnHandler != null) {
    			DeletableTextView thisDeletableTv = DeletableTextView.this;
    			if (deleteBtnHandler.closeBtnPressed(thisDeletableTv)) {
    				parentView.removeView(thisDeletableTv);
    			}
    		}
		}
    };

    /**
     * Returns the stored field rather than reading the TextView.
     */
    public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		this.textView.setText(text);
	}

}
