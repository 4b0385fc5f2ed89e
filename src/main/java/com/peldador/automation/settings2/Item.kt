/*
 * Open base class whose read-only text, tag and isPaid the item subclasses pass up.
 */
package com.peldador.automation.settings2

open class Item (
        val text: String,
        val tag: String,
        val isPaid: Boolean
)
