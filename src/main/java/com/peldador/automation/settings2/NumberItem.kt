package com.peldador.automation.settings2

/**
 * number sits between hint and enabled, unlike flag in FlagItem.
 */
class NumberItem (
        description: String,
        hint: String,
        val number: Int,
        enabled: Boolean
) : Item(description, hint, enabled)
