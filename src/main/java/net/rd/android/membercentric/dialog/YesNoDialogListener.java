package net.rd.android.membercentric.dialog;

/**
 * Receives the button chosen in a YesNoDialog.
 */
public interface YesNoDialogListener {
    void onPositiveActionSelected();

    void onNegativeActionSelected();
}
