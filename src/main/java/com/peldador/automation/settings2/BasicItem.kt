package com.peldador.automation.settings2

/**
 * Adds no fields; it carries only the base description, hint and enabled.
 */
class BasicItem (
        description: String,
        hint: String,
        enabled: Boolean
) : Item(description, hint, enabled)
