package com.solbevia.remoteplus.android.laf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import app.storage.SettingsBase;
import app.discovery.ComputerGroup;
import app.discovery.DiscoveryController;
import app.ui.widget.Machine;

import remoteplus.android.R;

/**
 * A flat list of discovery groups, each followed by its computers. Group headers and placeholder
 * strings sit between the Machine entries and cannot be selected.
 */
public class GroupedListAdapter extends ArrayAdapter<Object> {
	
	private LayoutInflater inflater;
	
	public GroupedListAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Vector<ComputerGroup> groups =
			DiscoveryController.getInstance().getGroups();
		// With no groups, a single blank string is shown so that the list is never empty.
		if (groups.size() > 0)
		{
			for (ComputerGroup group: groups)
			{
				// A group with status 1 is shown with a loading row in place of its computers.
				// Groups with any other status appear only if they have computers.
				if (group.getStatus() != 1)
				{
					if (group.getComputers().size() > 0)
					{
						add(group);
						for (Machine entry: group.getComputers())
						{
							// Types below 100 are always listed. From 100 up they are listed only
							// when show_rooms is set, and type 102 never is.
							if (entry.getInfo().type < 100
								|| (SettingsBase.getBoolean("show_rooms")
									&& entry.getInfo().type != 102))
								add(entry);
						}
					}
				} else {
					add(group);
					add("  " + getContext().getResources().getString(R.string.loading));
				}
			}
		} else {
			add(" ");
		}
	}
	
	/** Inflates the given layout, which must be a TextView, and shows the item's text in it. */
	protected View inflateRow(int pos, View view, ViewGroup parent, int resourceId)
	{
		// convertView is not reused, so a new row is inflated on every call.
		View row = inflater.inflate(resourceId, parent, false);
		TextView text;
		try {
			text = (TextView) row;
		} catch (ClassCastException e) {
			throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
		}
		text.setText(getItem(pos).toString());
		return (row);
	}
	
	/** Headers and placeholders are not enabled, see isEnabled. */
	@Override
	public boolean areAllItemsEnabled()
	{
		return (false);
	}
	
	/** Computer entries use the drop-down row layout, headers the plain spinner row. */
	@Override
	public View getDropDownView(int pos, View view, ViewGroup parent)
	{
		int resourceId = getItem(pos) instanceof Machine ? android.R.layout.simple_spinner_dropdown_item
			: android.R.layout.simple_spinner_item;
		return (inflateRow(pos, view, parent, resourceId));
	}
	
	/** Only computer entries can be selected; group headers and placeholders cannot. */
	@Override
	public boolean isEnabled(int position)
	{
		return (getItem(position) instanceof Machine);
	}
}
