/*
 * Creates one AppPreferences when the application starts and exposes it as App.database, which
 * only App can assign.
 */
package com.peldador.automation

import android.app.Application
import com.peldador.automation.settings.AppPreferences

class App : Application() {

    override fun onCreate() {
        database = AppPreferences(applicationContext)
        super.onCreate()
    }

    companion object {
        lateinit var database: AppPreferences
            private set
    }
}
