package net.rd.android.membercentric.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.rd.android.membercentric.R;

/**
 * Modal progress indicator with a message, shown while a background task runs. The task that
 * shows it removes it when done; the user cannot cancel it.
 */
public class LoadingDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "Message";

    public static LoadingDialog newInstance(String message) {
        LoadingDialog dialog = new LoadingDialog();

        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.loading_dialog, null);
        ((TextView) view.findViewById(R.id.loadingDialogMessage)).setText(requireArguments().getString(ARG_MESSAGE));

        return new AlertDialog.Builder(requireActivity())
                .setView(view)
                .create();
    }

}
