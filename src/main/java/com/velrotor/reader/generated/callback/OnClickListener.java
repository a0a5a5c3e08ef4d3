/*
 * Adapts Android's View.OnClickListener to a shared Listener callback: each instance keeps the
 * view id it was created with and passes every click, along with that id, to onClick2.
 */
package com.velrotor.reader.generated.callback;

public final class OnClickListener implements android.view.View.OnClickListener {
    final Listener listener;
    final int viewId;

    public OnClickListener(Listener listener, int viewId) {
        this.listener = listener;
        this.viewId = viewId;
    }

    @Override
    public void onClick(android.view.View view) {
        listener.onClick2(viewId, view);
    }

    public interface Listener {
        void onClick2(int viewId, android.view.View view);
    }
}
