package com.velrotor.reader.mvvm.core

import io.reactivex.Single

/** Lets a view model ask the user to pick one of two actions; the screen that hosts it shows the dialog. */
interface DialogHelper {
    fun showActionDialogResId(titleResId: Int, messageResId: Int, actionOneResId: Int, actionTwoResId: Int): Single<ActionDialogResponse>

    /**
     * This only forwards, so an implementation provides showActionDialogResId alone. Every
     * argument is a resource id, not text.
     */
    fun showActionDialog(titleResId: Int, messageResId: Int, actionOneResId: Int, actionTwoResId: Int): Single<ActionDialogResponse> =
        showActionDialogResId(titleResId, messageResId, actionOneResId, actionTwoResId)
}
