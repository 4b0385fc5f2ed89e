package com.peldador.automation.Receiver

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin that lets Service_AppListener lock the device when navigation ends (the
 * off_lock_device_on option). Its policy, force-lock, is in res/xml/device_admin.xml.
 */
class MyAdminReceiver : DeviceAdminReceiver()
