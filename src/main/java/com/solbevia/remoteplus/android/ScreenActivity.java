/*
 * Shows one remote machine's skin and screen, turns taps, keys and flings into key packets, and
 * keeps the screen image current by polling for frames. Frame packets arrive through handlePacket
 * into the shared Display, which ScreenImageView draws next to the DeviceSkinView. A single-thread
 * executor started in onResume calls run every 100 ms, and requestScreenUpdate sends the next
 * frame request once the previous frame arrived or ten seconds passed. switchDevice is the one
 * place that replaces device, screenBuffer and screenRenderer. The switchingDevice and
 * disconnected flags hold event handling and polling still during a switch, a pause or a closing
 * dialog.
 */
package com.solbevia.remoteplus.android;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import app.storage.SettingsBase;
import app.emu.Connection;
import app.emu.HexUtil;
import app.emu.LoginConnection;
import app.emu.Packet;
import app.emu.PacketListener;
import app.emu.SocketConnection;
import app.discovery.ComputerEvent;
import app.discovery.ComputerGroup;
import app.discovery.ComputerListener;
import app.discovery.DiscoveryController;
import app.skin.layout.DeviceSkinView;
import app.ui.widget.Button2;
import app.ui.widget.ButtonListener;
import app.ui.widget.Display;
import app.ui.widget.ItemInfo;
import app.ui.widget.Machine;
import app.log.Log;
import com.solbevia.remoteplus.android.laf.DialogHelper;
import com.solbevia.remoteplus.android.laf.LockableActivity;
import com.solbevia.remoteplus.android.laf.SingleChoiceAdapter;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import remoteplus.android.R;

public class ScreenActivity extends LockableActivity implements PacketListener, ButtonListener, Runnable, ComputerListener {

	/**
	 * Current machine; replaced only by switchDevice, and null only if onCreate found no machine.
	 */
	private Machine device;
	/**
	 * Frame data for the current machine, also used as the lock while a frame is loaded into it.
	 */
	private Display screenBuffer;
	private DeviceSkinView screenRenderer;
	private GestureDetector gestureDetector;
	/**
	 * Created in onResume and shut down in onPause, so a new executor exists for every resumed
	 * period.
	 */
	private ScheduledExecutorService refreshExecutor;
	/**
	 * One packet reused for every frame request; data[1] carries the full or partial flag.
	 */
	private Packet updateRequest;
	/**
	 * Makes the next frame request a full one; set on a switch, on a type 1 computer event and
	 * after a malformed frame.
	 */
	private boolean fullUpdate = true;
	/**
	 * True once the last requested frame arrived, so the next poll may ask for another at once.
	 */
	private boolean needsUpdate = true;
	/**
	 * Command used for frame requests; starts at 96 and handlePacket can change it to 92, with no
	 * way back in this class.
	 */
	private int frameCommand = 96;
	private long lastRequestTime = 0;
	/**
	 * Set on a fatal condition and never cleared here; once true, events and frame requests stop
	 * until the activity finishes.
	 */
	private boolean disconnected = false;
	private boolean switchingDevice = false;
	/**
	 * Consecutive failed reconnect attempts, compared against the connect_tries setting.
	 */
	private int reconnectTries = 0;

	@Override
	protected void setupViews() {
		setContentView(R.layout.screen);
	}

	/**
	 * Builds a new packet per key, addressed to the current machine number with command 0x5D,
	 * length 1 and a two-char payload filled by HexUtil.writeHex from the code. resetTimer follows
	 * every send.
	 */
	public void sendKey(int code) {
		Packet request = new Packet();
		request.address = device.getInfo().number;
		request.command = 0x5D;
		request.length = 1;
		request.data = new char[2];
		HexUtil.writeHex(request.data, 0, code, 2);
		device.sendPacket(request);
		device.resetTimer();
	}

	/**
	 * Reached from a skin button, either by a tap through ScreenImageView.handleTap or by a second
	 * DPAD_CENTER press; sends the key, vibrates for the configured duration and highlights the
	 * button.
	 */
	@Override
	public void onPressed(Button2 button) {
		sendKey(button.getCode());
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(SettingsBase.getInt("vibrate_feedback_duration"));
		screenRenderer.setSelected(button);
	}

	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling needs more than 120 px of travel and more than 200 px/s horizontal speed.
			// Example: e1.x 400, e2.x 250, velocityX -600 gives 150 > 120 and 600 > 200, so the
			// next device is chosen.
			if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
				((Vibrator) RemotePlusApp.getAppContext().getSystemService(VIBRATOR_SERVICE)).vibrate(SettingsBase.getInt("vibrate_feedback_duration"));
				nextDevice();
				return true;
			} else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
				((Vibrator) RemotePlusApp.getAppContext().getSystemService(VIBRATOR_SERVICE)).vibrate(SettingsBase.getInt("vibrate_feedback_duration"));
				previousDevice();
				return true;
			}
			return false;
		}
	};

	/**
	 * Remembers the starting entry so the skip loop stops after one full round. If every other
	 * entry is extended, the loop comes back to the start and stays there.
	 */
	private void nextDevice() {
		String destination = device.getInfo().toString();
		connectNext();
		// without rooms, extended entries are skipped until the start is reached again
		if (!SettingsBase.getBoolean("show_rooms")) {
			while (device.getInfo().isExtended() && !device.getInfo().toString().equals(destination)) {
				connectNext();
			}
		}
	}

	private void previousDevice() {
		String destination = device.getInfo().toString();
		connectPrevious();
		if (!SettingsBase.getBoolean("show_rooms")) {
			while (device.getInfo().isExtended() && !device.getInfo().toString().equals(destination)) {
				connectPrevious();
			}
		}
	}

	/**
	 * A null machine is ignored, which onCreate relies on to detect a lookup miss.
	 */
	protected void switchDevice(Machine computer) {
		if (computer == null) {
			return;
		}
		switchingDevice = true;
		if (device != null) {
			// Machines that share one connection only stop running, so the connection stays open
			// for the new machine. Otherwise the old machine is stopped when active.
			if (device.getConnection().equals(computer.getConnection())) {
				device.removeListener(this);
				device.setRunning(false);
			} else {
				device.removeListener(this);
				if (device.isActive()) {
					device.stop(true);
				}
			}
		}
		computer.setRunning(true);
		device = computer;
		device.addListener(this);
		computer.resetTimer();
		// A new Display and skin are built for the new machine; a failing init is only printed and
		// the skin is still attached below.
		screenBuffer = new Display(computer.getInfo().computer);
		screenRenderer = new DeviceSkinView(computer.getInfo().computer, computer.getInfo().sort, computer.getInfo().mode);
		try {
			screenRenderer.init();
			screenRenderer.addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setTitle(computer.toString());
		ActionBar bar = getActionBar();
		TextView titleComp = new TextView(getApplicationContext());
		titleComp.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		titleComp.setText(computer.toString());
		titleComp.setTextColor(Color.WHITE);
		titleComp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		bar.setCustomView(titleComp);
		bar.setIcon(R.mipmap.icon);
		ScreenImageView screenView = (ScreenImageView) findViewById(R.id.screenImage);
		// setFront and setScreen hand the new objects to the view, and setScreen also makes a
		// bitmap sized for the new display.
		screenView.setFront(screenRenderer);
		screenView.setScreen(screenBuffer);
		// The first request after a switch asks for a full frame.
		fullUpdate = true;
		needsUpdate = true;
		switchingDevice = false;
	}

	@Override
	public void onComputerEvent(ComputerEvent event) {
		// Events are dropped while switching, so a machine being stopped by switchDevice does not
		// end the activity.
		if (disconnected || switchingDevice) {
			return;
		}
		switch (event.getEvent()) {
		case 2:
			// Events about some other machine halt that machine and go no further; a null machine
			// counts as the current one.
			if (!device.equals(event.getComputer()) && event.getComputer() != null) {
				try {
					event.getComputer().halt();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			disconnected = true;
			DialogHelper.showMessageWithListener(ScreenActivity.this, R.string.connection_inactive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			break;
		case 1:
			if (!device.equals(event.getComputer()) && event.getComputer() != null) {
				try {
					event.getComputer().halt();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			// Each type 1 event counts one attempt and reconnects. Example with connect_tries 3:
			// three failed connects in a row show the dialog and finish; any success resets the
			// count to zero.
			fullUpdate = true;
			reconnectTries++;
			boolean ok = device.connect();
			if (!ok && reconnectTries >= SettingsBase.getInt("connect_tries")) {
				disconnected = true;
				DialogHelper.showMessageWithListener(ScreenActivity.this, R.string.cannot_reconnect, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
			} else if (ok) {
				reconnectTries = 0;
			}
			device.resetTimer();
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Flings are checked first so a swipe never also counts as a tap.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			ScreenImageView screenView = (ScreenImageView) findViewById(R.id.screenImage);
			// Top of the content area, subtracted so tap coordinates match the view.
			int top = this.getWindow().findViewById(android.R.id.content).getTop();
			// Skin buttons react only while the machine is active.
			if (device.isActive()) {
				if (screenView.handleTap(event.getX(), event.getY() - top)) {
					device.resetTimer();
					return true;
				}
			}
			// a tap in the title area opens the device list
			if (event.getY() <= 2 * top) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(SettingsBase.getInt("vibrate_feedback_duration"));
				showDeviceList();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key resets the machine timer, including keys passed on to the superclass.
		device.resetTimer();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// Arguments 1 to 4 pass up, down, left and right to the skin's selection.
			screenRenderer.selectNext(1);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			screenRenderer.selectNext(2);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			screenRenderer.selectNext(3);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			screenRenderer.selectNext(4);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// The first centre press only shows the selection; a later press fires the selected
			// button, which leads to onPressed and sendKey.
			if (!screenRenderer.isSelectionActive()) {
				screenRenderer.setSelectionActive(true);
				findViewById(R.id.screenImage).postInvalidate();
			} else {
				screenRenderer.getSelected().notifyListeners();
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
		findViewById(R.id.screenImage).postInvalidate();
		return true;
	}

	/**
	 * Returns true for commands it consumes and false for unknown commands.
	 */
	@Override
	public boolean handlePacket(Connection origin, Packet packet) {
		switch (packet.command) {
		case 0:
			if (packet.length > 0) {
				int code = HexUtil.parseHexShort(packet.data, 0, 2);
				// Reply code 0x84 within 250 ms of the last frame request switches later requests
				// from command 96 to 92.
				if (code == 0x84 && System.currentTimeMillis() - lastRequestTime < 250) {
					frameCommand = 92;

				} else if (code == 0x8C && !disconnected) {
					disconnected = true;
					try {
						device.halt();
					} catch (Exception e) {
						e.printStackTrace();
					}
					DialogHelper.showTextMessageWithListener(ScreenActivity.this, getResources().getString(R.string.max_connections).replace("#1#", origin.toString()), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
				}
			}
			break;
		case 0x5D:
			break;
		// Frame packets hide the loading image and allow a new request. Only frames whose source
		// matches the current machine number are loaded, under the screenBuffer lock, then the
		// view is redrawn and the next frame requested at once instead of at the next 100 ms tick.
		case 0x5C:
		case 0x60:
			try {
				ScreenImageView screenView = (ScreenImageView) findViewById(R.id.screenImage);
				screenView.setLoading(false);
				needsUpdate = true;
				synchronized (screenBuffer) {
					if (packet.source == device.getInfo().number) {
						screenBuffer.loadScreen(packet.data, packet.command);
						findViewById(R.id.screenImage).postInvalidate();
						requestScreenUpdate();
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				fullUpdate = true;
			}
			// Wakes any thread waiting on this activity's monitor after each frame packet.
			synchronized (this) {
				notifyAll();
			}
			return true;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Called by run every 100 ms and directly after each frame, so it must tolerate being called
	 * while a request is already pending.
	 */
	private void requestScreenUpdate() {
		// With no active machine the loading image is shown instead of a stale frame.
		if (switchingDevice || device == null || !device.isActive()) {
			ScreenImageView screenView = (ScreenImageView) findViewById(R.id.screenImage);
			screenView.setLoading(true);
		}
		// request a new frame when the last one arrived or after ten seconds without an answer
		if (!disconnected && !switchingDevice && (System.currentTimeMillis() - lastRequestTime > 10000 || needsUpdate) && device.isActive()) {
			// Example: a request at t=0 that gets no frame leaves needsUpdate false, so the polls
			// at 100, 200 ms and so on send nothing until more than 10000 ms have passed.
			lastRequestTime = System.currentTimeMillis();
			updateRequest.address = device.getInfo().number;
			updateRequest.command = frameCommand;
			// The flag is taken once: the request after a switch or error is full ('1'), later
			// ones are partial ('0').
			if (fullUpdate) {
				updateRequest.data[1] = '1';
				fullUpdate = false;
			} else {
				updateRequest.data[1] = '0';
			}
			device.sendPacket(updateRequest);
			needsUpdate = false;
		}
	}

	@Override
	protected void refreshContent() {
	}

	/**
	 * Finds the current machine across the discovery groups and switches to the one after it. Past
	 * the end of a group it takes the first machine of the next group, and past the last group the
	 * first machine of group 0. Example with groups [A,B] and [C]: A goes to B, B to C, C to A.
	 */
	protected void connectNext() {
		Vector<ComputerGroup> groups = DiscoveryController.getInstance().getGroups();
		for (int groupX = 0; groupX < groups.size(); groupX++) {
			Vector<Machine> list = groups.elementAt(groupX).getComputers();
			for (int listX = 0; listX < list.size(); listX++) {
				if (list.elementAt(listX).equals(device)) {
					Machine next = null;
					if (listX >= list.size() - 1) {
						if (groupX >= groups.size() - 1) {
							next = groups.elementAt(0).getComputers().elementAt(0);
						} else {
							next = groups.elementAt(groupX + 1).getComputers().elementAt(0);
						}
					} else {
						next = groups.elementAt(groupX).getComputers().elementAt(listX + 1);
					}
					if (next != null) {
						try {
							switchDevice(next);
							ScreenImageView screenView = (ScreenImageView) findViewById(R.id.screenImage);
							screenView.updateLayout();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
				}
			}
		}
	}

	@Override
	public void onChanged() {
	}

	/**
	 * Mirror of connectNext. At the start of a group it takes the last machine of the group
	 * before; at the start of group 0 it takes the last machine of group 0 itself. Example with
	 * [A,B] and [C]: C goes to B, B to A, A to B.
	 */
	protected void connectPrevious() {
		Vector<ComputerGroup> groups = DiscoveryController.getInstance().getGroups();
		for (int groupX = 0; groupX < groups.size(); groupX++) {
			Vector<Machine> list = groups.elementAt(groupX).getComputers();
			for (int listX = 0; listX < list.size(); listX++) {
				if (list.elementAt(listX).equals(device)) {
					Machine previous = null;
					if (listX <= 0) {
						ComputerGroup group;
						if (groupX <= 0) {
							group = groups.elementAt(0);
						} else {
							group = groups.elementAt(groupX - 1);
						}
						previous = group.getComputers().elementAt(group.getComputers().size() - 1);
					} else {
						previous = groups.elementAt(groupX).getComputers().elementAt(listX - 1);
					}
					if (previous != null) {
						try {
							switchDevice(previous);
							ScreenImageView screenView = (ScreenImageView) findViewById(R.id.screenImage);
							screenView.updateLayout();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Opens a single-choice dialog over the adapter's machines with the current one checked;
	 * Connect switches to the checked machine and Cancel only closes.
	 */
	protected void showDeviceList() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.devicelist_dialog);
		ListView deviceList = (ListView) dialog.findViewById(R.id.deviceList);
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, android.R.layout.simple_list_item_single_choice);
		deviceList.setAdapter(adapter);
		deviceList.setItemChecked(adapter.getPosition(device), true);
		((Button) dialog.findViewById(R.id.connectButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(SettingsBase.getInt("vibrate_feedback_duration"));
				ListView deviceList = (ListView) dialog.findViewById(R.id.deviceList);
				// With nothing checked the position is -1, for which getItemAtPosition returns
				// null, so the dialog just closes.
				Object oItem = deviceList.getItemAtPosition(deviceList.getCheckedItemPosition());
				if (oItem instanceof Machine) {
					switchingDevice = true;
					try {
						switchDevice((Machine) oItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ScreenImageView screenView = (ScreenImageView) findViewById(R.id.screenImage);
					screenView.updateLayout();
				}
				// Cleared after the switch and also when no machine was picked, so frame requests
				// resume.
				switchingDevice = false;
				dialog.dismiss();
			}
		});
		((Button) dialog.findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(SettingsBase.getInt("vibrate_feedback_duration"));
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The skin is initialised again for the new configuration and the listener added again, then
	 * the layout is rebuilt.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			screenRenderer.init();
			screenRenderer.addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ScreenImageView screenView = (ScreenImageView) findViewById(R.id.screenImage);
		screenView.updateLayout();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity needs an ItemInfo under the "config" extra to know which machine to show.
		if (!getIntent().hasExtra("config")) {
			Log.log("Config extra not set while launching ScreenActivity", Log.LEVEL_ERROR);
			finish();
			return;
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		gestureDetector = new GestureDetector(gestureListener);
		// data[0] stays '0'; requestScreenUpdate writes only data[1].
		updateRequest = new Packet();
		updateRequest.length = 1;
		updateRequest.data = new char[] { '0', '0' };
		ItemInfo info = (ItemInfo) getIntent().getExtras().getSerializable("config");
		try {
			// A lookup error finishes the activity, yet execution continues to the null check
			// below.
			switchDevice(DiscoveryController.getInstance().findComputer(info));
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		// switchDevice ignores a machine that was not found, so there is no device to show.
		if (device == null) {
			finish();
			return;
		}
		ScreenImageView screenView = (ScreenImageView) findViewById(R.id.screenImage);
		if (screenView != null) {
			screenView.invalidate();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ui = super.onCreateOptionsMenu(menu);
		MenuItem item;
		// Item ids Menu.FIRST+1 to +5 select the cases in onOptionsItemSelected.
		item = menu.add(Menu.NONE, Menu.FIRST + 1, 1, R.string.previous);
		item.setIcon(R.mipmap.prev);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		item = menu.add(Menu.NONE, Menu.FIRST + 3, 1, R.string.choose);
		item.setIcon(R.mipmap.list);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item = menu.add(Menu.NONE, Menu.FIRST + 2, 1, R.string.next);
		item.setIcon(R.mipmap.next);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The bookmark item appears only when the callingClass extra is ConnectFragment.
		if (getIntent().hasExtra("callingClass") && getIntent().getExtras().get("callingClass").equals(ConnectFragment.class)) {
			item = menu.add(Menu.NONE, Menu.FIRST + 4, 1, R.string.add_as_bookmark);
			item.setIcon(R.mipmap.add);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
		}
		item = menu.add(Menu.NONE, Menu.FIRST + 5, 1, R.string.response_speed_short);
		item.setIcon(R.mipmap.info);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
		return ui;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(SettingsBase.getInt("vibrate_feedback_duration"));
		switch (item.getItemId()) {
		case Menu.FIRST + 1:
			previousDevice();
			break;
		case Menu.FIRST + 3:
			showDeviceList();
			break;
		case Menu.FIRST + 2:
			nextDevice();
			break;
		case Menu.FIRST + 4:
			// The bookmark editor gets type 0 with host and port for a SocketConnection, type 1
			// with username, password and serial for a LoginConnection, and only callingClass for
			// any other connection.
			Connection conn = device.getConnection();
			Intent intent = new Intent(this, BookmarkEditActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.putExtra("callingClass", ScreenActivity.class);
			if (conn instanceof SocketConnection) {
				intent.putExtra("type", 0);
				SocketConnection sConn = (SocketConnection) conn;
				intent.putExtra("address", sConn.getHost());
				intent.putExtra("port", sConn.getPort());
			} else if (conn instanceof LoginConnection) {
				intent.putExtra("type", 1);
				LoginConnection lConn = (LoginConnection) conn;
				intent.putExtra("username", lConn.getUsername());
				intent.putExtra("password", lConn.getPassword());
				intent.putExtra("serial", lConn.getSerialNumber());
			}
			startActivity(intent);
			break;
		case Menu.FIRST + 5:
			// The speed text replaces #1# with the display's average frame count.
			String status = getResources().getString(R.string.response_speed).replace("#1#", Integer.toString(screenBuffer.getFrameCounter().average()));
			DialogHelper.showTextMessage(this, status);
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set first so events and frame polls do nothing while the machine is halted and detached.
		switchingDevice = true;
		if (device != null) {
			try {
				device.halt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			device.removeListener(this);
		}
		DiscoveryController.getInstance().removeListener(this);
		refreshExecutor.shutdown();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (device != null) {
			device.setRunning(true);
			device.resetTimer();
			device.addListener(this);
		}
		switchingDevice = false;
		DiscoveryController.getInstance().addListener(this);
		// A fresh executor each time, since the previous one was shut down; first run after 100
		// ms, then 100 ms after each run ends.
		refreshExecutor = Executors.newScheduledThreadPool(1);
		refreshExecutor.scheduleWithFixedDelay(this, 100, 100, TimeUnit.MILLISECONDS);
	}

	@Override
	public void run() {
		requestScreenUpdate();
	}
}
