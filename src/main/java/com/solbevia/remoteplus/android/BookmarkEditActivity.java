/*
 * Runs the screen for creating or editing one bookmark of two kinds: a direct entry with address
 * and port, or a server entry with username, password and serial number. onCreate fills the form
 * from the registry entry picked by the "bookmark" intent index, from "type" extras, or from the
 * newest server entry's credentials. Checking a radio button shows only that kind's fields. Save
 * validates those fields, then updates or adds the entry in the shared ServerRegistry and
 * finishes. Form text survives recreation through onSaveInstanceState and restoreFields.
 */
package com.solbevia.remoteplus.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.storage.AddressValidator;
import app.storage.SettingsBase;

import com.solbevia.remoteplus.android.server.DirectServer;
import com.solbevia.remoteplus.android.server.ProxyServer;
import com.solbevia.remoteplus.android.server.ServerEntry;
import com.solbevia.remoteplus.android.server.ServerRegistry;
import com.solbevia.remoteplus.android.laf.DialogHelper;
import com.solbevia.remoteplus.android.laf.LockableActivity;

import java.util.List;

import remoteplus.android.R;

public class BookmarkEditActivity extends LockableActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Copies saved form values back into the views one key at a time; a null bundle on first
	 * launch, or a missing key, leaves that view as it is.
	 */
	private void restoreFields(Bundle bundle) {
		if (bundle != null) {
			if (bundle.containsKey("nameField")) {
				((EditText) findViewById(R.id.nameField)).setText(bundle.getString("nameField"));
			}
			if (bundle.containsKey("connectTypeGroup")) {
				// check(-1) leaves no type checked, as it was when the state was saved.
				((RadioGroup) findViewById(R.id.connectTypeGroup)).check(bundle.getInt("connectTypeGroup"));
			}
			if (bundle.containsKey("addressField")) {
				((EditText) findViewById(R.id.addressField)).setText(bundle.getString("addressField"));
			}
			if (bundle.containsKey("portField")) {
				((EditText) findViewById(R.id.portField)).setText(bundle.getString("portField"));
			}
			if (bundle.containsKey("usernameField")) {
				((EditText) findViewById(R.id.usernameField)).setText(bundle.getString("usernameField"));
			}
			if (bundle.containsKey("passwordField")) {
				((EditText) findViewById(R.id.passwordField)).setText(bundle.getString("passwordField"));
			}
			if (bundle.containsKey("serialNumberField")) {
				((EditText) findViewById(R.id.serialNumberField)).setText(bundle.getString("serialNumberField"));
			}
		}
	}

	/**
	 * The port field starts at the "default_port" setting, so a new direct bookmark already has a
	 * port. The radio group lies horizontally in landscape and vertically otherwise, the same rule
	 * onConfigurationChanged applies.
	 */
	@Override
	protected void setupViews() {
		setContentView(R.layout.bookmark_edit);
		(findViewById(R.id.saveButton)).setOnClickListener(this);
		(findViewById(R.id.cancelButton)).setOnClickListener(this);
		((EditText) findViewById(R.id.portField)).setText(SettingsBase.getString("default_port"));
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.connectTypeGroup);
		radioGroup.setOnCheckedChangeListener(this);
		radioGroup.setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	}

	@Override
	protected void refreshContent() {
		((TextView) findViewById(R.id.nameLabel)).setText(R.string.name);
		((RadioButton) findViewById(R.id.directRButton)).setText(R.string.direct);
		((RadioButton) findViewById(R.id.serverRButton)).setText(R.string.smartlink_server);
		((TextView) findViewById(R.id.addressLabel)).setText(R.string.address);
		((TextView) findViewById(R.id.portLabel)).setText(R.string.port);
		((TextView) findViewById(R.id.usernameLabel)).setText(R.string.username);
		((TextView) findViewById(R.id.passwordLabel)).setText(R.string.password);
		((TextView) findViewById(R.id.serialNumberLabel)).setText(R.string.serial_number);
		((CheckBox) findViewById(R.id.clearPasswordCBox)).setText(R.string.clear_password);
		((Button) findViewById(R.id.saveButton)).setText(R.string.save);
		((Button) findViewById(R.id.cancelButton)).setText(R.string.cancel);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A negative id, -1 when the group is cleared, changes nothing, so the fields keep their
		// last visibility.
		if (checkedId < 0) {
			return;
		}
		// Direct shows address and port and hides the credentials; the server branch does the
		// reverse. Save reads only the fields of the checked kind.
		if (checkedId == R.id.directRButton) {
			findViewById(R.id.addressLabel).setVisibility(View.VISIBLE);
			findViewById(R.id.addressField).setVisibility(View.VISIBLE);
			findViewById(R.id.portLabel).setVisibility(View.VISIBLE);
			findViewById(R.id.portField).setVisibility(View.VISIBLE);
			findViewById(R.id.usernameLabel).setVisibility(View.GONE);
			findViewById(R.id.usernameField).setVisibility(View.GONE);
			findViewById(R.id.passwordLabel).setVisibility(View.GONE);
			findViewById(R.id.passwordField).setVisibility(View.GONE);
			findViewById(R.id.serialNumberLabel).setVisibility(View.GONE);
			findViewById(R.id.serialNumberField).setVisibility(View.GONE);
		} else if (checkedId == R.id.serverRButton) {
			findViewById(R.id.addressLabel).setVisibility(View.GONE);
			findViewById(R.id.addressField).setVisibility(View.GONE);
			findViewById(R.id.portLabel).setVisibility(View.GONE);
			findViewById(R.id.portField).setVisibility(View.GONE);
			findViewById(R.id.usernameLabel).setVisibility(View.VISIBLE);
			findViewById(R.id.usernameField).setVisibility(View.VISIBLE);
			findViewById(R.id.passwordLabel).setVisibility(View.VISIBLE);
			findViewById(R.id.passwordField).setVisibility(View.VISIBLE);
			findViewById(R.id.serialNumberLabel).setVisibility(View.VISIBLE);
			findViewById(R.id.serialNumberField).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A new bookmark may not reuse any existing name. An edited one may keep its own name; only a
	 * name belonging to a different entry is taken.
	 */
	private boolean isNameTaken(String name) {
		if (!ServerRegistry.getInstance().containsName(name)) {
			return false;
		}
		// Example: while editing index 2 named "Home", keeping "Home" returns false, but "Office"
		// held by another entry returns true. Without the "bookmark" extra, any existing match
		// returns true.
		return !getIntent().hasExtra("bookmark") || !name.equals(ServerRegistry.getInstance().getServers().get(getIntent().getExtras().getInt("bookmark")).getName());
	}

	@Override
	public void onClick(View v) {
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(SettingsBase.getInt("vibrate_feedback_duration"));
		// The vibration runs before the switch, so every click triggers it. Save and cancel both
		// reach finish(); any other view id returns and keeps the screen open.
		switch (v.getId()) {
			case R.id.saveButton: {
				// If no radio button is checked, no case matches, nothing is saved, and the break
				// below still reaches finish().
				switch (((RadioGroup) findViewById(R.id.connectTypeGroup)).getCheckedRadioButtonId()) {
					case R.id.directRButton: {
						String name = ((EditText) findViewById(R.id.nameField)).getText().toString();
						// Checks run name, uniqueness, address, port; the first failure shows a
						// message and returns, so nothing is written and the screen stays open.
						if ("".equals(name)) {
							DialogHelper.showMessage(this, R.string.invalid_name);
							return;
						}
						if (isNameTaken(name)) {
							DialogHelper.showMessage(this, R.string.bookmark_name_exists);
							return;
						}
						String address = ((EditText) findViewById(R.id.addressField)).getText().toString();
						if (!AddressValidator.isValidAddress(address)) {
							DialogHelper.showMessage(this, R.string.invalid_address);
							return;
						}
						String port = ((EditText) findViewById(R.id.portField)).getText().toString();
						if (!AddressValidator.isValidPort(port)) {
							DialogHelper.showMessage(this, R.string.invalid_port);
							return;
						}
						// When editing, the entry at the "bookmark" index is changed in place and
						// passed to update; otherwise a new DirectServer is added.
						if (getIntent().hasExtra("bookmark")) {
							ServerEntry serverEntry = ServerRegistry.getInstance().getServers().get(getIntent().getExtras().getInt("bookmark"));
							serverEntry.setName(name);
							// The checkbox is only made visible when editing, and checking it sets
							// the saved password to null.
							if (((CheckBox) findViewById(R.id.clearPasswordCBox)).isChecked()) {
								serverEntry.setSavedPassword(null);
							}
							// Address and port apply only if the stored entry really is a
							// DirectServer; onCreate checks the button that matches the entry's
							// class.
							if (serverEntry instanceof DirectServer) {
								DirectServer direct = (DirectServer) serverEntry;
								direct.setAddress(address);
								direct.setPort(Integer.parseInt(port));
							}
							ServerRegistry.getInstance().update(serverEntry);
						} else {
							ServerRegistry.getInstance().add(new DirectServer(name, address, Integer.parseInt(port)));
						}
						break;
					}

					case R.id.serverRButton: {
						String name = ((EditText) findViewById(R.id.nameField)).getText().toString();
						if ("".equals(name)) {
							DialogHelper.showMessage(this, R.string.invalid_name);
							return;
						}
						if (isNameTaken(name)) {
							DialogHelper.showMessage(this, R.string.bookmark_name_exists);
							return;
						}
						String username = ((EditText) findViewById(R.id.usernameField)).getText().toString();
						// The server kind requires non-empty username, password and serial number;
						// apart from the name, none of them is checked for uniqueness.
						if ("".equals(username)) {
							DialogHelper.showMessage(this, R.string.invalid_username);
							return;
						}
						String password = ((EditText) findViewById(R.id.passwordField)).getText().toString();
						if ("".equals(password)) {
							DialogHelper.showMessage(this, R.string.invalid_password);
							return;
						}
						String serialNumber = ((EditText) findViewById(R.id.serialNumberField)).getText().toString();
						if ("".equals(serialNumber)) {
							DialogHelper.showMessage(this, R.string.invalid_serial_number);
							return;
						}
						if (getIntent().hasExtra("bookmark")) {
							ServerEntry serverEntry = ServerRegistry.getInstance().getServers().get(getIntent().getExtras().getInt("bookmark"));
							serverEntry.setName(name);
							if (((CheckBox) findViewById(R.id.clearPasswordCBox)).isChecked()) {
								serverEntry.setSavedPassword(null);
							}
							// Credentials are written only if the stored entry really is a
							// ProxyServer; the name and password clearing still apply either way.
							if (serverEntry instanceof ProxyServer) {
								ProxyServer proxy = (ProxyServer) serverEntry;
								proxy.setUsername(username);
								proxy.setPassword(password);
								proxy.setSerialNumber(serialNumber);
							}
							ServerRegistry.getInstance().update(serverEntry);
						} else {
							ServerRegistry.getInstance().add(new ProxyServer(name, username, password, serialNumber));
						}
						break;
					}
				}
			}
			break;

			// Cancel saves nothing; the break leads straight to finish().
			case R.id.cancelButton: {
				// do nothing
			}
			break;

			default:
				return;
		}
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		((RadioGroup) findViewById(R.id.connectTypeGroup)).setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	}

	/**
	 * restoreFields runs before the intent and registry values are written here. Android calls
	 * onRestoreInstanceState after onStart, which applies the saved values again, so a user's
	 * edits win over what this method fills in.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restoreFields(savedInstanceState);
		if (!getIntent().hasExtra("bookmark")) {
			if (getIntent().hasExtra("type")) {
				// Type 0 selects direct and prefills address and port; 1 selects server and
				// prefills the credentials. Any other value checks nothing.
				switch (getIntent().getExtras().getInt("type")) {
					case 0: {
						((RadioButton) findViewById(R.id.directRButton)).setChecked(true);
						if (getIntent().hasExtra("address")) {
							((EditText) findViewById(R.id.addressField)).setText(getIntent().getExtras().getString("address"));
						}
						if (getIntent().hasExtra("port")) {
							((EditText) findViewById(R.id.portField)).setText(Integer.toString(getIntent().getExtras().getInt("port")));
						}
						break;
					}

					case 1: {
						((RadioButton) findViewById(R.id.serverRButton)).setChecked(true);
						if (getIntent().hasExtra("username")) {
							((EditText) findViewById(R.id.usernameField)).setText(getIntent().getExtras().getString("username"));
						}
						if (getIntent().hasExtra("password")) {
							((EditText) findViewById(R.id.passwordField)).setText(getIntent().getExtras().getString("password"));
						}
						if (getIntent().hasExtra("serial")) {
							((EditText) findViewById(R.id.serialNumberField)).setText(getIntent().getExtras().getString("serial"));
						}
						break;
					}
				}
			} else {
				// Prefill the credentials of the most recently added server bookmark
				ProxyServer lastProxy = null;
				List<ServerEntry> servers = ServerRegistry.getInstance().getServers();
				// Scans from the end, so the server entry with the highest index wins. Example:
				// [server A, direct B, server C] gives C. Only username and password are copied,
				// not the serial number.
				for (int pos = servers.size() - 1; pos >= 0; --pos) {
					if (servers.get(pos) instanceof ProxyServer) {
						lastProxy = (ProxyServer) servers.get(pos);
						break;
					}
				}
				// With no server entry the form stays as laid out, with no type checked.
				if (lastProxy == null) {
					return;
				}
				((EditText) findViewById(R.id.usernameField)).setText(lastProxy.getUsername());
				((EditText) findViewById(R.id.passwordField)).setText(lastProxy.getPassword());
			}
		} else {
			((RadioGroup) findViewById(R.id.connectTypeGroup)).setVisibility(View.GONE);
			(findViewById(R.id.clearPasswordCBox)).setVisibility(View.VISIBLE);
			// The "bookmark" extra indexes the registry list; isNameTaken and save look up the
			// same index. If the list is reordered while the screen is open, a different entry
			// gets edited.
			ServerEntry serverEntry = ServerRegistry.getInstance().getServers().get(getIntent().getExtras().getInt("bookmark"));
			((EditText) findViewById(R.id.nameField)).setText(serverEntry.getName());
			// The radio group is hidden here, but checking a button still drives field visibility
			// through onCheckedChanged and chooses the save branch.
			if (serverEntry instanceof DirectServer) {
				((RadioButton) findViewById(R.id.directRButton)).setChecked(true);
				((EditText) findViewById(R.id.addressField)).setText(((DirectServer) serverEntry).getAddress());
				((EditText) findViewById(R.id.portField)).setText(Integer.toString(((DirectServer) serverEntry).getPort()));
			} else if (serverEntry instanceof ProxyServer) {
				((RadioButton) findViewById(R.id.serverRButton)).setChecked(true);
				((EditText) findViewById(R.id.usernameField)).setText(((ProxyServer) serverEntry).getUsername());
				((EditText) findViewById(R.id.passwordField)).setText(((ProxyServer) serverEntry).getPassword());
				((EditText) findViewById(R.id.serialNumberField)).setText(((ProxyServer) serverEntry).getSerialNumber());
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applies the saved form values after onCreate, overriding the values filled in there.
		restoreFields(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// All seven values are stored whatever their visibility, so switching the type and back
		// keeps what was typed.
		outState.putString("nameField", ((EditText) findViewById(R.id.nameField)).getText().toString());
		outState.putInt("connectTypeGroup", ((RadioGroup) findViewById(R.id.connectTypeGroup)).getCheckedRadioButtonId());
		outState.putString("addressField", ((EditText) findViewById(R.id.addressField)).getText().toString());
		outState.putString("portField", ((EditText) findViewById(R.id.portField)).getText().toString());
		outState.putString("usernameField", ((EditText) findViewById(R.id.usernameField)).getText().toString());
		outState.putString("passwordField", ((EditText) findViewById(R.id.passwordField)).getText().toString());
		outState.putString("serialNumberField", ((EditText) findViewById(R.id.serialNumberField)).getText().toString());
	}
}
