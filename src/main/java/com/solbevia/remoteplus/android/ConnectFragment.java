/*
 * Runs the connect screen, where the user picks either a direct address and port or a server login
 * with username, password and serial number. It starts discovery through the shared
 * DiscoveryController and then opens ScreenActivity for a found machine. Discovery reports back
 * through the callback methods: onChanged refills the device spinner, and onGroupDone hides the
 * progress dialog, unlocks orientation and turns the group status into a message or a retry. The
 * typed server fields go into a BookmarkStore on pause and on Find, and are read back on resume.
 * The retained instance keeps the dialog and the retry count across configuration changes.
 */
package com.solbevia.remoteplus.android;

import androidx.core.view.MenuItemCompat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.solbevia.remoteplus.android.laf.DialogHelper;
import com.solbevia.remoteplus.android.laf.GroupedListAdapter;
import com.solbevia.remoteplus.android.laf.LockableFragment;

import java.util.Vector;

import app.storage.AddressValidator;
import app.storage.BookmarkStore;
import app.storage.SettingsBase;
import app.emu.Connection;
import app.ui.widget.Machine;
import app.discovery.ComputerEvent;
import app.discovery.ComputerGroup;
import app.discovery.ComputerListener;
import app.discovery.DiscoverCallback;
import app.discovery.DiscoveryController;
import remoteplus.android.R;

public class ConnectFragment extends LockableFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, DiscoverCallback, ComputerListener {
    /**
     * Built once in onCreate and reused for every discovery; onClick shows it, onGroupDone hides
     * it, and it is dismissed only in onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Counts the status-6 retries in onGroupDone and is set back to zero each time Find starts a
     * new discovery.
     */
    private int reconnectAttempts = 0;
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so it does not outlive the fragment that owns it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    
    @Override
    public void onPause() {    
        super.onPause();
        // Stops discovery events while paused; onResume registers again, so the two calls must
        // stay paired.
        DiscoveryController.getInstance().removeListener(this);
        
        // Only the server-mode fields are kept, and the store is opened and closed within this one
        // call.
        BookmarkStore bookmarkStore = new BookmarkStore(RemotePlusApp.getAppContext());
        bookmarkStore.saveField("usernameField", ((TextView)getView().findViewById(R.id.usernameField)).getText().toString());
        bookmarkStore.saveField("passwordField", ((TextView)getView().findViewById(R.id.passwordField)).getText().toString());
        bookmarkStore.saveField("serialNumberField", ((TextView)getView().findViewById(R.id.serialNumberField)).getText().toString());
        bookmarkStore.close();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        DiscoveryController.getInstance().addListener(this);
        BookmarkStore bookmarkStore = new BookmarkStore(RemotePlusApp.getAppContext());
        // Each field is filled only if a value was saved before, so on a first run the layout's
        // own text stays.
        if (bookmarkStore.hasField("usernameField")) {
            ((TextView)getView().findViewById(R.id.usernameField)).setText(bookmarkStore.getField("usernameField"));
        }
        if (bookmarkStore.hasField("passwordField")) {
            ((TextView)getView().findViewById(R.id.passwordField)).setText(bookmarkStore.getField("passwordField"));
        }
        if (bookmarkStore.hasField("serialNumberField")) {
            ((TextView)getView().findViewById(R.id.serialNumberField)).setText(bookmarkStore.getField("serialNumberField"));
        }
        bookmarkStore.close();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates without attaching, because the fragment returns the view for the framework to
        // add; the port field is then prefilled from the default_port setting.
        View view = inflater.inflate(R.layout.connect, container, false);
        ((EditText)view.findViewById(R.id.portField)).setText(SettingsBase.getString("default_port"));
        RadioGroup connectType = (RadioGroup)view.findViewById(R.id.connectTypeGroup);
        connectType.setOnCheckedChangeListener(this);
        // Lays the radio buttons side by side in landscape and stacked in portrait;
        // onConfigurationChanged repeats this choice on later rotations.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            connectType.setOrientation(RadioGroup.HORIZONTAL);
        } else {
            connectType.setOrientation(RadioGroup.VERTICAL);
        }
        ((Spinner)view.findViewById(R.id.deviceList)).setEnabled(false);
        // The spinner was just disabled and stays so until onChanged gives it at least one entry;
        // onClick tells both buttons apart by id.
        view.findViewById(R.id.findButton).setOnClickListener(this);
        view.findViewById(R.id.connectButton).setOnClickListener(this);        
        return view;
    }
    
    @Override
    public String getMessage(int id, Connection connection) {
        // Delegates to DialogHelper.requestPassword with the hosting activity, passing the id and
        // connection through unchanged.
        return DialogHelper.requestPassword(getActivity(), id, connection);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem mi;

        // Uses Menu.FIRST as the item id, which onOptionsItemSelected and populateMenu look up to
        // handle and relabel the item.
        mi = menu.add(0, Menu.FIRST, Menu.FIRST, R.string.settings);
        mi.setIcon(R.mipmap.settings);
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_NEVER);
    }
    
    @Override
    public void onComputerEvent(ComputerEvent ce) {
    }
    
    @Override
    public void onGroupDone(ComputerGroup cg) {
        // The hide and unlock are posted to the main handler so they run on the UI thread
        // whichever thread delivers this callback.
        RemotePlusApp.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                progressDialog.hide();
                unlockOrientation();
            }
        });
        // Each status selects one message. Statuses 3 and 4 put the group's toString into the #1#
        // placeholder of their string, and a status not listed shows nothing.
        switch (cg.getStatus()) {
            case 2 :
                DialogHelper.showMessage(getActivity(), R.string.no_module);
                break;
            case 3 :
                DialogHelper.showTextMessage(getActivity(), getResources().getString(R.string.max_connections).replace("#1#", cg.toString()));
                break;
            case 4 :
                DialogHelper.showTextMessage(getActivity(), getResources().getString(R.string.blocked).replace("#1#", cg.toString()));
                break;
            case 7 :
                DialogHelper.showMessage(getActivity(), R.string.timed_out);
                break;
            case 6 :
                // Connection lost: retry a limited number of times before reporting it
                reconnectAttempts++;
                // With the counter at 0 after Find, the first and second status-6 results retry,
                // and the third raises it to 3 and shows cannot_reconnect instead.
                if (reconnectAttempts < 3) {
                    // Relocks only if the refresh reports that it started; this post is queued
                    // after the unlock above, so on the main thread the lock runs last.
                    if (DiscoveryController.getInstance().refresh(this)) {
                        RemotePlusApp.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                lockOrientation();
                            }
                        });
                    }
                } else {
                    DialogHelper.showMessage(getActivity(), R.string.cannot_reconnect);
                }
                break;
            case 8 :
                DialogHelper.showTextMessage(getActivity(), getResources().getString(R.string.username_not_found));
                break;
            case 9 :
                DialogHelper.showTextMessage(getActivity(), getResources().getString(R.string.password_not_correct));
                break;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        super.onOptionsItemSelected(mi);
        Intent nextScreen;
        Vibrator v;
        // Every menu selection vibrates for vibrate_feedback_duration, including items this method
        // does not handle.
        v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(SettingsBase.getInt("vibrate_feedback_duration"));
        switch (mi.getItemId()){
        case Menu.FIRST :
            nextScreen = new Intent(getActivity(), SettingsActivity.class);
            // Reorder-to-front brings an existing settings activity forward instead of stacking a
            // new one.
            nextScreen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(nextScreen);
            return true;
        }
        // Returning false leaves any item other than settings to other handlers.
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps progressDialog and reconnectAttempts when the activity is
        // recreated, so a running discovery still reaches them.
        setRetainInstance(true);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so the dialog stays up until onGroupDone hides it.
        progressDialog.setCancelable(false);
    }
    
    @Override
    public void onChanged() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds a fresh adapter on the UI thread for each change; the spinner is enabled
                // only when the adapter has at least one entry.
                ArrayAdapter<Object> groupedListAdapter = new GroupedListAdapter(getActivity(), android.R.layout.simple_spinner_item);
                groupedListAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                // A failed lookup or cast is printed and ignored, so this callback never throws.
                try {
                    ((Spinner)getActivity().findViewById(R.id.deviceList)).setAdapter(groupedListAdapter);
                    ((Spinner)getActivity().findViewById(R.id.deviceList)).setEnabled(groupedListAdapter.getCount() > 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    @Override
    protected void populateMenu(Menu menu) {
        // Sets the title again from resources, as refreshContent does for the form labels.
        menu.findItem(Menu.FIRST).setTitle(R.string.settings);
    }
    
    @Override
    public String getTitle() {
        // The title is IT followed by the installtime setting read as a long.
        return "IT "+Long.toString(SettingsBase.getLong("installtime"));
    }

    @Override
    protected void refreshContent() {
        ((RadioButton)getView().findViewById(R.id.directRButton)).setText(R.string.direct);
        ((RadioButton)getView().findViewById(R.id.serverRButton)).setText(R.string.smartlink_server);
        ((TextView)getView().findViewById(R.id.addressLabel)).setText(R.string.address);
        ((TextView)getView().findViewById(R.id.portLabel)).setText(R.string.port);
        ((TextView)getView().findViewById(R.id.usernameLabel)).setText(R.string.username);
        ((TextView)getView().findViewById(R.id.passwordLabel)).setText(R.string.password);
        ((TextView)getView().findViewById(R.id.serialNumberLabel)).setText(R.string.serial_number);
        ((Button)getView().findViewById(R.id.findButton)).setText(R.string.find_devices);
        ((Button)getView().findViewById(R.id.connectButton)).setText(R.string.connect);
        // Reloads every label, button text and the dialog message from resources, so new strings
        // show without rebuilding the view.
        progressDialog.setMessage(getResources().getString(R.string.loading));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // RadioGroup reports -1 when the selection is cleared; nothing is then shown or hidden.
        if (checkedId < 0)
            return;
        // Direct mode shows only address and port, and server mode only username, password and
        // serial number, matching the fields onClick reads in each mode.
        if (checkedId == R.id.directRButton) {
            getView().findViewById(R.id.addressLabel).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.addressField).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.portLabel).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.portField).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.usernameLabel).setVisibility(View.GONE);
            getView().findViewById(R.id.usernameField).setVisibility(View.GONE);
            getView().findViewById(R.id.passwordLabel).setVisibility(View.GONE);
            getView().findViewById(R.id.passwordField).setVisibility(View.GONE);
            getView().findViewById(R.id.serialNumberLabel).setVisibility(View.GONE);
            getView().findViewById(R.id.serialNumberField).setVisibility(View.GONE);
        } else if (checkedId == R.id.serverRButton) {
            getView().findViewById(R.id.addressLabel).setVisibility(View.GONE);
            getView().findViewById(R.id.addressField).setVisibility(View.GONE);
            getView().findViewById(R.id.portLabel).setVisibility(View.GONE);
            getView().findViewById(R.id.portField).setVisibility(View.GONE);
            getView().findViewById(R.id.usernameLabel).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.usernameField).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.passwordLabel).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.passwordField).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.serialNumberLabel).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.serialNumberField).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        String address;
        String port;
        String username;
        String password;
        String serialNumber;
        int btnId = v.getId();
        
        if (btnId == R.id.connectButton) {
            // Finds the spinner's selected item among all discovered machines by equals and opens
            // ScreenActivity with that machine's info; if no machine matches, nothing happens.
            Vector<ComputerGroup> computerGroups = DiscoveryController.getInstance().getGroups();
            Object selected = ((Spinner)getView().findViewById(R.id.deviceList)).getSelectedItem();
            Intent nextScreen;
            for (ComputerGroup computerGroup : computerGroups) {
                for (Machine machine : computerGroup.getComputers()) {
                    if (machine.equals(selected)) {
                        nextScreen = new Intent(getActivity(), ScreenActivity.class);
                        nextScreen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        nextScreen.putExtra("config", machine.getInfo());
                        nextScreen.putExtra("callingClass", ConnectFragment.class);
                        startActivity(nextScreen);
                        return;
                    }
                }
            }
            return;
        } else if (btnId == R.id.findButton) {
            // Username and password are saved before validation, so a rejected attempt still keeps
            // what was typed; the serial number is saved only in onPause.
            BookmarkStore bookmarkStore = new BookmarkStore(RemotePlusApp.getAppContext());
            bookmarkStore.saveField("usernameField", ((TextView)getView().findViewById(R.id.usernameField)).getText().toString());
            bookmarkStore.saveField("passwordField", ((TextView)getView().findViewById(R.id.passwordField)).getText().toString());
            bookmarkStore.close();
            // If no button is checked, neither case matches and Find does nothing after saving.
            switch (((RadioGroup)getView().findViewById(R.id.connectTypeGroup)).getCheckedRadioButtonId()) {
                case R.id.directRButton :
                    address = ((EditText)getView().findViewById(R.id.addressField)).getText().toString();
                    // A rejected field shows its message and returns before reset, so earlier
                    // discovery results stay in place.
                    if (address == null || !AddressValidator.isValidAddress(address)) {
                        DialogHelper.showMessage(getActivity(), R.string.invalid_address);
                        return;
                    }
                    port = ((EditText)getView().findViewById(R.id.portField)).getText().toString();
                    if (port == null || !AddressValidator.isValidPort(port)) {
                        DialogHelper.showMessage(getActivity(), R.string.invalid_port);
                        return;
                    }
                    // Clears earlier discovery state and the retry count, then starts discovery
                    // and keeps the screen locked behind the dialog until onGroupDone.
                    DiscoveryController.getInstance().reset();
                    reconnectAttempts = 0;
                    // The port text has already passed isValidPort before it is parsed here.
                    DiscoveryController.getInstance().discover(address, Integer.parseInt(port), this);
                    lockOrientation();
                    progressDialog.show();
                    break;
                case R.id.serverRButton :
                    username = ((EditText)getView().findViewById(R.id.usernameField)).getText().toString();
                    // Server mode requires only that each field is non-empty; no format check is
                    // applied.
                    if (username == null || username.length() <= 0) {
                        DialogHelper.showMessage(getActivity(), R.string.invalid_username);
                        return;
                    }
                    password = ((EditText)getView().findViewById(R.id.passwordField)).getText().toString();
                    if (password == null || password.length() <= 0) {
                        DialogHelper.showMessage(getActivity(), R.string.invalid_password);
                        return;
                    }
                    serialNumber = ((EditText)getView().findViewById(R.id.serialNumberField)).getText().toString();
                    if (serialNumber == null || serialNumber.length() <= 0) {
                        DialogHelper.showMessage(getActivity(), R.string.invalid_serial_number);
                        return;
                    }
                    DiscoveryController.getInstance().reset();
                    reconnectAttempts = 0;
                    DiscoveryController.getInstance().discover(username, password, serialNumber, serialNumber, this);
                    progressDialog.show();
                    lockOrientation();
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the layout rule from onCreateView, using the orientation in the current
        // resources.
        super.onConfigurationChanged(newConfig);
        ((RadioGroup)getView().findViewById(R.id.connectTypeGroup)).setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);
    }
    
}
