package com.peldador.automation

import android.app.Application
import com.peldador.automation.settings.AppPreferences

class App : Application() {

    override fun onCreate() {
        db = AppPreferences(applicationContext)
        super.onCreate()
    }

    companion object {
        lateinit var db: AppPreferences
            private set
    }
}
