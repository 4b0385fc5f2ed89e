/*
 * Dialog click handler that stores false for the floating-button setting, whichever button was
 * pressed.
 */
package com.peldador.automation.dialog2

import android.content.DialogInterface

import com.peldador.automation.App

object DisableClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        App.database.setSetFloatingBtn(false)
    }
}
