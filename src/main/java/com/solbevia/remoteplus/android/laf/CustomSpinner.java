package com.solbevia.remoteplus.android.laf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import app.ui.widget.Machine;

/**
 * This spinner opens its choices in an AlertDialog list instead of the platform popup, drawing
 * each row with the adapter's drop-down views.
 */
public class CustomSpinner extends Spinner {
	
	/** Wraps the spinner's adapter so it can be shown in a single choice
	 *  dialog, with every row drawn as a drop-down view. */
    private static class SpinnerDelegateAdapter implements ListAdapter, SpinnerAdapter {
    	
        private final SpinnerAdapter delegate;

        /** Pass the adapter currently used by the spinner. */
        public SpinnerDelegateAdapter(SpinnerAdapter delegate)
        {
            this.delegate = delegate;
        }
        
        /** @return True if every item of this list is always clickable, or
         *  	false if some items can be grayed-out (not clickable). */
        @Override
		public boolean areAllItemsEnabled()
		{
            // A delegate that is only a SpinnerAdapter has no per-item enabled state, so every row
            // counts as enabled.
            if (delegate instanceof ListAdapter)
                return ((ListAdapter) delegate).areAllItemsEnabled();
            else return true;
		}
        
        /** Return the delegate's drop-down view for the given position. */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return delegate == null ? null : delegate.getDropDownView(position, convertView, parent);
        }
        
        /** Simply return the constant 0 to indicate that this spinner
         * 	is not to have more than one type. */
        @Override
		public int getItemViewType(int position)
        {
			return (0);
		}
        
		/** @return Whether the delegate has stable IDs; false if the delegate
		 * 	is not set. */
        @Override
		public boolean hasStableIds()
        {
            return(delegate != null && delegate.hasStableIds());
		}

		/** @return The item at the given position, or null if there is no
		 * 	delegate. */
        @Override
		public Object getItem(int position)
        {
            return(delegate == null ? null : delegate.getItem(position));
		}

        /** @return The delegate's item id, or -1 if there is no delegate. */
        @Override
		public long getItemId(int position)
        {
            return(delegate == null ? -1 : delegate.getItemId(position));
		}

        /** @return How many items are in the list. */
        @Override
		public int getCount()
        {
            return(delegate == null ? 0 : delegate.getCount());
		}

        /** Rows are drawn the same way as in the drop-down list. */
        @Override
		public View getView(int position, View convertView, ViewGroup parent)
        {
            return(getDropDownView(position, convertView, parent));
		}

        /** @return 1 always, as only one kind of view is used. */
        @Override
		public int getViewTypeCount()
        {
            return (1);
		}

        /** @return True only if there are no items in this spinner. */
		@Override
		public boolean isEmpty()
		{
			return(getCount() == 0);
		}

        /** @return Whether the delegate allows the item at this position to
         * 	be selected; true if the delegate is no list adapter. */
		@Override
		public boolean isEnabled(int position)
		{
            if (delegate instanceof ListAdapter)
                return ((ListAdapter) delegate).isEnabled(position);
            else return true;
		}

		/**
		 * Observers go straight to the delegate, so the dialog list refreshes when the delegate's
		 * data changes. With no delegate they are dropped.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
            if (delegate != null) delegate.registerDataSetObserver(observer);
		}

		/**
		 * This mirrors registration: when there is no delegate, nothing was registered and nothing
		 * is removed.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
            if (delegate != null) delegate.unregisterDataSetObserver(observer);
		}
    }

	public CustomSpinner(Context context)
	{
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
	
	/** Shows the choices in a single choice dialog, titled with the prompt
	 * 	if one is set. */
    @Override
    public boolean performClick()
    {
    	Context ctx = getContext();
        // A new wrapper is built on every click, so the dialog shows whatever adapter is set at
        // that moment.
        SpinnerDelegateAdapter delegate = new SpinnerDelegateAdapter(getAdapter());
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if (getPrompt() != null) builder.setTitle(getPrompt());
        // The spinner itself is the click listener. Spinner handles a dialog click by selecting
        // that position and dismissing the dialog.
        builder.setSingleChoiceItems(delegate, getSelectedItemPosition(), this);
        builder.show();
        // Returning true without calling super reports the click as handled, so the default popup
        // never opens.
        return (true);
    }
    
    /** Moves the selection to the first computer entry at or after the
     * 	current position if the selected item is not one. */
    @Override
	public void setAdapter(SpinnerAdapter adapter)
	{
		super.setAdapter(adapter);
    	// This runs after super.setAdapter so that the selection already refers to the new
    	// adapter.
    	if (getSelectedItem() instanceof Machine) return;
    	// The scan goes forward from the current selection, passing over group headers and
    	// placeholders. Earlier items are never checked, and if no computer follows, the selection
    	// stays where it is.
    	int p = getSelectedItemPosition();
    	while (p < getCount())
    	{
    		if (getItemAtPosition(p) instanceof Machine)
    		{
    			setSelection(p);
    			return;
    		}
    		p++;
    	}
	}
}
