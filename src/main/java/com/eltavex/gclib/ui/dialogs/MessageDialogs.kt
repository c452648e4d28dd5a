/*
 * Builds and immediately shows one-off AlertDialogs, each with a title, a message and a close
 * button; the functions keep no state and do not depend on each other.
 */
package com.eltavex.gclib.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.eltavex.gclib.R

object MessageDialogs {
    fun showAboutDialog(context: Context, @StringRes messageId: Int) {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.dialog_about_title))
            .setMessage(context.getString(messageId))
            .setPositiveButton(R.string.dialog_button_close, null)
            .create()
            .show()
    }

    fun showThanksDialog(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.dialog_thanks_title))
            .setMessage(context.getString(R.string.dialog_thanks_message))
            .setPositiveButton(R.string.dialog_button_close, null)
            .create()
            .show()
    }

    /**
     * The caller's listener is hooked to both the close button and the dismiss event, so it also
     * hears closes by the back key or an outside touch.
     */
    fun showWipDialog(context: Context,
                      @StringRes messageId: Int,
                      listener: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(R.string.dialog_wip_title)
            .setMessage(messageId)
            .setPositiveButton(R.string.dialog_button_close) { _: DialogInterface, _: Int -> listener() }
            .setOnDismissListener { listener() }
            .create()
            .show()
    }
}
