package com.yyxx.crglib.core;

import android.app.Dialog;
import android.content.Context;

/** The ad layer's alert dialog. */
public class ComAlertDialog extends Dialog {
    public ComAlertDialog(Context context) {
        super(context);
    }
}
