package net.rd.android.membercentric.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Two-button confirmation. Each button closes the dialog and calls the matching method of the
 * listener. The listener is not kept when the dialog is recreated; the buttons then only close
 * it.
 */
public class YesNoDialog extends DialogFragment {
    private static final String ARG_TITLE = "Title";
    private static final String ARG_MESSAGE = "Message";
    private static final String ARG_POSITIVE = "PositiveLabel";
    private static final String ARG_NEGATIVE = "NegativeLabel";

    private YesNoDialogListener listener;

    /**
     * @param context       the calling screen (not kept)
     * @param icon          not shown; callers pass 0
     * @param title         the title
     * @param message       the question
     * @param positiveLabel text of the positive button
     * @param negativeLabel text of the negative button
     */
    public static YesNoDialog newInstance(Context context, int icon, String title, String message, String positiveLabel, String negativeLabel) {
        YesNoDialog dialog = new YesNoDialog();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveLabel);
        args.putString(ARG_NEGATIVE, negativeLabel);
        dialog.setArguments(args);

        return dialog;
    }

    public void setYesNoDialogListener(YesNoDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_POSITIVE), (dialog, which) -> {
                    if (listener != null) listener.onPositiveActionSelected();
                })
                .setNegativeButton(args.getString(ARG_NEGATIVE), (dialog, which) -> {
                    if (listener != null) listener.onNegativeActionSelected();
                });

        return builder.create();
    }

}
