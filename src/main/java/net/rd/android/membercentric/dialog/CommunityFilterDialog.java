package net.rd.android.membercentric.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Constants;

/**
 * Lets the user choose which communities the drawer lists: their own, the ones they can join, or
 * all. Choosing one closes the dialog and reports it to the listener.
 */
public class CommunityFilterDialog extends DialogFragment {
    /**
     * The choices, in the order they are listed.
     */
    private static final Constants.CommunityFilter[] FILTERS = {
            Constants.CommunityFilter.MINE,
            Constants.CommunityFilter.CAN_JOIN,
            Constants.CommunityFilter.ALL
    };

    private CommunityFilterDialogListener listener;

    /**
     * @param context the calling screen (not kept)
     */
    public static CommunityFilterDialog newInstance(Context context) {
        return new CommunityFilterDialog();
    }

    public void setCommunityFilterDialogListener(CommunityFilterDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = {
                getString(R.string.CommunityFilterDialogMine),
                getString(R.string.CommunityFilterDialogCanJoin),
                getString(R.string.CommunityFilterDialogAll)
        };

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.CommunityFilterDialogTitle)
                .setItems(labels, (dialog, which) -> {
                    if (listener != null) listener.onCommunityFilterSelected(FILTERS[which]);
                })
                .create();
    }
}
