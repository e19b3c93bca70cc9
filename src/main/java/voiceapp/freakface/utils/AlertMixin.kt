/*
 * Extension functions on Context that build an AlertDialog with one, two or three buttons and show
 * it immediately. Each one sets the dialog non-cancelable, so back presses and outside touches do
 * nothing. The dialog closes only through a button, whose listener then runs.
 */
package voiceapp.freakface.utils

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

fun Context.showDialogWithOneBtn(message: String, btnText: String,
                                 onBtnClickListener: DialogInterface.OnClickListener) {
    val builder = AlertDialog.Builder(this)
    builder.setMessage(message)
    // Without this, the user could dismiss the dialog without any listener being called.
    builder.setCancelable(false)
    builder.setPositiveButton(btnText, onBtnClickListener)
    builder.create().show()
}

fun Context.showDialogWithTwoBtn(title: String,
                                 message: String,
                                 positiveBtnText: String,
                                 negativeBtnText: String,
                                 onPositiveBtnClickListener: DialogInterface.OnClickListener,
                                 onNegativeBtnClickListener: DialogInterface.OnClickListener) {
    val builder = AlertDialog.Builder(this)
    // Only the two-button variant shows a title.
    builder.setTitle(title)
    builder.setMessage(message)
    builder.setCancelable(false)
    builder.setPositiveButton(positiveBtnText, onPositiveBtnClickListener)
    builder.setNegativeButton(negativeBtnText, onNegativeBtnClickListener)
    builder.create().show()
}

fun Context.showDialogWithThreeBtn(message: String,
                                  positiveBtnText: String,
                                  neutralBtnText: String,
                                  negativeBtnText: String,
                                  onPositiveBtnClickListener: DialogInterface.OnClickListener,
                                  onNeutralBtnClickListener: DialogInterface.OnClickListener,
                                  onNegativeBtnClickListener: DialogInterface.OnClickListener) {
    val builder = AlertDialog.Builder(this)
    builder.setMessage(message)
    builder.setCancelable(false)
    builder.setPositiveButton(positiveBtnText, onPositiveBtnClickListener)
    // Neutral sits between positive and negative. Each button gets its own listener, and clicking
    // any of them dismisses the dialog.
    builder.setNeutralButton(neutralBtnText, onNeutralBtnClickListener)
    builder.setNegativeButton(negativeBtnText, onNegativeBtnClickListener)
    builder.create().show()
}
