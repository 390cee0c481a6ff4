/*
 * Declares the Koin dependency graph for the app. Each single entry is built once, on first
 * request, and then shared, while the use case is built anew for each request. Constructor
 * arguments written as get() are resolved by type from the other definitions here, so the order of
 * the entries does not matter. The queue DAO comes from the one database singleton.
 */
@file:SuppressLint("UnsafeOptInUsageError")

package com.belbelio.app.app.di

import android.annotation.SuppressLint
import com.belbelio.app.app.QuietQueueIngest
import com.belbelio.app.app.VocaApplication
import com.belbelio.app.data.repository.WebContentRepositoryImpl
import com.belbelio.app.domain.repository.WebContentRepository
import com.belbelio.app.domain.usecase.ReadWebsiteUseCase
import com.belbelio.app.playback.PlaybackQueueDao
import com.belbelio.app.playback.PlaybackQueueRepository
import com.belbelio.app.playback.QueueContentStore
import com.belbelio.app.playback.QueueDatabase
import com.belbelio.app.playback.RoomPlaybackQueueRepository
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.tts.data.prefs.PdfResumePrefsManager
import com.belbelio.app.tts.data.prefs.UserPreferences
import kotlinx.coroutines.CoroutineScope
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import kotlinx.coroutines.Dispatchers

val appModule =
    module {
        // The application-wide coroutine scope lives on the Application instance
        single<CoroutineScope> {
            (androidApplication() as VocaApplication).applicationScope
        }

        single { UserPreferences(get()) }

        single<WebContentRepository> {
            // The repository is handed Dispatchers.IO at construction, so its dispatcher is fixed
            // for the lifetime of the singleton.
            WebContentRepositoryImpl(Dispatchers.IO)
        }

        // Unlike single, factory gives every injection a new ReadWebsiteUseCase, yet each one
        // receives the same WebContentRepository singleton.
        factory {
            ReadWebsiteUseCase(
                repository = get(),
            )
        }

        single<QueueDatabase> {
            QueueDatabase.get(androidContext())
        }

        single<PlaybackQueueDao> {
            // Asking for the QueueDatabase singleton, rather than creating a database here, ties
            // the DAO to the same instance that every other consumer of QueueDatabase gets.
            get<QueueDatabase>().queueDao()
        }

        single<QueueContentStore> {
            QueueContentStore(androidContext())
        }

        single<PlaybackQueueRepository> {
            RoomPlaybackQueueRepository(get(), get())
        }

        single<VocaMediaController> {
            VocaMediaController(androidContext(), get())
        }

        single<QuietQueueIngest> {
            QuietQueueIngest(get(), get(), get())
        }

        single<PdfResumePrefsManager> {
            PdfResumePrefsManager(androidContext())
        }
    }
