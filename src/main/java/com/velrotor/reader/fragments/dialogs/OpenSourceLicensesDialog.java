/*
 * Shows a dialog with the open source license text from string resources and one OK button whose
 * null listener just dismisses it; the activity supplies the builder's context.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.velrotor.reader.R;

/**
 * The licenses of the open source software the app uses (settings).
 */
public class OpenSourceLicensesDialog extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.open_source_licenses_title)
        .setMessage(R.string.open_source_licenses_text)
        .setPositiveButton(R.string.ok, null)
        .create();
  }
}
