package com.peldador.automation.settings2

/**
 * image is typed Any, so the compiler accepts any value here.
 */
class ImageItem (
        val image: Any,
        text: String,
        tag: String,
        isPaid: Boolean
) : Item(text, tag, isPaid)
