/*
 * Builds a horizontal ProgressDialog that runs from 0 to 100 and takes its title from the
 * arguments set by newInstance. The caller pushes the current percentage into it.
 */
package io.garravio.bitradio;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog with a title that shows how many percent of a download are done.
 */
public class LoadingDialogFragment extends DialogFragment {

    public static LoadingDialogFragment newInstance(String title) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        // The title is kept in the arguments, so it is there again when the system recreates the
        // fragment.
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString("title"));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        return dialog;
    }

    public void setPercentageDone(int percentage) {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        // getDialog is null before onCreateDialog has run and after the dialog is gone; a progress
        // update then does nothing.
        if (dialog != null) {
            dialog.setProgress(percentage);
        }
    }
}
