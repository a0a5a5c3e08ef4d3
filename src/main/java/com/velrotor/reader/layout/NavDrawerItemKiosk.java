/*
 * A drawer item that opens the kiosk activity named in the layout as the root of a new, cleared
 * task, without animation, and that is constructed as not available offline. getKioskIntent builds
 * the intent on its own, so it can also be used outside launch.
 */
package com.velrotor.reader.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;

import com.velrotor.reader.R;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.ActivityUtility;

public class NavDrawerItemKiosk extends NavDrawerItemLayout {

	public NavDrawerItemKiosk(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This overrides the layout attribute, which would otherwise default to true unless
		// validation is on.
		availableOffline = false;
	}

    @Override
    protected void showLoginDialog() {
        // Same login prompt as the base class; it cannot be cancelled, so the user must press OK,
        // which opens LoginBuyActivity.
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_error_24dp)
                .setTitle(R.string.login_message_title)
                .setMessage(R.string.you_are_not_logged_in)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(activity, LoginBuyActivity.class);
                        activity.startActivity(intent);
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
	public void launch() {
        Intent intent = getKioskIntent();
        activity.startActivity(intent);
        // Do not animate
        activity.overridePendingTransition(0, 0);
	}

    public Intent getKioskIntent() {
        Intent intent = ActivityUtility.createIntent(activityClassName);
        // Flags are added unconditionally, whatever the rootActivity attribute says.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        if (getItemId() != null) {
            intent.putExtra("extra_nav_drawer_item_id", getItemId());
        }
        return intent;
    }
}
