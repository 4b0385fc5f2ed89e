/*
 * Dialog click handler that stores true for the floating-button setting; dialog and which are
 * ignored.
 */
package com.peldador.automation.dialog2

import android.content.DialogInterface

import com.peldador.automation.App

object EnableClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        App.database.setSetFloatingBtn(true)
    }
}
