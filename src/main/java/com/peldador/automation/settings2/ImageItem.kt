package com.peldador.automation.settings2

/**
 * imgRes is typed Any, so the compiler accepts any value here.
 */
class ImageItem (
        val imgRes: Any,
        description: String,
        hint: String,
        enabled: Boolean
) : Item(description, hint, enabled)
