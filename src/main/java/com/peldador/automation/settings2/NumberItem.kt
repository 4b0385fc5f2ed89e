package com.peldador.automation.settings2

/**
 * number sits between tag and isPaid, unlike isFlag in FlagItem.
 */
class NumberItem (
        text: String,
        tag: String,
        val number: Int,
        isPaid: Boolean
) : Item(text, tag, isPaid)
