/*
 * Holds the single button of a list row, looked up once by id so adapters can set its label and
 * click handler.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.Button;

import com.velrotor.reader.R;

public class ListButtonViewHolder extends ViewHolder {

    final Button button;

    public ListButtonViewHolder(View itemView) {
        super(itemView);
        button = (Button) itemView.findViewById(R.id.button);
    }
}
