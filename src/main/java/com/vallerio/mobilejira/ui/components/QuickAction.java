/*
 * Builds a white popup menu in code and sends taps on its rows to one click listener.
 * addActionItem appends each item both to actionItems and to the track layout, so a row's child
 * index and the pos passed to onItemClick always agree. Both listeners are read when an event
 * fires, so they may be set before or after the items are added. The PopupWindow's own dismiss
 * callback is the single place the dismiss listener is called, whether the popup closed through a
 * tap, an outside touch, Back or dismiss().
 */
package com.vallerio.mobilejira.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The popup menu the screens open from the header's menu button and the menu key. It is a
 * PopupWindow holding a LinearLayout with one TextView per ActionItem, in the order they were
 * added. A tap on an item calls the click listener with its position and id, then dismisses the
 * popup unless the item is sticky. Every dismissal calls the dismiss listener.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		public void onDismiss();
	}

	/**
	 * Kept for building row views and reading display metrics in addActionItem.
	 */
	private final Context context;
	private final PopupWindow window;
	private final LinearLayout track;
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	/**
	 * orientation is a LinearLayout orientation; the app passes 1, LinearLayout.VERTICAL.
	 */
	public QuickAction(Context context, int orientation) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(orientation);
		track.setBackgroundColor(Color.WHITE);

		// Passing true makes the popup focusable, so it receives key events such as Back.
		// WRAP_CONTENT sizes it to fit its rows.
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup or the Back key close it.
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
		// The listener field is read only when the popup closes; if it is null, nobody is told.
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(final ActionItem action) {
		actionItems.add(action);
		// Items are only ever appended, never removed, so this index stays valid; for example, the
		// third item added gets pos 2.
		final int pos = actionItems.size() - 1;

		// Converts 12 dp to pixels for the current screen, for example 24 px at density 2.0. The
		// value is used both for row padding and for the gap between icon and text.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				context.getResources().getDisplayMetrics());
		TextView itemView = new TextView(context);
		itemView.setText(action.getTitle());
		itemView.setTextColor(Color.BLACK);
		itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		itemView.setPadding(padding, padding, padding, padding);
		// A null icon leaves the left side empty; an icon is drawn at its intrinsic size.
		itemView.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		itemView.setCompoundDrawablePadding(padding);
		itemView.setClickable(true);
		itemView.setFocusable(true);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before the popup closes, and dismiss() then fires the dismiss
				// listener after it.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				if (!action.isSticky()) {
					dismiss();
				}
			}
		});
		// MATCH_PARENT width stretches every row to the widest one, so the whole width of a row
		// can be tapped.
		track.addView(itemView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Throws IndexOutOfBoundsException when pos is outside 0 to count minus 1.
	 */
	public ActionItem getActionItem(int pos) {
		return actionItems.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * Shows the popup below the anchor view.
	 */
	public void show(View anchor) {
		// Places the popup's top-left corner at the anchor's bottom-left corner; PopupWindow may
		// shift it if there is no room below.
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
