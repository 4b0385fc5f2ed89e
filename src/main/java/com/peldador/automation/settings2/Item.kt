package com.peldador.automation.settings2

/**
 * Base for every settings row; all three fields are read-only after construction.
 */
open class Item (
        val description: String,
        val hint: String,
        val enabled: Boolean
)
