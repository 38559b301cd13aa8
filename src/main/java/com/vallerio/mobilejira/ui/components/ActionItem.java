/*
 * Holds one menu entry. Everything except sticky is fixed at construction, and QuickAction reads
 * these values when it builds the entry's row and handles a tap on it.
 */
package com.vallerio.mobilejira.ui.components;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: the id handed to the click listener, the text shown, an optional
 * icon, and whether the menu stays open after the entry is tapped.
 */
public class ActionItem {
	private int actionId;
	private String title;
	private Drawable icon;
	private boolean sticky;

	/**
	 * This form has no icon. sticky starts false, so by default a tap closes the menu.
	 */
	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	public boolean isSticky() {
		return sticky;
	}
}
