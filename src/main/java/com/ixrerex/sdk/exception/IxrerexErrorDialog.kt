/*
 * Builds, without showing, an alert with an error's message and two buttons, each taking its
 * caption resource and click action from an ErrorInterface.
 */
package com.ixrerex.sdk.exception

import android.content.Context
import androidx.appcompat.app.AlertDialog

object IxrerexErrorDialog {

    interface ErrorInterface {
        fun getAction()
        fun getCaption(): Int
    }

    fun getAlertDialogBuilder(
        context: Context?,
        error: IxrerexError,
        retry: ErrorInterface,
        cancel: ErrorInterface
    ): AlertDialog.Builder =
        AlertDialog.Builder(context!!)
            .setMessage(error.message)
            .setPositiveButton(retry.getCaption()) { _, _ -> retry.getAction() }
            .setNegativeButton(cancel.getCaption()) { _, _ -> cancel.getAction() }
}
