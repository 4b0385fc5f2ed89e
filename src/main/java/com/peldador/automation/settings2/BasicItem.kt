package com.peldador.automation.settings2

/**
 * Adds no fields; it carries only the base text, tag and isPaid.
 */
class BasicItem (
        text: String,
        tag: String,
        isPaid: Boolean
) : Item(text, tag, isPaid)
