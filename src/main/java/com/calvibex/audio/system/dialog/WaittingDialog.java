/*
 * Shows the waittin_dialog layout as a plain dialog with no logic of its own; each constructor
 * passes its arguments straight to Dialog.
 */
package com.calvibex.audio.system.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calvibex.audio.system.R;

public class WaittingDialog extends Dialog {

    public WaittingDialog(Context context) {
        super(context);
    }

    public WaittingDialog(Context context, int theme) {
        super(context, theme);
    }

    public WaittingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waittin_dialog);
    }
}
