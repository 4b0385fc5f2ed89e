package com.peldador.automation.settings2

/**
 * flag comes before hint here, unlike the other items; positional callers must match.
 */
class FlagItem (
        description: String,
        val flag: Boolean,
        hint: String,
        enabled: Boolean
) : Item(description, hint, enabled)
