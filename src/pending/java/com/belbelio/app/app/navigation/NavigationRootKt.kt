package com.belbelio.app.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.belbelio.app.app.documentProcessing.DocumentProcessorTestScreen

// Content shown for the document processor test destination.
val documentProcessorTestEntry: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    DocumentProcessorTestScreen()
}
