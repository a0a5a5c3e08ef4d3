/*
 * Base drawer item view: it inflates the navdrawer_item layout into itself, reads its target
 * activity, icon, title, request code and flags from NavDrawerArguments XML attributes, and takes
 * its item id from the view's resource entry name. open stores the calling activity, then either
 * launches directly or, when validation is required, checks the network, shows progress and
 * validates the stored user credentials on a thread pool. onValidated then launches, shows the
 * login dialog or toasts the error message, and hides progress. Subclasses override launch to
 * start their own screens and depend on open having set activity first.
 */
package com.velrotor.reader.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.ActivityUtility;

public class NavDrawerItemLayout extends LinearLayout {
	protected BaseActivity activity;
	/**
	 * itemId is sent to started activities as extra_nav_drawer_item_id; it stays null when no
	 * entry name is found.
	 */
	protected String activityClassName, itemId, title;
	/**
	 * -1 is the value when the attribute is absent.
	 */
	protected int requestCode = -1;
	protected boolean availableOffline, rootActivity, validate;

	public NavDrawerItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		setFocusable(true);
		LayoutInflater.from(context).inflate(R.layout.navdrawer_item, this, true);

		// If the lookup throws NotFoundException, as for a view without an id, itemId stays null.
		try {
			itemId = Application.getVolatileResources().getResourceEntryName(getId());
		} catch (Resources.NotFoundException e) {
			// No id
		}
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NavDrawerArguments, 0, 0);
		activityClassName = typedArray.getString(R.styleable.NavDrawerArguments_nav_drawer_item_class);
		rootActivity = typedArray.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_root_activity, true);
		requestCode = typedArray.getInt(R.styleable.NavDrawerArguments_nav_drawer_item_request_code, -1);
		validate = typedArray.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_validate, false);
		// Defaults to the opposite of validate, so items that need a validated user count as
		// online-only unless the layout says otherwise.
		availableOffline = typedArray.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_available_offline, !validate);
		int resId = typedArray.getResourceId(R.styleable.NavDrawerArguments_nav_drawer_item_icon, 0);
		title = (String) typedArray.getText(R.styleable.NavDrawerArguments_nav_drawer_item_title);
		// An icon id of 0, which is what an absent attribute gives, hides the icon view.
		setIcon(resId);
		setTitle(title);
		// This must follow all attribute reads, because the TypedArray cannot be used once it is
		// recycled.
		typedArray.recycle();
	}

    public void open(final BaseActivity activity) {
        this.activity = activity;
        if (validate) {
            // Without a network the item only shows a toast; validation is never attempted
            // offline.
            if (NetworksUtility.isNetworkAvailable()) {
                activity.setProgressVisible(true);
                validateUser();
            } else {
                Toast.makeText(this.activity, R.string.no_network, Toast.LENGTH_LONG).show();
            }
        } else {
            launch();
        }
    }

    protected void showLoginDialog() {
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

    public boolean isAvailableOffline() {
		return availableOffline;
	}

    public boolean isRootActivity() {
        return rootActivity;
    }

	public boolean isValidate() {
		return validate;
	}

	protected void launch() {
        // A null or empty class name makes the base launch do nothing.
        if (activityClassName == null || activityClassName.length() <= 0) {
            return;
        }
        final Intent intent = ActivityUtility.createIntent(activityClassName);
        // Root items start a fresh, cleared task; other items open on top of the current task.
        if (isRootActivity()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        }
        if (intent != null) {
            if (getItemId() != null) {
                intent.putExtra("extra_nav_drawer_item_id", getItemId());
            }
            activity.startActivityForResult(intent, requestCode);
            // Passing 0, 0 suppresses the enter and exit transition.
            activity.overridePendingTransition(0, 0);
        }
	}

	public String getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}

	public void setActivityClass(String activityClassName) {
		this.activityClassName = activityClassName;
	}

	public void setIcon(int resId) {
		ImageView img = (ImageView) findViewById(R.id.icon);
		// Only positive ids show the icon; 0 or a negative id hides it.
		img.setVisibility(resId > 0 ? VISIBLE : GONE);
		if (resId > 0) {
			img.setImageResource(resId);
		}
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setTitle(final String title) {
		this.title = title;
		((TextView)findViewById(R.id.title)).setText(title);
	}

	public void setValidate(final boolean validate) {
		this.validate = validate;
	}

	protected void validateUser() {
		// The callback runs onValidated; the progress indicator that open showed stays visible
		// until then.
		new ValidateUser(User.getUsername(), User.getPassword(), User.getUserToken(), User.getSubscriptionNumber(), new ValidateUser.ValidateUserResponse() {
			@Override
			public void onResponse(ValidationResponse response) {
				onValidated(response);
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * A valid response launches, a NONE status shows the login dialog, and any other status toasts
	 * the response's message. Progress is hidden after whichever branch runs.
	 */
	protected void onValidated(final ValidationResponse response) {
		if (response.isValid()) {
			launch();
		} else if (response.getStatus() == ValidationResponse.ValidationStatus.NONE) {
            showLoginDialog();
		} else {
			Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG).show();
		}
        activity.setProgressVisible(false);
	}
}
