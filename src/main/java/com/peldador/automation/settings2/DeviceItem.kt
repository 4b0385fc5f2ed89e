package com.peldador.automation.settings2

/**
 * deviceName and deviceMac are both Strings, so swapped arguments still compile.
 */
class DeviceItem (
        description: String,
        hint: String,
        val deviceName: String,
        val deviceMac: String,
        enabled: Boolean
) : Item(description, hint, enabled)
