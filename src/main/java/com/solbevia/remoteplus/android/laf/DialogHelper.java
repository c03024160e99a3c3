/*
 * Shows alert and password dialogs from any thread by posting their construction to the main
 * handler. The two password methods post a PasswordDialog, then block the calling thread on that
 * dialog's monitor until its OK or Cancel listener notifies. They then read the result and call
 * reset() to detach the shared views. Message dialogs return at once, and showConfirmDialog alone
 * builds its dialog on the calling thread.
 */
package com.solbevia.remoteplus.android.laf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.storage.SettingsBase;
import app.emu.Connection;

import com.solbevia.remoteplus.android.RemotePlusApp;
import com.solbevia.remoteplus.android.server.ServerEntry;
import com.solbevia.remoteplus.android.server.ServerRegistry;

/**
 * Provides functions to support dialogs that ask for
 * passwords and so on.
 */
public class DialogHelper {
        
    /* Listener that dismisses the dialog and gives vibrate feedback. */
    private static final DialogInterface.OnClickListener dismissListener =
        new DialogInterface.OnClickListener() {
        // The vibration length comes from the vibrate_feedback_duration setting, read on each
        // click, so a changed setting applies to the next press.
        public void onClick(DialogInterface dialog, int w) {
            Vibrator vibrator = (Vibrator)
                    RemotePlusApp.getAppContext().getSystemService(
                        Context.VIBRATOR_SERVICE);
            vibrator.vibrate(SettingsBase.getInt(
                    "vibrate_feedback_duration"));
            dialog.dismiss();
        }
    };
    
    
    /**
     * Blocks until the user answers, so it must not run on the main handler's thread, which has to
     * run the posted dialog. Waiting there would never end. Returns the typed text, or null after
     * Cancel, because run() marks the dialog cancelled and only OK clears that.
     */
    public static String requestPassword(Context context, int tries,
            Connection target) {
        PasswordDialog dialog = new PasswordDialog(context, tries, target);
        RemotePlusApp.getMainHandler().post(dialog);
        
        // Wait until the dialog has been closed.
        synchronized (dialog) {
            try {
                // Woken by notifyAll from the OK or Cancel listener. An interrupt also ends the
                // wait, and the result is then read as it stands; the interrupt is kept for the caller.
                dialog.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        // The result must be read before reset(), which empties the shared password field; in the
        // other order the result would always be empty.
        String result = dialog.getPassword();
        dialog.reset();
        
        return result;
    }
    
    
    /**
     * The same blocking rule as requestPassword applies. The entry also makes the save box visible
     * and sets its initial tick from whether a password is already saved.
     */
    public static String requestPasswordAndSave(Context context, int tries,
            Connection target, ServerEntry entry) {
        PasswordDialog dialog = new PasswordDialog(context, tries, target,
                entry);
        RemotePlusApp.getMainHandler().post(dialog);
        
        // Wait until the dialog has been closed.
        synchronized (dialog) {
            try {
                dialog.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        // The box is a shared view, so its state has to be read here, before reset() lets the next
        // dialog reuse it.
        if (dialog.isSaveChecked()) {
            // User decided to save password, so update it in server registry.
            entry.setSavedPassword(dialog.getPassword());
            ServerRegistry.getInstance().update(entry);
        }
        
        String result = dialog.getPassword();
        dialog.reset();
        
        return result;
    }
    
    
    public static void showMessage(final Context context, final int messageId) {
        showMessageWithListener(context, messageId, dismissListener);
    }
    
    
    public static void showMessageWithListener(final Context context,
            final int messageId, final DialogInterface.OnClickListener listener)
    {
        // The dialog is posted, so callers on any thread can show a message; the method returns
        // before the dialog appears.
        RemotePlusApp.getMainHandler().post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(messageId);
                builder.setNeutralButton("Ok", listener);
                builder.create().show();
            }
        });
    }
    
    
    public static void showTextMessage(Context context, String message) {
        showTextMessageWithListener(context, message, dismissListener);
    }
    
    
    public static void showTextMessageWithListener(final Context context,
            final String message, final DialogInterface.OnClickListener listener) {
        RemotePlusApp.getMainHandler().post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // A custom view is used instead of setMessage so the text wraps over several
                // lines, with 10 px side and 5 px top and bottom padding.
                LinearLayout layout = new LinearLayout(context);
                layout.setPadding(10, 5, 10, 5);
                TextView tv = new TextView(context);
                tv.setText(message);
                tv.setSingleLine(false);
                layout.addView(tv);
                builder.setView(layout);
                builder.setNeutralButton("Ok", listener);
                builder.create().show();
            }
        });
    }
    
    
    public static void showConfirmDialog(Context context, String message,
            final Runnable onConfirm) {
        // Unlike the other methods, this one builds and shows the dialog on the calling thread
        // with no post, so the caller must already be on a thread that can show dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int w) {
                Vibrator vibrator = (Vibrator)
                        RemotePlusApp.getAppContext().getSystemService(
                            Context.VIBRATOR_SERVICE);
                vibrator.vibrate(SettingsBase.getInt(
                        "vibrate_feedback_duration"));
                
                // The dialog is dismissed first and the callback run second, so onConfirm runs
                // after the dialog closes. The No button only vibrates and dismisses through the
                // shared listener.
                dialog.dismiss();
                onConfirm.run();
            }
        });
        builder.setNegativeButton(android.R.string.no,
                dismissListener);
        builder.setMessage(message);
        builder.create().show();
    }
}
