package com.peldador.automation.settings2

/**
 * isFlag comes before hint here, unlike the other items; positional callers must match.
 */
class FlagItem (
        description: String,
        val isFlag: Boolean,
        hint: String,
        enabled: Boolean
) : Item(description, hint, enabled)
