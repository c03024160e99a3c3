/*
 * Shows the saved server bookmarks in a spinner and, when the find button is pressed, asks
 * DiscoveryController to discover the selected server, then lays out the discovered machines as a
 * grid of buttons that open ScreenActivity. Discovery reports back through onGroupDone, which
 * hides the progress dialog and reports errors or retries, and onChanged, which rebuilds the grid
 * on the UI thread. The fragment is a discovery listener only between onResume and onPause. The
 * progress dialog and retryCount are shared by onClick, onGroupDone and onDestroy, and the
 * orientation is locked whenever the dialog is shown and unlocked when it is hidden.
 */
package com.solbevia.remoteplus.android;

import androidx.core.view.MenuItemCompat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.storage.SettingsBase;
import app.emu.Connection;
import app.ui.widget.Machine;
import app.discovery.ComputerEvent;
import app.discovery.ComputerGroup;
import app.discovery.ComputerListener;
import app.discovery.DiscoverCallback;
import app.discovery.DiscoveryController;

import com.solbevia.remoteplus.android.server.DirectServer;
import com.solbevia.remoteplus.android.server.ProxyServer;
import com.solbevia.remoteplus.android.server.ServerEntry;
import com.solbevia.remoteplus.android.server.ServerRegistry;
import com.solbevia.remoteplus.android.laf.DialogHelper;
import com.solbevia.remoteplus.android.laf.LockableFragment;

import remoteplus.android.R;

public class DeviceListFragment extends LockableFragment implements View.OnClickListener, DiscoverCallback, ComputerListener, AdapterView.OnItemSelectedListener
{
    /**
     * Created once in onCreate; the retained instance keeps this same dialog, which onClick shows,
     * onGroupDone hides and onDestroy dismisses.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public String getTitle() {
        return "IT " + Long.toString(SettingsBase.getLong("installtime"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // progressDialog is set in onCreate, so this branch normally runs and releases any
        // orientation lock left by an unfinished discovery.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            unlockOrientation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with addListener in onResume(), so discovery events are not delivered while stopped.
        DiscoveryController.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the spinner from ServerRegistry on every resume, so changes made while another
        // activity was in front show up, and re-creates the menu so edit and delete match whether
        // saved servers exist.
        updateBookmarkSpinner();
        DiscoveryController.getInstance().addListener(this);
        androidx.core.app.ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    /**
     * Supplies a password for a connection: a negative n first tries the selected bookmark's saved
     * password. Otherwise, or without a saved password, a ServerEntry selection prompts through
     * requestPasswordAndSave and any other selection through requestPassword. Any exception is
     * printed and yields an empty string.
     */
    @Override
    public String getMessage(final int n, final Connection conn) {
        try {
            Object itm = ((Spinner)getView().findViewById(R.id.bookmarkList)).getSelectedItem();
            // A negative n is the first request; a saved password is returned without prompting.
            if (n < 0)
            {
                // The cast assumes a ServerEntry; with any other selected object it throws and the
                // catch below returns an empty string.
                ServerEntry srv = (ServerEntry)itm;
                if (srv.hasSavedPassword())
                    return srv.getSavedPassword();
            }

            if (itm instanceof ServerEntry)
                return DialogHelper.requestPasswordAndSave(getActivity(), n, conn, ((ServerEntry)itm));
            else
                return DialogHelper.requestPassword(getActivity(), n, conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.bookmarks, container, false);
        // The find button and the spinner report to this fragment's onClick and onItemSelected.
        view.findViewById(R.id.findButton).setOnClickListener(this);
        ((Spinner)view.findViewById(R.id.bookmarkList)).setOnItemSelectedListener(this);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Menu ids 1 to 4 must match the ids handled in onOptionsItemSelected() and populateMenu().
        MenuItem add = menu.add(0, 1, 1, R.string.add);
        add.setIcon(R.mipmap.add);
        MenuItemCompat.setShowAsAction(add, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Edit and delete are added only when saved servers exist; populateMenu checks the same
        // condition before looking them up by id.
        if (ServerRegistry.getInstance().hasSavedServers())
        {
            MenuItem edit = menu.add(0, 2, 2, R.string.edit);
            edit.setIcon(R.mipmap.edit);
            MenuItemCompat.setShowAsAction(edit, MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem delete = menu.add(0, 3, 3, R.string.delete);
            delete.setIcon(R.mipmap.delete);
            MenuItemCompat.setShowAsAction(delete, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        MenuItem settings = menu.add(0, 4, 4, R.string.settings);
        settings.setIcon(R.mipmap.settings);
        MenuItemCompat.setShowAsAction(settings, MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps progressDialog and retryCount across rotation, and the
        // fragment passed as callback to discover stays the same object.
        setRetainInstance(true);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so the dialog stays up until onGroupDone hides it or onDestroy dismisses
        // it.
        progressDialog.setCancelable(false);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        // Rebuilds the grid so the column count follows the new orientation.
        onChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        ((Vibrator)getActivity().getSystemService(android.content.Context.VIBRATOR_SERVICE)).vibrate(SettingsBase.getInt("vibrate_feedback_duration"));
        switch (item.getItemId())
        {
            case 1:
                Intent intent = new Intent(getActivity(), BookmarkEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra("callingClass", DeviceListFragment.class);
                startActivity(intent);
                return true;
            case 4:
                Intent si = new Intent(getActivity(), SettingsActivity.class);
                si.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                si.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(si);
                return true;
            case 2:
                // Editing needs a ServerEntry selected; the spinner position is passed as the
                // bookmark extra, and it matches the list from ServerRegistry.getServers() that
                // updateBookmarkSpinner builds the adapter from.
                if (!(((Spinner)getView().findViewById(R.id.bookmarkList)).getSelectedItem() instanceof ServerEntry))
                    return false;

                Intent ei = new Intent(getActivity(), BookmarkEditActivity.class);
                ei.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ei.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                ei.putExtra("callingClass", DeviceListFragment.class);
                ei.putExtra("bookmark", ((Spinner)getView().findViewById(R.id.bookmarkList)).getSelectedItemPosition());
                startActivity(ei);
                return true;

            case 3:
                if (!(((Spinner)getView().findViewById(R.id.bookmarkList)).getSelectedItem() instanceof ServerEntry))
                    return false;
                final ServerEntry entry = (ServerEntry)((Spinner)getView().findViewById(R.id.bookmarkList)).getSelectedItem();
                final String message = getResources().getString(R.string.confirm_delete);

                // The #1# placeholder in the confirmation text is replaced with the entry's
                // display string.
                DialogHelper.showConfirmDialog(getActivity(), message.replace("#1#", entry.toString()), new Runnable() {
                    @Override
                    public void run() {
                        // After removal the spinner, discovery state and menu are all rebuilt,
                        // since the deleted entry may have been the last saved server.
                        ServerRegistry.getInstance().remove(entry);
                        updateBookmarkSpinner();
                        DiscoveryController.getInstance().reset();
                        androidx.core.app.ActivityCompat.invalidateOptionsMenu(getActivity());
                    }
                });
                return true;
        }
        return false;
    }

    @Override
    public void onChanged()
    {
        // The rebuild runs through runOnUiThread so the view changes happen on the UI thread
        // whichever thread calls onChanged.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                final TableLayout deviceGrid = (TableLayout)getView().findViewById(R.id.deviceGrid);
                // The whole grid is cleared and rebuilt from the current groups on every change.
                deviceGrid.removeAllViews();
                // Columns per row: 2 in portrait, otherwise 3.
                final int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
                TableRow row = new TableRow(getActivity());
                for (final ComputerGroup group : DiscoveryController.getInstance().getGroups())
                {
                    // A group with status 1 shows its name and a loading line, with no machine
                    // buttons.
                    if (group.getStatus() == 1)
                    {
                        final TextView textView = new TextView(getActivity());
                        textView.setText(group.toString());
                        textView.setTypeface(Typeface.DEFAULT_BOLD);
                        deviceGrid.addView(textView);
                        final TextView textView2 = new TextView(getActivity());
                        textView2.setText(R.string.loading);
                        deviceGrid.addView(textView2);
                    }
                    else
                    {
                        // index counts the buttons added for this group only, so each group starts
                        // its own rows.
                        int index = 0;
                        final TextView textView = new TextView(getActivity());
                        textView.setText(group.toString());
                        textView.setTypeface(Typeface.DEFAULT_BOLD);
                        deviceGrid.addView(textView);
                        // types of 100 and up are only listed with show_rooms on, and 102 never
                        for (final Machine machine : group.getComputers())
                            if (machine.getInfo().type < 100 || (SettingsBase.getBoolean("show_rooms") && machine.getInfo().type != 102)) {
                                final Button button2 = new Button(getActivity());
                                button2.setText(machine.toString());
                                button2.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(final View view) {
                                        final Intent intent = new Intent(getActivity(), ScreenActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        // The machine's info travels in the intent, so
                                        // ScreenActivity receives the configuration of the clicked
                                        // machine.
                                        intent.putExtra("config", machine.getInfo());
                                        intent.putExtra("callingClass", DeviceListFragment.class);
                                        startActivity(intent);
                                    }
                                });
                                row.addView(button2);
                                // With 2 columns and 3 listed machines, the second button makes
                                // index 2, 2 % 2 == 0, so the full row is added and a new one
                                // started; the third button leaves index 3 in a row not yet added.
                                if (++index % columns == 0) {
                                    deviceGrid.addView(row);
                                    row = new TableRow(getActivity());
                                }
                            }
                        // In that example 3 % 2 == 1, so the partial row with the last button is
                        // added here; a group with no listed machines adds no row.
                        if (index % columns > 0) {
                            deviceGrid.addView(row);
                        }
                        // A fresh row keeps the next group's buttons out of a row object already
                        // added to the grid.
                        row = new TableRow(getActivity());
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.findButton)
        {
            synchronized(this)
            {
                Object selected = ((Spinner)getView().findViewById(R.id.bookmarkList)).getSelectedItem();
                if (selected instanceof DirectServer)
                {
                    try {
                        DiscoveryController.getInstance().reset();
                        // retryCount restarts at 0 for each find press, so the limit of three in
                        // onGroupDone counts from this press.
                        retryCount = 0;
                        DiscoveryController.getInstance().discover(((DirectServer)selected).getAddress(), ((DirectServer)selected).getPort(), this);
                        // Orientation stays locked while the dialog shows, until onGroupDone or
                        // onDestroy(). If discover throws, neither the lock nor the dialog happens.
                        lockOrientation();
                        progressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (selected instanceof ProxyServer)
                {
                    DiscoveryController.getInstance().reset();
                    retryCount = 0;
                    DiscoveryController.getInstance().discover(((ProxyServer)selected).getUsername(),
                            ((ProxyServer)selected).getPassword(),
                            ((ProxyServer)selected).getSerialNumber(),
                            ((ProxyServer)selected).getSerialNumber(), this);
                    lockOrientation();
                    progressDialog.show();
                }
            }
        }
    }

    @Override
    protected void populateMenu(Menu menu) {
        // Sets the titles of the existing items again by id; items 2 and 3 are looked up only
        // under the same saved-servers condition used when the menu was created.
        menu.findItem(1).setTitle(R.string.add);
        if (ServerRegistry.getInstance().hasSavedServers())
        {
            menu.findItem(2).setTitle(R.string.edit);
            menu.findItem(3).setTitle(R.string.delete);
        }
        menu.findItem(4).setTitle(R.string.settings);
    }

    @Override
    protected void refreshContent() {
        ((Button)getView().findViewById(R.id.findButton)).setText(R.string.find_devices);
        progressDialog.setMessage(getResources().getString(R.string.loading));
    }

    /**
     * Single computer events are ignored; the grid is driven by onChanged.
     */
    @Override
    public void onComputerEvent(ComputerEvent e) {

    }

    /**
     * Counts status 6 results since the last find press; onClick resets it to 0.
     */
    private int retryCount = 0;

    @Override
    public void onGroupDone(final ComputerGroup group) {
        // Hiding is posted to the main handler so it happens on the UI thread; it runs for every
        // finished group, whatever its status.
        RemotePlusApp.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                progressDialog.hide();
                unlockOrientation();
            }
        });
        // Any status without a case here only hides the dialog.
        switch(group.getStatus())
        {
            case 7:
                DialogHelper.showMessage(getActivity(), R.string.timed_out);
                break;
            case 9:
                DialogHelper.showTextMessage(getActivity(), getResources().getString(R.string.password_not_correct));
                break;
            case 8:
                DialogHelper.showTextMessage(getActivity(), getResources().getString(R.string.username_not_found));
                break;
            case 4:
                DialogHelper.showTextMessage(getActivity(), getResources().getString(R.string.blocked).replace("#1#", group.toString()));
                break;
            case 3:
                DialogHelper.showTextMessage(getActivity(), getResources().getString(R.string.max_connections).replace("#1#", group.toString()));
                break;
            case 2:
                DialogHelper.showMessage(getActivity(), R.string.no_module);
                break;
            case 6:
                // The first two status 6 results give retryCount 1 and 2 and each calls refresh;
                // the third gives 3, shows cannot_reconnect and stops retrying.
                retryCount++;
                if (retryCount >= 3)
                {
                    DialogHelper.showMessage(getActivity(), R.string.cannot_reconnect);
                    break;
                }

                // Both runnables go to the same main handler, so this show runs after the hide
                // posted above; when refresh returns false the dialog and lock stay released.
                if (DiscoveryController.getInstance().refresh(this))
                {
                    RemotePlusApp.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            lockOrientation();
                            progressDialog.show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ((TableLayout)getView().findViewById(R.id.deviceGrid)).removeAllViews();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        ((TableLayout)getView().findViewById(R.id.deviceGrid)).removeAllViews();
    }

    protected void updateBookmarkSpinner() {
        final ServerRegistry serverRegistry = ServerRegistry.getInstance();
        Spinner spn = (Spinner)getView().findViewById(R.id.bookmarkList);
        // -1 means nothing to restore; the position is read only when the old adapter had items.
        int selectedItem = -1;
        if (spn.getAdapter() != null && spn.getAdapter().getCount() > 0)
            selectedItem = spn.getSelectedItemPosition();
        ArrayAdapter<ServerEntry> adapter = new ArrayAdapter<ServerEntry>(getActivity(), android.R.layout.simple_spinner_item, serverRegistry.getServers());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn.setAdapter(adapter);
        // An empty registry disables the spinner; getSelectedItem then returns null, so the find,
        // edit and delete paths do nothing.
        spn.setEnabled(adapter.getCount() > 0);
        // With item 2 selected and the registry shrinking to 2 entries, 2 is out of range and the
        // spinner keeps the new adapter's default selection.
        if (selectedItem >= 0 && spn.getAdapter().getCount() > selectedItem) {
            spn.setSelection(selectedItem);
        }
    }
}
