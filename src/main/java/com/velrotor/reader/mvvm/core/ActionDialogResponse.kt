package com.velrotor.reader.mvvm.core

/** The answer of an action dialog: one of its two buttons, or cancelled. */
enum class ActionDialogResponse { ActionOne, ActionTwo, CancelAction }
