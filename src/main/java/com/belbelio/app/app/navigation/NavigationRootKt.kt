/*
 * Wires the reader and its side screens into a Compose navigation host that shares one
 * MainViewModel across all destinations. NavigationRoot starts a coroutine that turns each
 * return-to-reader event from the view model into navigation to a fresh HomeRoute, then builds the
 * graph through buildNavGraph. Each destination gets the shared view model or callbacks into it,
 * and navigation is either forward by route or back by popping. The feed inbox callbacks that open
 * content send an action to the view model first and only then pop.
 */
package com.belbelio.app.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.app.ui.MainViewModel
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.app.documentProcessing.DocumentProcessorTestScreen
import com.belbelio.app.tts.ui.BookmarksScreen
import com.belbelio.app.tts.ui.FeedInboxScreen
import com.belbelio.app.tts.ui.MainScreen
import com.belbelio.app.tts.ui.PronunciationRulesScreen
import com.belbelio.app.tts.ui.SettingsScreen
import com.belbelio.app.tts.ui.QueueScreen

/**
 * Root navigation host for Voca screens. Start: [AppDestinations.HomeRoute] (reader).
 */
@Composable
fun NavigationRoot(
    navController: NavHostController,
    mainViewModel: MainViewModel
) {
    // Collect navigation events from MainViewModel
    LaunchedEffect(mainViewModel, navController) {
        // The effect is keyed on both the view model and the controller, so collection restarts if
        // either instance changes. It stays suspended in collect for as long as the composable
        // remains in composition.
        mainViewModel.returnToReaderEvent.collect {
            // Navigating adds a new HomeRoute entry with both arguments null rather than popping
            // back to an existing reader entry.
            navController.navigate(AppDestinations.HomeRoute())
        }
    }

    // The start destination is HomeRoute with no file path or URI.
    NavHost(
        navController = navController,
        startDestination = AppDestinations.HomeRoute()
    ) {
        buildNavGraph(mainViewModel, navController)
    }
}

/**
 * Extension function for building the navigation graph
 */
private fun NavGraphBuilder.buildNavGraph(
    mainViewModel: MainViewModel,
    navController: NavHostController
) {
    composable<AppDestinations.HomeRoute> { backStackEntry ->
        backStackEntry.toRoute<AppDestinations.HomeRoute>().mp3Path
        MainScreen(
            viewModel = mainViewModel,
            navBackStackEntry = backStackEntry,
            onOpenQueue = { navController.navigate(AppDestinations.QueueRoute) },
            onOpenPronunciation = { navController.navigate(AppDestinations.PronunciationRoute) },
            onOpenInbox = { navController.navigate(AppDestinations.FeedInboxRoute) },
            onOpenSettings = { navController.navigate(AppDestinations.SettingsRoute) },
            onOpenBookmarks = { navController.navigate(AppDestinations.BookmarksRoute) },
        )
    }

    // The queue screen shares the reader's view model, so both screens work on the same queue
    // state.
    composable<AppDestinations.QueueRoute> {
        QueueScreen(
            mainViewModel = mainViewModel,
            onBack = { navController.popBackStack() }
        )
    }

    composable<AppDestinations.PronunciationRoute> {
        // Only the preview action reaches the view model, through a method reference; the screen
        // is not given the view model itself.
        PronunciationRulesScreen(
            onBack = { navController.popBackStack() },
            onPreviewClick = mainViewModel::previewPronunciation
        )
    }

    composable<AppDestinations.FeedInboxRoute> {
        // Opening a URL or markdown hands the content to the view model and then pops, returning
        // to whichever screen pushed the inbox, Home or Settings. The queue callbacks leave the
        // inbox on screen.
        FeedInboxScreen(
            onBack = { navController.popBackStack() },
            onOpenUrl = { url ->
                mainViewModel.onAction(MainAction.ProcessSharedUrl(url))
                navController.popBackStack()
            },
            onQueueUrl = mainViewModel::queueWebArticle,
            onOpenMarkdown = { title, markdown ->
                mainViewModel.onAction(
                    MainAction.ProcessImportedText(
                        source = markdown,
                        displayName = title,
                        kind = ImportedContentKind.MARKDOWN
                    )
                )
                navController.popBackStack()
            },
            onQueueNostrNote = mainViewModel::queueNostrNote
        )
    }

    composable<AppDestinations.SettingsRoute> {
        // Settings pushes the same side screens that Home does, so back from any of them returns
        // to the screen that opened it.
        SettingsScreen(
            viewModel = mainViewModel,
            onBack = { navController.popBackStack() },
            onOpenQueue = { navController.navigate(AppDestinations.QueueRoute) },
            onOpenFeeds = { navController.navigate(AppDestinations.FeedInboxRoute) },
            onOpenPronunciations = { navController.navigate(AppDestinations.PronunciationRoute) },
            onOpenBookmarks = { navController.navigate(AppDestinations.BookmarksRoute) },
        )
    }

    composable<AppDestinations.BookmarksRoute> {
        // Resume navigates forward to a new HomeRoute instead of popping, so the bookmarks entry
        // stays on the back stack beneath it.
        BookmarksScreen(
            viewModel = mainViewModel,
            onBack = { navController.popBackStack() },
            onResume = { navController.navigate(AppDestinations.HomeRoute()) },
        )
    }

    // The content is passed as a top-level value whose type matches the content parameter of
    // composable, with AnimatedContentScope as receiver.
    composable<AppDestinations.DocumentProcessorTestRoute>(content = documentProcessorTestEntry)
}

// Content shown for the document processor test destination.
val documentProcessorTestEntry: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    DocumentProcessorTestScreen()
}
