package com.peldador.automation.settings2

/**
 * Adds no fields; it differs from Item only by its type.
 */
class TextItem (
        description: String,
        hint: String,
        enabled: Boolean
) : Item(description, hint, enabled)
