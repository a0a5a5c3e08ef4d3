/*
 * Array adapter for share targets. Each row is the text1 TextView of the given row layout, showing
 * the provider's label with its icon, if any, scaled to a square at the start.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Rows of the share chooser: the app's icon and name.
 */
public class ChooserArrayAdapter extends ArrayAdapter<ShareDialog.ShareProvider> {

  private final int iconSize;

  public ChooserArrayAdapter(Context context, int resource, List<ShareDialog.ShareProvider> providers) {
    super(context, resource, android.R.id.text1, providers);
    // This is 32dp in pixels, rounded. For example, density 2.0 gives 64 px.
    iconSize = Math.round(32 * context.getResources().getDisplayMetrics().density);
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    final TextView view = (TextView) super.getView(position, convertView, parent);
    final ShareDialog.ShareProvider provider = getItem(position);
    view.setText(provider.label);
    // Bounds must be set before setCompoundDrawablesRelative, which draws the drawable at its own
    // bounds; without them the icon would not get the 32dp size.
    if (provider.icon != null) {
      provider.icon.setBounds(0, 0, iconSize, iconSize);
    }
    view.setCompoundDrawablesRelative(provider.icon, null, null, null);
    return view;
  }
}
