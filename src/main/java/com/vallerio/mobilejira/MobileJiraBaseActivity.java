/*
 * Base for the app's activities: every setContentView form is routed through commonStack, which
 * stacks a shared header above the given body in a vertical layout and fills in the header title,
 * font and menu button. Subclasses that assign quickAction get a popup menu opened from the menu
 * key, with isShowingQuickAction tracking whether it is open. A crash-reporting session is started
 * in onCreate and closed in onDestroy.
 */
package com.vallerio.mobilejira;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.vallerio.mobilejira.helper.HelperClass;
import com.vallerio.mobilejira.helper.JiraConstants;
import com.vallerio.mobilejira.ui.components.ActionItem;
import com.vallerio.mobilejira.ui.components.QuickAction;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.LinearLayout;

public class MobileJiraBaseActivity extends Activity {

    /**
     * Shared static instances, so every view given one of these receives the same LayoutParams
     * object.
     */
    public static final ViewGroup.LayoutParams MATCH_WRAP_LAYOUT = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    public static final ViewGroup.LayoutParams MATCH_MATCH_LAYOUT = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private Typeface impactFontTF;
    protected TextView customHeaderTitle;
    private LinearLayout mainLayout;
    protected ImageButton menuSettingsButton;
    protected QuickAction quickAction;
    protected boolean isShowingQuickAction = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(this, JiraConstants.BUG_SENSE_API_KEY);
    }

    
    @Override
    public void setContentView(int layoutResID) {
        commonStack(layoutResID, null, null);
    }

    @Override
    public void setContentView(View view) {
        commonStack(null, view, null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        commonStack(null, view, params);
    }

    /**
     * Exactly one of layoutResID and view is expected; a resource id is inflated and replaces
     * view. Passing the wrapper to super.setContentView avoids looping back through the overrides
     * here.
     */
    private void commonStack(Integer layoutResID, View view, ViewGroup.LayoutParams params) {
        mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(MATCH_MATCH_LAYOUT);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // adding header section to the main layout
        View headerView = inflater.inflate(R.layout.custom_header, null);
        // Header height is HEADER_HEIGHT in dp converted to pixels for this display and truncated;
        // a value of 48 at density 2.0 would give 96 px.
        ViewGroup.LayoutParams header_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, JiraConstants.HEADER_HEIGHT, getResources().getDisplayMetrics()));
        mainLayout.addView(headerView, header_params);

        if (layoutResID != null) {
            view = inflater.inflate(layoutResID.intValue(), null);
        }

        // setting the body section of the layout
        // if no layout params are passed,
        // assigning it the MATCH_MATCH_LAYOUT
        mainLayout.addView(view, (null == params) ? MATCH_MATCH_LAYOUT : params);
        super.setContentView(mainLayout);

        customHeaderTitle = (TextView) headerView.findViewById(R.id.custom_header_title);
        
        // The typeface is loaded from assets once per activity instance and reused if
        // setContentView is called again.
        if (null == impactFontTF) {
        	impactFontTF = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");
		}
        customHeaderTitle.setTypeface(impactFontTF);
        // Default header text comes from the subclass's simple class name; a later setTitle call
        // replaces it.
        customHeaderTitle.setText(HelperClass.createNameOfActivity(this.getClass().getSimpleName()));
        menuSettingsButton = (ImageButton) headerView.findViewById(R.id.menu_custom_button);
    }

    /**
     * quickAction must already be assigned by the subclass; a null identifier fails when unboxed.
     */
    protected void addItemToQuickAction(final Integer identifier, final String quickActionText, final Drawable actionIcon) {
        ActionItem item = new ActionItem(identifier.intValue(), quickActionText, actionIcon);
        item.setSticky(false);
        quickAction.addActionItem(item);
    }

    protected void addItemToQuickAction(final Integer identifier, final String quickActionText) {
        ActionItem item = new ActionItem(identifier.intValue(), quickActionText);
        item.setSticky(false);
        quickAction.addActionItem(item);
    }

    /**
     * Passing false only clears the flag, for when the popup has already closed by itself.
     */
    protected void dismissQuickAction(final boolean dismissTheQuickAction) {
        if (null != quickAction && dismissTheQuickAction) {
            quickAction.dismiss();
        }
        isShowingQuickAction = false;
    }

    /**
     * The flag is set even when quickAction is null, so the next menu key press will try to
     * dismiss instead of show.
     */
    protected void showQuickAction(final View anchor) {
        if (null != quickAction) {
            quickAction.show(anchor);
        }
        isShowingQuickAction = true;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Closes an open popup when the configuration changes while the activity is kept.
        if (isShowingQuickAction) {
            dismissQuickAction(true);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isHandled = true;
        // The menu key always reports handled: it closes an open popup or, only while the header
        // button is visible, opens one anchored to it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isShowingQuickAction) {
                dismissQuickAction(true);
            } else {
                if(menuSettingsButton.getVisibility() == View.VISIBLE){
                    showQuickAction(menuSettingsButton);
                }
            }
        } else {
            isHandled = super.onKeyUp(keyCode, event);
        }
        return isHandled;
    }
    
    @Override
    protected void onDestroy() {
    	mainLayout = null;
		menuSettingsButton = null;
		customHeaderTitle = null;
		impactFontTF = null;
		super.onDestroy();
		// The crash-reporting session is closed after super.onDestroy.
		BugSenseHandler.closeSession(this);
    }
    
    @Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Before setContentView there is no header view, so only the window title changes.
		if(customHeaderTitle != null){
			customHeaderTitle.setText(title);
		}
	}
    
    @Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		if(customHeaderTitle != null){
			customHeaderTitle.setText(titleId);
		}
		
	}
    
    /**
     * Recursively detaches background drawable callbacks, then empties each ViewGroup after its
     * children. removeAllViews is guarded because some ViewGroups, such as AdapterView, throw on
     * it.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
          view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
          for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            unbindDrawables(((ViewGroup) view).getChildAt(i));
          }
          
          try {
        	  ((ViewGroup) view).removeAllViews();
			} catch (Exception e) {
				e.printStackTrace();
			}
          
        }
      }

}
