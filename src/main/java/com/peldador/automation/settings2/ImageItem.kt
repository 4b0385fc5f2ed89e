package com.peldador.automation.settings2

/**
 * image is typed Any, so the compiler accepts any value here.
 */
class ImageItem (
        val image: Any,
        description: String,
        hint: String,
        enabled: Boolean
) : Item(description, hint, enabled)
