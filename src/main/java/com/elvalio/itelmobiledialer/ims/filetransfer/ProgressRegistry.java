/*
 * Keeps the latest progress text for each transfer identifier and pushes it into whichever
 * TextView or ProgressBar is bound to that identifier. Values arrive as percentage strings such as
 * "40%".
 */
package com.elvalio.itelmobiledialer.ims.filetransfer;

import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

public final class ProgressRegistry
{
	public static HashMap<String , String> percentages	 	= new HashMap<String, String>();
	public static HashMap<String, TextView> textViews		= new HashMap<String, TextView>();
	public static HashMap<String, ProgressBar> progressBars = new HashMap<String, ProgressBar>();
	
	public static void bindTextView(TextView textView, String identifier)
	{
		// Unbinds the identifier's old view and this view's previous identifier, so a recycled
		// view only follows its newest transfer.
		textViews.remove(identifier);
		textViews.values().remove(textView);
		textViews.put(identifier, textView);
		
		if (percentages.containsKey(identifier)) {
			textView.setText(percentages.get(identifier));
			Log.e("setting", "callerID" + identifier + " perc: " + percentages.get(identifier) + "  " + textView.hashCode());
		} else {
			// With no recorded progress yet, the view shows 0%.
			textView.setText("0%");
		}
	}
	
	public static void updateProgress(String identifier, String percent)
	{
		percentages.put(identifier, percent);
		
		TextView tview = textViews.get(identifier);
		if (tview != null)
			tview.setText(percent);
		
		ProgressBar pbar = progressBars.get(identifier);
		if (pbar != null)
			pbar.setProgress(Integer.parseInt(percent.replaceAll("%", "").trim()));
	}
}
