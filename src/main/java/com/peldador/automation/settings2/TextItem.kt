/*
 * Like BasicItem, adds nothing beyond the inherited text, tag and isPaid.
 */
package com.peldador.automation.settings2

class TextItem (
        text: String,
        tag: String,
        isPaid: Boolean
) : Item(text, tag, isPaid)
