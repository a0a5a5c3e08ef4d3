/*
 * Holds the views of a web card: it finds the card in the item view, then its progress bar and
 * WebView inside it, once per holder.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;

import com.velrotor.reader.R;

public class WebCardViewHolder extends ViewHolder {
    public final CardView webCard;
    public final ProgressBar progressBar;
    public final WebView webView;

    public WebCardViewHolder(View itemView) {
        super(itemView);
        webCard = this.itemView.findViewById(R.id.card_web);
        // Both lookups search only the card's subtree, not the whole item view.
        progressBar = webCard.findViewById(R.id.card_webview_progress);
        webView = webCard.findViewById(R.id.card_webview);
    }

}
