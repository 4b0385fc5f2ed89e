package com.peldador.automation.settings2

/**
 * isFlag comes before tag here, unlike the other items; positional callers must match.
 */
class FlagItem (
        text: String,
        val isFlag: Boolean,
        tag: String,
        isPaid: Boolean
) : Item(text, tag, isPaid)
