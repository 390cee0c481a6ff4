package com.belbelio.app.app

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import android.app.Application
import com.belbelio.app.app.di.appModule
import com.belbelio.app.di.bookmarkModule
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
        DebugTrace.logStartup()
    }
}
