/*
 * Renders a list of HTML strings as display-only rows. Each row inflates feed_list_item and sets
 * Html.fromHtml of its string into feedTitleView. Every row reports itself as disabled, so rows do
 * not react to clicks or selection. removeUnderlines is a helper that swaps link spans in a
 * Spannable for non-underlined ones.
 */
package com.vallerio.mobilejira.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallerio.mobilejira.R;
import com.vallerio.mobilejira.helper.URLSpanNoUnderline;

import java.util.List;

public class FeedsListAdapter extends ArrayAdapter<String>{

	private List<String> articles;
	private Context context;
	
	public FeedsListAdapter(Context context,List<String> articles) {
		// The layout given to the superclass is never used for rows, because getView inflates its
		// own layout.
		super(context, android.R.layout.simple_list_item_1, articles); 
		this.articles = articles;
		this.context = context;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position keeps all rows from being clicked or highlighted.
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String currentArticle = articles.get(position);
		View rowView;
		if (convertView == null){
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the parent with attach set to false lets the row layout's parameters apply
			// without adding the row to the list twice.
			rowView = inflater.inflate(R.layout.feed_list_item, parent,
					false);
		}else{
			rowView = convertView;
		}
		TextView titleTextView = (TextView) rowView.findViewById(R.id.feedTitleView);
		titleTextView.setText(Html.fromHtml(currentArticle));
		
		return rowView;
	}
	
	@Override
	public int getCount() {
		return articles.size();
	}
	
	public String getItem(String position) {
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	/**
	 * For each URLSpan over the whole text, records its range, removes it and sets a
	 * URLSpanNoUnderline with the same URL on that same start and end. Flags of 0 are used when
	 * the new span is set.
	 */
	public void removeUnderlines(Spannable text) {
		
		URLSpan spans[] = text.getSpans(0, text.length(), URLSpan.class);
		int start;
		int end;
		for (URLSpan span : spans) {
		start = text.getSpanStart(span);
		end = text.getSpanEnd(span);
		text.removeSpan(span);
		span = new URLSpanNoUnderline(span.getURL());
		text.setSpan(span, start, end, 0);
		
		}
		
		}
	 
}
