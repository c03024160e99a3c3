package com.solbevia.remoteplus.android.laf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.ui.widget.Machine;

/**
 * Only computer rows get a single-choice radio row; headers and placeholders are drawn as plain
 * text rows.
 */
public class SingleChoiceAdapter extends GroupedListAdapter {
	
	public SingleChoiceAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
	}
	
	/** Computer entries are drawn as single choice rows, other items as plain rows. */
	@Override
	public View getView(int pos, View view, ViewGroup parent)
	{
		int resourceId = getItem(pos) instanceof Machine
			? android.R.layout.simple_list_item_single_choice
			: android.R.layout.simple_list_item_1;
		return (inflateRow(pos, view, parent, resourceId));
	}
}
