/*
 * Holds an AlertDialog together with a callback string, both set once in the constructor and only
 * read back through getters.
 */
package com.renratia.events;

import androidx.appcompat.app.AlertDialog;

public class PausableDialog {
	private static final String TAG = "PausableDialog";
	
	private String callback;
	private AlertDialog dialog;
	
	public PausableDialog(AlertDialog dialog, String callback) {
		this.callback = callback;
		this.dialog = dialog;
	}
	
	public String getCallback() {
		return callback;
	}
	
	public AlertDialog getDialog() {
		return dialog;
	}	
}
