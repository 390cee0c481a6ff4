package com.belbelio.app.app

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import android.app.Application
import android.os.SystemClock
import com.belbelio.app.app.di.appModule
import com.belbelio.app.di.bookmarkModule
import com.belbelio.app.diagnostics.VocaDiagnostics
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.di.ttsModule
import logging.DebugTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.core.logger.PrintLogger

class VocaApplication : Application() {
    /**
     * Application-lifetime coroutine scope.
     * SupervisorJob so one failed child cannot cancel unrelated siblings.
     */
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob())

    override fun onCreate() {
        super.onCreate()
        // Koin starts here so its modules are registered before any activity, service or receiver
        // resolves a dependency.
        startKoin {
            logger(PrintLogger(Level.ERROR))
            androidContext(this@VocaApplication)
            // Load Koin modules
            modules(appModule, ttsModule, bookmarkModule)
        }

        DebugTrace.logStartup()
        // The PDF library gets its assets only after Koin starts, so code reading it must run after
        // onCreate.
        PDFBoxResourceLoader.init(applicationContext)
        // The stored diagnostics switches are put in force, recording from start-up as switching on does.
        val preferences = UserPreferences(this)
        VocaDiagnostics.enabled = preferences.getDiagnosticsEnabled()
        VocaDiagnostics.includeText = preferences.getDiagnosticsIncludeText()
        if (VocaDiagnostics.enabled) VocaDiagnostics.start(SystemClock.elapsedRealtime())
        DebugTrace.logStartup()
    }
}
