package com.belbelio.app.app.navigation

import kotlinx.serialization.Serializable

/**
 * Centralized object for all navigation routes.
 * This is type-safe, serializable, and easy to manage.
 */
object AppDestinations {
    // Main screens
    @Serializable
    data class HomeRoute(val mp3Path: String? = null, val fileUri: String? = null)

    /**
     * Routes without arguments are data objects: a single shared instance, told apart by its
     * serialized type alone.
     */
    @Serializable
    data object BookmarksRoute

    @Serializable
    data object FeedInboxRoute

    @Serializable
    data object SettingsRoute

    @Serializable
    data object QueueRoute

    @Serializable
    data object PronunciationRoute

    @Serializable
    data object VoiceMemoryRoute

    @Serializable
    data object DocumentProcessorTestRoute
}
