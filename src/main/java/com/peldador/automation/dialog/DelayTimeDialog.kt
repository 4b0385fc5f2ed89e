/*
 * Lets the user pick an action delay of 7 to 60 whole seconds and saves it in App.database in
 * milliseconds. onCreate fills the picker from the stored value. The set button shows a toast,
 * marks the delay as set and writes the new value, and the cancel button only closes the dialog.
 */
package com.peldador.automation.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.NumberPicker
import android.widget.Toast
import com.peldador.automation.App
import com.peldador.automation.R
import com.peldador.automation.Resources

class DelayTimeDialog(val context: Activity): Dialog(context){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_delay_time)

        // The minimum and maximum are set before the value, so the picker already has its range
        // when the stored value is applied.
        findViewById<NumberPicker>(Resources.Id.actDelayNumberPicker).minValue = 7
        findViewById<NumberPicker>(Resources.Id.actDelayNumberPicker).maxValue = 60
        // The stored value is in milliseconds, so it is divided by 1000 and truncated: 15500
        // becomes 15.
        findViewById<NumberPicker>(Resources.Id.actDelayNumberPicker).value = App.database.getActDelayTime().div(1000).toInt()
        findViewById<NumberPicker>(Resources.Id.actDelayNumberPicker).wrapSelectorWheel = false
        // Blocking descendant focus keeps the picker's text field from taking focus, so the value
        // changes only through the wheel.
        findViewById<NumberPicker>(Resources.Id.actDelayNumberPicker).descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        findViewById<Button>(Resources.Id.setActDelayTimeBtn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                Toast.makeText(context, "${findViewById<NumberPicker>(Resources.Id.actDelayNumberPicker).value}초로 설정됐습니다",Toast.LENGTH_SHORT).show()
                App.database.setSetActDelayTime(true)
                // Seconds go back to milliseconds: 20 becomes 20000L. At most 60 * 1000 is
                // computed, which fits in an Int before the widening.
                App.database.setActDelayTime((findViewById<NumberPicker>(Resources.Id.actDelayNumberPicker).value * 1000).toLong())
            }
        })

        findViewById<Button>(Resources.Id.cancelActDelayTimeBtn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }
}
