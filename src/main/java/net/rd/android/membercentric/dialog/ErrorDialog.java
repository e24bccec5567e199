/*
 * Builds a one-button alert whose message is stored in the fragment arguments, so the text
 * survives when the system recreates the dialog. Create it only through newInstance, because
 * onCreateDialog reads the arguments with requireArguments.
 */
package net.rd.android.membercentric.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows an error message with an OK button that closes it.
 */
public class ErrorDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "Message";

    public static ErrorDialog newInstance(String message) {
        ErrorDialog dialog = new ErrorDialog();

        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener; the alert closes itself when it is tapped.
        return new AlertDialog.Builder(requireActivity())
                .setMessage(requireArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
