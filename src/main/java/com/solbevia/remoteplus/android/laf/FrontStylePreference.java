/*
 * Lets the user pick a front style from a grid inside a preference dialog, storing the tapped grid
 * position under "front_style" and closing the dialog. forceChoice opens the same dialog with its
 * cancel button removed and back-key cancelling turned off, until a style is picked.
 */
package com.solbevia.remoteplus.android.laf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import remoteplus.android.R;

public class FrontStylePreference extends DialogPreference
	implements AdapterView.OnItemClickListener {
	
	/** Whether the dialog may be left without picking a style. */
	boolean canCancel = true;

	public FrontStylePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setDialogLayoutResource(R.layout.style_choices);
	}
	
	public void forceChoice()
	{
		// The flag must be cleared before onClick, because onClick builds the dialog and
		// onPrepareDialogBuilder reads the flag at that point.
		canCancel = false;
		onClick();
	}

	@Override
	protected View onCreateDialogView()
	{
		/* Populate the chooser dialog's grid with the available styles. */
		View view = super.onCreateDialogView();
		GridView gridView = (GridView) view.findViewById(R.id.style_choice_gridview);
		gridView.setAdapter(new ImageAdapter(view.getContext()));
	    gridView.setOnItemClickListener(this);
	    return (view);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
	    SharedPreferences.Editor editor = getSharedPreferences().edit();
        // The position itself is stored, so the item order of ImageAdapter decides which style
        // each number means.
        editor.putInt("front_style", position);
        editor.commit();
        getDialog().dismiss();
        // Restored so the next regular opening can be cancelled again.
        canCancel = true;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// Removes the OK button; a choice is made only by tapping the grid.
		builder.setPositiveButton(null, null);
		if (!canCancel)
		{
			builder.setNegativeButton(null, null);
			builder.setCancelable(false);
		}
		super.onPrepareDialogBuilder(builder);
	}
}
