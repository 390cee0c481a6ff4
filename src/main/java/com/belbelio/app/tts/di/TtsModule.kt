/*
 * Registers the text-to-speech feature's object graph with Koin. Use cases, the text-to-WAV
 * converter, the encoder and the audio managers are factories, so each injection gets a new
 * instance. Repositories are singletons, so every caller shares one object. MainViewModel sits on
 * top, and its constructor is filled by type from these definitions. Koin builds nothing when the
 * module loads and creates each object the first time it is requested, so the order of the
 * declarations below does not matter.
 */
package com.belbelio.app.tts.di

import com.belbelio.app.app.ui.MainViewModel
import com.belbelio.app.tts.data.audio.AndroidTTSManager
import com.belbelio.app.tts.data.audio.FFmpegEncoder
import com.belbelio.app.tts.data.audio.Mp3AudioManager
import com.belbelio.app.tts.data.audio.TextToWavConverter
import com.belbelio.app.tts.data.repository.DocumentCacheRepositoryImpl
import com.belbelio.app.tts.data.repository.DocumentProcessorImpl
import com.belbelio.app.tts.data.repository.DocumentRepositoryImpl
import com.belbelio.app.tts.data.repository.FileSaverRepository
import com.belbelio.app.tts.data.repository.Mp3PlayerRepositoryImpl
import com.belbelio.app.tts.data.repository.TTSRepositoryImpl
import com.belbelio.app.tts.domain.audio.AudioManager
import com.belbelio.app.tts.domain.audio.ILameEncoder
import com.belbelio.app.tts.domain.audio.ITextToWavConverter
import com.belbelio.app.tts.domain.audio.TTSManager
import com.belbelio.app.tts.domain.repository.IDocumentCacheRepository
import com.belbelio.app.tts.domain.repository.IDocumentProcessor
import com.belbelio.app.tts.domain.repository.IDocumentRepository
import com.belbelio.app.tts.domain.repository.IFileSaverRepository
import com.belbelio.app.tts.domain.repository.IMp3PlayerRepository
import com.belbelio.app.tts.domain.repository.ITTSRepository
import com.belbelio.app.tts.domain.usecase.CheckForExistingMediaUseCase
import com.belbelio.app.tts.domain.usecase.GenerateMp3UseCase
import com.belbelio.app.tts.domain.usecase.GetCurrentDocumentStateUseCase
import com.belbelio.app.tts.domain.usecase.GetPlaybackStateUseCase
import com.belbelio.app.tts.domain.usecase.LoadAssociatedContentUseCase
import com.belbelio.app.tts.domain.usecase.LoadSentenceTimingUseCase
import com.belbelio.app.tts.domain.usecase.PauseMp3UseCase
import com.belbelio.app.tts.domain.usecase.PauseTTSUseCase
import com.belbelio.app.tts.domain.usecase.PlayMp3UseCase
import com.belbelio.app.tts.domain.usecase.ProcessDocumentUseCase
import com.belbelio.app.tts.domain.usecase.ReleaseMp3PlayerUseCase
import com.belbelio.app.tts.domain.usecase.ResumeMp3UseCase
import com.belbelio.app.tts.domain.usecase.ResumeTTSUseCase
import com.belbelio.app.tts.domain.usecase.SaveMp3UseCase
import com.belbelio.app.tts.domain.usecase.SeekMp3UseCase
import com.belbelio.app.tts.domain.usecase.SpeakTextUseCase
import com.belbelio.app.tts.domain.usecase.StopMp3UseCase
import com.belbelio.app.tts.domain.usecase.StopTTSUseCase
import com.belbelio.app.tts.domain.usecase.ToggleTTSUseCase
import com.belbelio.app.tts.domain.usecase.UpdateDocumentProgressUseCase
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val ttsModule = module {
    // Use Cases
    factoryOf(::GetCurrentDocumentStateUseCase)
    factoryOf(::UpdateDocumentProgressUseCase)
    factoryOf(::ProcessDocumentUseCase)
    factoryOf(::SpeakTextUseCase)
    factoryOf(::PauseTTSUseCase)
    factoryOf(::ResumeTTSUseCase)
    factoryOf(::StopTTSUseCase)
    factoryOf(::ToggleTTSUseCase)
    factoryOf(::GenerateMp3UseCase)
    factoryOf(::SaveMp3UseCase)
    factoryOf(::CheckForExistingMediaUseCase)
    factoryOf(::LoadSentenceTimingUseCase)
    factoryOf(::LoadAssociatedContentUseCase)

    // MP3 Player Use Cases
    factoryOf(::PlayMp3UseCase)
    factoryOf(::PauseMp3UseCase)
    factoryOf(::ResumeMp3UseCase)
    factoryOf(::StopMp3UseCase)
    factoryOf(::SeekMp3UseCase)
    factoryOf(::GetPlaybackStateUseCase)
    factoryOf(::ReleaseMp3PlayerUseCase)

    // ViewModels
    viewModel {
        // Each get() is resolved by the type of the matching constructor parameter, so the
        // seventeen calls must stay in step with the constructor's parameter count. If a
        // parameter's type has no definition in any loaded module, creation fails at runtime when
        // the view model is first requested, not at startup.
        MainViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }

    // Repositories
    singleOf(::DocumentRepositoryImpl) { bind<IDocumentRepository>() }
    // With singleOf and bind, the object is registered under both its own class and the interface,
    // and the same object is returned for either.
    singleOf(::TTSRepositoryImpl) { bind<ITTSRepository>() }
    singleOf(::FileSaverRepository) { bind<IFileSaverRepository>() }
    // single<T> registers the object only under the interface type, so it cannot be fetched by its
    // concrete class. androidContext() throws unless Koin was started with an Android context.
    single<IDocumentCacheRepository> { DocumentCacheRepositoryImpl(androidContext()) }
    // Because this is a singleton, the three dependencies resolved here are created once, when the
    // repository is first built. They live as long as the repository does, even if they are
    // registered as factories.
    single<IMp3PlayerRepository> { Mp3PlayerRepositoryImpl(get(), get(), get()) }
    // The content resolver and the cache directory both come from the same context that is passed
    // as the first argument.
    single<IDocumentProcessor> {
        DocumentProcessorImpl(
            androidContext(),
            androidContext().contentResolver,
            androidContext().cacheDir,
        )
    }

    // Data Layer Dependencies
    factory<ITextToWavConverter> { TextToWavConverter() }
    // Code that asks for ILameEncoder receives a new FFmpegEncoder on every request.
    factory<ILameEncoder> { FFmpegEncoder() }

    // Audio Managers
    factoryOf(::Mp3AudioManager) { bind<AudioManager>() }
    // Each request for TTSManager gets a new AndroidTTSManager, so two consumers never hold the
    // same instance.
    factoryOf(::AndroidTTSManager) { bind<TTSManager>() }
}
