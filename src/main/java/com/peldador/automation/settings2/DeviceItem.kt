/*
 * Settings item carrying deviceName and deviceMac alongside the base text, tag and isPaid.
 */
package com.peldador.automation.settings2

class DeviceItem (
        text: String,
        tag: String,
        val deviceName: String,
        val deviceMac: String,
        isPaid: Boolean
) : Item(text, tag, isPaid)
