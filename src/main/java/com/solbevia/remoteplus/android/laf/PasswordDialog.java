package com.solbevia.remoteplus.android.laf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.emu.Connection;

import com.solbevia.remoteplus.android.server.ServerEntry;

import remoteplus.android.R;

/**
 * Dialog that asks for a password, on a given target.
 */
public class PasswordDialog implements Runnable {
    /**
     * Set to true when shown and cleared only by OK. Cancel therefore makes getPassword() return
     * null.
     */
    private boolean cancelled;
    
    private final Context context;
    private final int tries;
    private final Connection target;
    private final ServerEntry entry;
    private final DialogInterface.OnClickListener buttonListener;
    
    /**
     * These views are static and shared by every instance, so initViews() must run before any
     * run(). A view can have only one parent, so reset() must detach them before the next
     * run() adds them again.
     */
    private static EditText passwordField;
    private static CheckBox saveCheckBox;
    
    /** Remember alert dialog to be able to reset it. */
    private AlertDialog dialog;
    private LinearLayout layout;
    
    
    public PasswordDialog(Context context, int tries, Connection target) {
        this(context, tries, target, null);
    }
    
    
    /**
     * entry may be null, and then run() hides the save box. The shared checkbox is only touched in
     * run(), on the main handler's thread, since a state change of a view may start animators.
     */
    public PasswordDialog(Context context, int tries, Connection target,
            ServerEntry entry) {
        this.context = context;
        this.tries = tries;
        this.target = target;
        this.entry = entry;
        this.buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // !!Intended to fall through!!
                        cancelled = false;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        // Locks the outer instance, the object the caller waits on. notifyAll
                        // needs its monitor held.
                        synchronized (PasswordDialog.this) {
                            PasswordDialog.this.notifyAll();
                        }

                        break;
                }
            }
        };
    }
    
    
    /**
     * Initialises the password and save fields, which are shared by all
     * PasswordDialog instances.
     * 
     * @param context The context for this activity
     */
    public static void initViews(Context context) {
        passwordField = new EditText(context);
        // Digits only, shown masked.
        passwordField.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        passwordField.setTextColor(Color.parseColor("#ffffff"));
        
        saveCheckBox = new CheckBox(context);
        saveCheckBox.setTextColor(Color.parseColor("#ffffff"));
        
        ColorStateList colorState = new ColorStateList(
                new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked}
                },
                new int[] {
                        Color.parseColor("#cccccc"),
                        Color.parseColor("#cccccc")
                }
        );
        // setButtonTintList exists from API 21. Older versions keep the default tint.
        if(android.os.Build.VERSION.SDK_INT >= 21) {
            saveCheckBox.setButtonTintList(colorState);
        }
        
        saveCheckBox.setText(R.string.save_password);
    }
    
    public void reset() {
        // De-attach the password field from the layout object
        if (layout != null) {
            // Detaches the shared field and checkbox so a later dialog can add them to its own
            // layout.
            layout.removeAllViews();
        }
        
        layout = null;
        dialog = null;
        
        // The next dialog starts empty, which is why callers read the password before calling
        // this.
        passwordField.setText("");
    }
    
    
    public String getPassword() {
        if (cancelled) {
            return null;
        }
        
        return passwordField.getText().toString();
    }
    
    
    public boolean isSaveChecked() {
        return saveCheckBox.isChecked();
    }

    
    @Override
    public void run() {
        // Defines dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.ok, buttonListener);
        builder.setNegativeButton(R.string.cancel, buttonListener);
        // Back and outside touches can't close it, so the waiting caller is always woken through a
        // button.
        builder.setCancelable(false);

        layout = new LinearLayout(context);
        layout.setPadding(10, 5, 10, 5);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        // Add message to inform the user
        TextView message = new TextView(context);
        // tries < 0 shows no count. 1 uses the singular text. Anything else, including 0, uses the
        // plural text, e.g. tries 3 puts "3" for "#2#". Both counted branches call
        // target.toString(), so target must be non-null there.
        if (tries < 0) {
            if (target == null) {
                message.setText(R.string.ask_password);
            } else {
                message.setText(context.getResources().getString(
                        R.string.ask_password_for).replace("#1#",
                        target.toString()));
            }
        } else if (tries == 1) {
            message.setText(context.getResources().getString(
                    R.string.ask_password_try).replace("#1#",
                    target.toString()));
        } else {
            message.setText(context.getResources().getString(
                    R.string.ask_password_tries).replace("#1#",
                    target.toString()).replace("#2#", Integer.toString(tries)));
        }

        layout.addView(message);
        layout.addView(passwordField);
        
        saveCheckBox.setText(R.string.save_password);
        saveCheckBox.setTextColor(Color.parseColor("#ffffff"));
        ColorStateList colorState = new ColorStateList(
                new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked}
                },
                new int[] {
                        Color.parseColor("#cccccc"),
                        Color.parseColor("#cccccc")
                }
        );
        if(android.os.Build.VERSION.SDK_INT >= 21) {
            saveCheckBox.setButtonTintList(colorState);
        }
        if (entry != null) {
            // Pre-ticked when the entry already holds a value.
            saveCheckBox.setChecked(entry.hasSavedPassword());
            saveCheckBox.setVisibility(View.VISIBLE);
        } else {
            saveCheckBox.setVisibility(View.GONE);
        }
        layout.addView(saveCheckBox);
        builder.setView(layout);
        
        // Display dialog
        dialog = builder.create();
        // Set before show, so any close other than OK reads as cancelled.
        cancelled = true;
        dialog.show();
    }
}
