/*
 * Every constructor ends in the same setup, so the preference gets its title, dialog title and
 * default value from resources however it is created. showAutoDeleteDialog lets callers open the
 * selection dialog themselves instead of waiting for the user to tap the preference.
 */
package com.velrotor.reader.view

import android.annotation.TargetApi
import android.content.Context
import android.preference.ListPreference
import android.util.AttributeSet
import com.velrotor.reader.R
import com.velrotor.reader.utilities.android.ResourcesUtilities

/**
 * A list preference for the auto-delete setting.
 */
class AutoDeleteListPreference : ListPreference {

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPreference()
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initPreference()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPreference()
    }

    constructor(context: Context): super(context) {
        initPreference()
    }

    private fun initPreference() {
        title = ResourcesUtilities.getString(R.string.auto_delete_title)
        dialogTitle = ResourcesUtilities.getString(R.string.auto_delete_title)
        setDefaultValue(context.resources.getString(R.string.auto_delete_default_value))
    }

    fun showAutoDeleteDialog() {
        // Passing null as the state bundle opens the dialog fresh, with no saved dialog state
        // restored.
        showDialog(null)
    }

}
