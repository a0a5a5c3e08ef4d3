/*
 * Copies the text of a share intent to the clipboard, labelled with the intent's subject, confirms
 * with a toast and closes at once, so the activity never stays on screen.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.velrotor.reader.R;

/**
 * The "copy to clipboard" choice of the share dialog: copies the shared text and closes.
 */
public class ShareToClipboardActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
    // Without text nothing is copied and no toast shows, but the activity still finishes below.
    if (text != null) {
      final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setPrimaryClip(ClipData.newPlainText(getIntent().getStringExtra(Intent.EXTRA_SUBJECT), text));
      Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }
    finish();
  }
}
