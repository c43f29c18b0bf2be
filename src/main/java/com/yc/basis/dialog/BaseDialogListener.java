package com.yc.basis.dialog;

/**
 * Called when the user confirms a dialog.
 */
public interface BaseDialogListener {
    void ok(Object object);
}
