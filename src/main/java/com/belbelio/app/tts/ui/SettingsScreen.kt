/*
 * Provides two Compose screens driven by MainViewModel: a bookmark list and a settings page.
 * BookmarksScreen asks the view model to load bookmarks when it first appears, and sends
 * selection, deletion and edits back to it. SettingsScreen copies each stored preference into
 * remembered Compose state once. Every control's callback then writes the new value both to that
 * state, so the UI redraws, and to UserPreferences in the same step. Voices, the cache summary and
 * playback state come from view-model flows instead, while the private Settings* composables give
 * every section the same row layout. The diagnostics export writes a report into the cache
 * directory and hands it to a share chooser.
 */
package com.belbelio.app.tts.ui

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.belbelio.app.R
import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.app.ui.MainViewModel
import com.belbelio.app.diagnostics.VocaDiagnostics
import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.playback.TtsVoicePreference
import com.belbelio.app.tts.data.prefs.FontFamily
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.data.prefs.VocaTheme
import com.belbelio.app.ui.components.BookmarkList
import java.io.File

/**
 * Shows saved bookmarks, with a spinner while they load and a floating button whenever a media
 * item is current. Selecting a bookmark dispatches the resume action before calling onResume, so
 * the caller navigates only after the view model has been told where to resume.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookmarksScreen(viewModel: MainViewModel, onBack: () -> Unit, onResume: () -> Unit) {
    // Both flows are collected as state, so the list and the spinner recompose whenever the view
    // model publishes a new value.
    val bookmarks by viewModel.bookmarks.collectAsState()
    val isLoading by viewModel.isLoadingBookmarks.collectAsState()
    // Keyed on Unit, the load request runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        viewModel.onAction(MainAction.LoadBookmarks)
    }
    // Only currentMediaId is read from this state, to decide whether the floating button appears
    // at all.
    val playbackState by viewModel.sessionPlaybackState.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.bookmarks_title)) },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        floatingActionButton = {
            if (playbackState.currentMediaId != null) {
                // The button dispatches a toggle and shows the same play icon whatever the current
                // playback state is.
                FloatingActionButton(onClick = { viewModel.onAction(MainAction.TogglePlayback) }) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        if (isLoading) {
            // While isLoading is true, the list is not composed at all; a centred spinner fills
            // the padded content area instead.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // Deletion goes through onAction, while edits call updateBookmark directly by method
            // reference.
            BookmarkList(
                bookmarks = bookmarks,
                onSelect = { bookmark ->
                    viewModel.onAction(MainAction.ResumeFromBookmark(bookmark))
                    onResume()
                },
                onDelete = { viewModel.onAction(MainAction.DeleteBookmark(it)) },
                onSave = viewModel::updateBookmark,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            )
        }
    }
}

/**
 * Builds the settings list from seven sections plus two dialogs. Stored values are read once, when
 * the screen enters composition, into remembered state, so changes made to the same preferences
 * elsewhere are not seen until the screen is composed again. Navigation to the queue, bookmarks,
 * pronunciations and feeds is left to the callbacks, and the view model handles voice choice and
 * cache clearing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onOpenQueue: () -> Unit,
    onOpenFeeds: () -> Unit,
    onOpenPronunciations: () -> Unit,
    onOpenBookmarks: () -> Unit
) {
    val context = LocalContext.current
    // The UserPreferences object is created once per composition and given the application context
    // rather than the activity.
    val preferences = remember { UserPreferences(context.applicationContext) }
    val playback by viewModel.sessionPlaybackState.collectAsState()
    val voiceState by viewModel.systemTtsVoices.collectAsState()
    val ttsState by viewModel.ttsStateFlow.collectAsState()
    val cacheSummary by viewModel.cacheSummary.collectAsState()
    // Asks the view model to recompute the cache summary once when the screen opens; the text
    // under the cache action follows the cacheSummary flow from then on.
    LaunchedEffect(Unit) { viewModel.refreshCacheSummary() }
    // The system voices are mapped to TtsVoicePreference values only when the voices list itself
    // changes, so ordinary recompositions reuse the same mapped list.
    val voices = remember(voiceState.voices) {
        voiceState.voices.map {
            TtsVoicePreference(it.enginePackage, it.name, it.localeTag, it.features, it.mayRequireNetwork)
        }
    }

    // Each of these holds the on-screen copy of one preference. The matching callback below
    // updates it together with the stored value, because writing only to the store would not
    // trigger recomposition.
    var fontSize by remember { mutableFloatStateOf(preferences.getFontSize()) }
    var lineSpacing by remember { mutableFloatStateOf(preferences.getLineSpacing()) }
    var justifiedText by remember { mutableStateOf(preferences.isJustifiedTextEnabled()) }
    var fullScreenReader by remember { mutableStateOf(preferences.isFullScreenReaderEnabled()) }
    // This is a UI flag that is never persisted and starts as false each time the screen enters
    // composition.
    var confirmClearCache by remember { mutableStateOf(false) }

    var currentTheme by remember { mutableStateOf(preferences.getCurrentTheme()) }
    var fontFamily by remember { mutableStateOf(preferences.getFontFamily()) }
    var customBackground by remember { mutableStateOf(preferences.getCustomBackgroundColor()) }
    var customText by remember { mutableStateOf(preferences.getCustomTextColor()) }
    var customAccent by remember { mutableStateOf(preferences.getCustomAccentColor()) }
    var customSentence by remember { mutableStateOf(preferences.getCustomSentenceHighlight()) }
    var customWord by remember { mutableStateOf(preferences.getCustomWordHighlight()) }
    var followAnchor by remember { mutableStateOf(preferences.getFollowAnchor()) }
    var footnoteHandling by remember { mutableStateOf(preferences.getFootnoteHandling()) }
    var playbackGainDb by remember { mutableFloatStateOf(preferences.getPlaybackGainDb()) }
    var showTimingSource by remember { mutableStateOf(preferences.getShowTimingSource()) }
    var diagnosticsEnabled by remember { mutableStateOf(preferences.getDiagnosticsEnabled()) }
    var diagnosticsIncludeText by remember { mutableStateOf(preferences.getDiagnosticsIncludeText()) }
    // Opens the send dialog; like confirmClearCache, it lives only in composition.
    var sendDiagnosticsDialog by remember { mutableStateOf(false) }
    // Snapshot of the include-text switch, taken when the send action is pressed and passed to the
    // dialog.
    var capturedSource by remember { mutableStateOf(false) }
    var autoLoadImages by remember { mutableStateOf(preferences.isAutoLoadImagesEnabled()) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(32.dp)
        ) {
            // Display
            item {
                SettingsSection(title = stringResource(R.string.settings_display_title)) {
                    // A range of 12 to 32 with 19 steps gives 21 positions one unit apart: the 19
                    // inner stops plus both ends make 20 intervals over a span of 20. The label
                    // shows the value with no decimals.
                    SettingsSlider(label = stringResource(R.string.settings_font_size),
                        value = fontSize,
                        valueLabel = "%.0f".format(fontSize),
                        range = 12f..32f,
                        steps = 19,
                        hint = stringResource(R.string.settings_font_size_message),
                        onChange = {
                            fontSize = it
                            preferences.setFontSize(it)
                        })
                    // Here 19 steps over 1 to 3 give 20 intervals of 0.1, such as 1.0, 1.1 up to
                    // 3.0, which matches the one-decimal label.
                    SettingsSlider(label = stringResource(R.string.settings_line_spacing),
                        value = lineSpacing,
                        valueLabel = "%.1f".format(lineSpacing),
                        range = 1f..3f,
                        steps = 19,
                        hint = stringResource(R.string.settings_line_spacing_message),
                        onChange = {
                            lineSpacing = it
                            preferences.setLineSpacing(it)
                        })
                    // Each chip's label is the enum name placed into a format string, while the
                    // FontFamily entry itself is what gets stored.
                    SettingsChoice(
                        label = stringResource(R.string.settings_font_family),
                        options = FontFamily.entries.map {
                            it to stringResource(R.string.settings_font_family_format, it.name)
                        },
                        selected = fontFamily,
                        onSelect = {
                            fontFamily = it
                            preferences.setFontFamily(it)
                        }
                    )
                    // SettingsSwitch passes this callback straight to the Switch, so it receives
                    // the new checked value, not a toggle request.
                    SettingsSwitch(
                        label = stringResource(R.string.settings_justify_text),
                        checked = justifiedText,
                        hint = stringResource(R.string.settings_justify_text_message),
                        action = {
                            justifiedText = it
                            preferences.setJustifiedTextEnabled(it)
                        })
                    SettingsSwitch(
                        label = stringResource(R.string.settings_fullscreen_reading),
                        checked = fullScreenReader,
                        hint = stringResource(R.string.settings_fullscreen_reading_message),
                        action = {
                            fullScreenReader = it
                            preferences.setFullScreenReaderEnabled(it)
                        })
                }
            }
            // Reader
            item {
                SettingsSection(title = stringResource(R.string.settings_reader_title)) {
                    // Both reader options list every enum entry as a chip, labelled with the
                    // entry's raw name.
                    SettingsChoice(
                        label = stringResource(R.string.settings_reader_follow_anchor),
                        options = ReaderFollowAnchor.entries.map { it to it.name },
                        selected = followAnchor,
                        onSelect = {
                            followAnchor = it
                            preferences.setFollowAnchor(it)
                        }
                    )
                    SettingsChoice(
                        label = stringResource(R.string.settings_reader_footnotes_inline),
                        options = FootnoteHandling.entries.map { it to it.name },
                        selected = footnoteHandling,
                        hint = stringResource(R.string.settings_reader_footnotes_inline_message),
                        onSelect = {
                            footnoteHandling = it
                            preferences.setFootnoteHandling(it)
                        }
                    )
                }
            }

            // Voice
            item {
                SettingsSection(title = stringResource(R.string.settings_voice_section_title)) {
                    // T is inferred as a nullable TtsVoicePreference because selected comes from
                    // firstOrNull, so onSelect has to guard against null. If no voice name equals
                    // selectedVoiceName, as when the list is still empty, no chip is highlighted.
                    // Unlike the other controls, choosing a voice only calls setDefaultVoice, and
                    // the highlighted chip moves once systemTtsVoices reports the new selection.
                    SettingsChoice(
                        label = stringResource(R.string.settings_voice_title),
                        options = voices.map { it to it.voiceName },
                        selected = voices.firstOrNull { it.voiceName == voiceState.selectedVoiceName },
                        onSelect = { voice ->
                            voice?.let { viewModel.setDefaultVoice(it) }
                        }
                    )
                    // With 23 steps between -12 and 12 there are 24 intervals of 1 dB, so every
                    // position is a whole decibel such as -3.0 dB, and 0 dB sits exactly in the
                    // middle.
                    SettingsSlider(label = stringResource(R.string.settings_playback_gain),
                        value = playbackGainDb,
                        valueLabel = "%.1f dB".format(playbackGainDb),
                        range = -12f..12f,
                        steps = 23,
                        onChange = {
                            playbackGainDb = it
                            preferences.setPlaybackGainDb(it)
                        })
                }
            }

            // Auto-load images
            item {
                SettingsSection(title = stringResource(R.string.settings_auto_load_images_section_title)) {
                    // The switch only writes the preference; nothing else on this screen reads
                    // autoLoadImages.
                    SettingsSwitch(
                        label = stringResource(R.string.settings_auto_load_images_title),
                        hint = stringResource(R.string.settings_auto_load_images_description),
                        checked = autoLoadImages,
                        action = { enabled ->
                            autoLoadImages = enabled
                            preferences.setAutoLoadImagesEnabled(enabled)
                        }
                    )
                }
            }

            // Theme
            item {
                SettingsSection(title = stringResource(R.string.settings_theme_section_title)) {
                    // Chips are numbered by ordinal plus one, so the first VocaTheme entry reads
                    // as preset 1, and the status line below uses the same numbering for the
                    // current theme.
                    SettingsChoice(
                        label = stringResource(R.string.settings_theme_title),
                        selected = currentTheme,
                        onSelect = {
                            currentTheme = it
                            preferences.setCurrentTheme(it)
                        },
                        options = VocaTheme.entries.map {
                            it to stringResource(R.string.settings_theme_preset_format, it.ordinal + 1)
                        }
                    )
                    SettingsStatus(
                        stringResource(
                            R.string.settings_theme_selected_summary_format,
                            currentTheme.ordinal + 1
                        )
                    )
                    // The slider works on the low 24 bits only, as a float from 0 to 0xFFFFFF
                    // (16777215). A float holds every whole number up to 2^24 exactly, so each RGB
                    // value has its own position. For example, 0xFF336699 shows as 3368601 and is
                    // labelled "#336699". With steps = 0 the slider is continuous. The value
                    // written back is the truncated whole number masked to RGB and made opaque, as
                    // the theme reads the stored colour as ARGB.
                    SettingsSlider(label = stringResource(R.string.settings_custom_background_color),
                        value = (customBackground and 0xFFFFFF).toFloat(),
                        valueLabel = "#%06X".format(customBackground and 0xFFFFFF),
                        range = 0f..16777215f,
                        steps = 0,
                        hint = stringResource(R.string.settings_custom_background_color),
                        onChange = {
                            customBackground = it.toLong() and 0xFFFFFF or 0xFF000000
                            preferences.setCustomBackgroundColor(customBackground)
                        })
                    // The remaining four colour sliders use the same encoding. Because and and or
                    // are infix calls of equal precedence evaluated left to right, the mask is
                    // applied before the alpha is set: a position of 8.9 truncates to 8, stays
                    // 0x000008 after masking, and is stored as 0xFF000008.
                    SettingsSlider(label = stringResource(R.string.settings_custom_foreground_color),
                        value = (customText and 0xFFFFFF).toFloat(),
                        valueLabel = "#%06X".format(customText and 0xFFFFFF),
                        range = 0f..16777215f,
                        steps = 0,
                        hint = stringResource(R.string.settings_custom_foreground_color),
                        onChange = {
                            customText = it.toLong() and 0xFFFFFF or 0xFF000000
                            preferences.setCustomTextColor(customText)
                        })
                    SettingsSlider(label = stringResource(R.string.settings_custom_link_color),
                        value = (customAccent and 0xFFFFFF).toFloat(),
                        valueLabel = "#%06X".format(customAccent and 0xFFFFFF),
                        range = 0f..16777215f,
                        steps = 0,
                        hint = stringResource(R.string.settings_custom_link_color),
                        onChange = {
                            customAccent = it.toLong() and 0xFFFFFF or 0xFF000000
                            preferences.setCustomAccentColor(customAccent)
                        })
                    // Each colour slider writes only its own key, so the five custom colours
                    // change independently of one another and of the selected preset.
                    SettingsSlider(label = stringResource(R.string.settings_custom_karaoke_color),
                        value = (customSentence and 0xFFFFFF).toFloat(),
                        valueLabel = "#%06X".format(customSentence and 0xFFFFFF),
                        range = 0f..16777215f,
                        steps = 0,
                        hint = stringResource(R.string.settings_custom_karaoke_color),
                        onChange = {
                            customSentence = it.toLong() and 0xFFFFFF or 0xFF000000
                            preferences.setCustomSentenceHighlight(customSentence)
                        })
                    SettingsSlider(label = stringResource(R.string.settings_custom_word_color),
                        value = (customWord and 0xFFFFFF).toFloat(),
                        valueLabel = "#%06X".format(customWord and 0xFFFFFF),
                        range = 0f..16777215f,
                        steps = 0,
                        hint = stringResource(R.string.settings_custom_word_color),
                        onChange = {
                            customWord = it.toLong() and 0xFFFFFF or 0xFF000000
                            preferences.setCustomWordHighlight(customWord)
                        })
                }
            }

            // Library
            item {
                SettingsSection(title = stringResource(R.string.settings_library_section_title)) {
                    // The library rows only forward taps to the navigation callbacks passed in;
                    // this screen never navigates by itself.
                    SettingsDestination(stringResource(R.string.section_queue), onOpenQueue)
                    SettingsDestination(stringResource(R.string.bookmarks_title), onOpenBookmarks)
                    SettingsDestination(
                        stringResource(R.string.section_pronunciations),
                        onOpenPronunciations
                    )
                    SettingsDestination(stringResource(R.string.section_feeds), onOpenFeeds)
                    // The button only raises the confirmation dialog, and nothing is deleted until
                    // it is confirmed. Passing LocalContentColor gives the button the surrounding
                    // text colour instead of the primary colour that a null tint would use.
                    SettingsAction(
                        label = stringResource(R.string.settings_cache_title),
                        hint = stringResource(R.string.settings_clear_cache_message),
                        actionLabel = stringResource(R.string.settings_clear_cache_button),
                        tint = LocalContentColor.current,
                        onClick = { confirmClearCache = true })
                    // A null summary shows as empty text, which still takes up its top padding.
                    SettingsStatus(cacheSummary.orEmpty())
                }
            }

            // Diagnostics
            item {
                SettingsSection(title = stringResource(R.string.settings_diagnostics_section_title)) {
                    // This switch only stores the choice; it does not touch VocaDiagnostics.
                    SettingsSwitch(
                        label = stringResource(R.string.settings_show_voice_source_title),
                        hint = stringResource(R.string.settings_show_voice_source_message),
                        checked = showTimingSource,
                        action = {
                            showTimingSource = it
                            preferences.setShowTimingSource(it)
                        })

                    // Besides storing the choice, this sets VocaDiagnostics in memory right away,
                    // so the change does not wait for the preference to be read again. start is
                    // given the elapsedRealtime clock only when the switch is turned on; turning
                    // it off just clears the flag.
                    SettingsSwitch(
                        label = stringResource(R.string.settings_anonymous_diagnostics_title),
                        hint = stringResource(R.string.settings_anonymous_diagnostics_message),
                        checked = diagnosticsEnabled,
                        action = { enabled ->
                            diagnosticsEnabled = enabled
                            preferences.setDiagnosticsEnabled(enabled)
                            VocaDiagnostics.enabled = enabled
                            if (enabled) VocaDiagnostics.start(SystemClock.elapsedRealtime())
                        }
                    )
                    // Turning text capture off also calls forgetCapturedSource, while turning it
                    // on only sets the flags.
                    SettingsSwitch(
                        label = stringResource(R.string.settings_anonymous_diagnostics_include_source_title),
                        hint = stringResource(R.string.settings_anonymous_diagnostics_include_source_message),
                        checked = diagnosticsIncludeText,
                        action = { enabled ->
                            diagnosticsIncludeText = enabled
                            preferences.setDiagnosticsIncludeText(enabled)
                            VocaDiagnostics.includeText = enabled
                            if (!enabled) VocaDiagnostics.forgetCapturedSource()
                        }
                    )
                    // The export uses the current include-text switch, which chooses both the
                    // report variant and the file name written below.
                    SettingsAction(
                        label = stringResource(R.string.settings_anonymous_diagnostics_title),
                        hint = stringResource(R.string.settings_anonymous_diagnostics_message),
                        actionLabel = stringResource(R.string.settings_anonymous_diagnostics_export),
                        tint = MaterialTheme.colorScheme.primary,
                        onClick = { shareDiagnosticsLog(context, diagnosticsIncludeText) }
                    )
                    // Copies the include-text switch into capturedSource at the moment of
                    // pressing, before the dialog is shown.
                    SettingsAction(
                        label = stringResource(R.string.settings_anonymous_diagnostics_title),
                        actionLabel = stringResource(R.string.settings_anonymous_diagnostics_send),
                        onClick = {
                            capturedSource = diagnosticsIncludeText
                            sendDiagnosticsDialog = true
                        }
                    )
                }
            }
        }
    }
    // The dialog is composed outside the Scaffold, so it covers the whole screen whenever the flag
    // is set. Confirm clears the flag before calling clearCache, while a tap outside or Cancel
    // only clears it.
    if (confirmClearCache) {
        AlertDialog(
            onDismissRequest = { confirmClearCache = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClearCache = false
                        viewModel.clearCache()
                    }
                ) {
                    Text(stringResource(R.string.action_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearCache = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_clear_cache_title)) },
            text = { Text(stringResource(R.string.settings_clear_cache_message)) }
        )
    }
    // The dialog gets the snapshot, the engine package, the selected voice name and a callback
    // that clears the flag to close it.
    if (sendDiagnosticsDialog) {
        AnonymousDiagnosticsDialog(
            capturedSource,
            voiceState.enginePackage,
            voiceState.selectedVoiceName,
            { sendDiagnosticsDialog = false }
        )
    }
}

/**
 * Groups settings under a divider and a title in the primary colour. Every section starts with a
 * divider, the first one included. content runs in a ColumnScope, so the caller's rows stack
 * vertically inside the padded inner column.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background, RectangleShape),
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Text(
                title,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium
            )
            content()
        }
    }
}

/**
 * Puts the label, an optional help button and the control on one line at least 52 dp tall. The
 * weighted Spacer takes all the free width, which pushes the control to the end while the help
 * button stays right after the label.
 */
@Composable
private fun SettingsRow(
    label: String,
    hint: String? = null,
    control: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label)
        SettingsHint(hint)
        Spacer(Modifier.weight(1f))
        control()
    }
}

@Composable
private fun SettingsSwitch(
    label: String,
    checked: Boolean,
    hint: String? = null,
    action: (Boolean) -> Unit
) {
    SettingsRow(
        label = label,
        hint = hint,
        control = {
            Switch(checked = checked, onCheckedChange = action)
        }
    )
}

/**
 * A generic chip picker that shows one FilterChip per option and wraps onto new lines when the row
 * is full. A chip is highlighted when its value equals selected, so every chip with an equal value
 * is highlighted, and none is if selected is not in the list. Clicking calls onSelect even for the
 * chip that is already selected.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun <T> SettingsChoice(
    label: String,
    options: List<Pair<T, String>>,
    selected: T,
    hint: String? = null,
    onSelect: (T) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label)
            SettingsHint(hint)
        }
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            options.forEach { (value, text) ->
                FilterChip(
                    selected = value == selected,
                    onClick = { onSelect(value) },
                    label = { Text(text) }
                )
            }
        }
    }
}

/**
 * Shows the label and the caller's formatted value on one row, with the Slider at full width
 * underneath. The slider does not keep the value itself: it reports each drag position through
 * onChange, and the thumb moves only when the caller feeds that value back in.
 */
@Composable
private fun SettingsSlider(
    label: String,
    value: Float,
    valueLabel: String,
    range: ClosedFloatingPointRange<Float>,
    steps: Int = 0,
    hint: String? = null,
    onChange: (Float) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        SettingsRow(
            label = label,
            hint = hint,
            control = {
                Text(
                    valueLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        )
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = range,
            steps = steps
        )
    }
}

// A help button that opens the hint text in a dropdown.
@Composable
private fun SettingsHint(text: String?) {
    // With no text there is nothing to show, so no button is composed at all.
    if (text == null) return
    // Each hint keeps its own open flag, so opening one hint leaves the others closed.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.size(36.dp)) {
            Text("?")
        }
        // A tap outside closes the menu, and the text is fixed at 260 dp wide so that long hints
        // wrap onto several lines.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text(
                text = text,
                modifier = Modifier
                    .width(260.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Like SettingsRow, but the label takes the weighted width, so the help button sits next to the
 * action button at the end of the row. A null tint falls back to the primary colour.
 */
@Composable
private fun SettingsAction(
    label: String,
    actionLabel: String,
    tint: Color? = null,
    hint: String? = null,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        SettingsHint(hint)
        TextButton(onClick = onClick) {
            Text(actionLabel, color = tint ?: MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * The whole row is clickable, not only the arrow, and the arrow has no content description because
 * the label already names the target.
 */
@Composable
private fun SettingsDestination(label: String, action: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = action),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Smaller, muted text placed under a control, used for the theme summary and the cache summary.
 */
@Composable
private fun SettingsStatus(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Writes the on-device diagnostics report to the app cache and shares it via the FileProvider.
 */
private fun shareDiagnosticsLog(context: Context, includeSource: Boolean) {
    // The directory is created outside runCatching; mkdirs returns false, without throwing, when
    // the folder already exists.
    val dir = File(context.cacheDir, "diagnostics").apply { mkdirs() }
    // Each variant has its own file name, so a report with text and one without never overwrite
    // each other, and writing the same variant again replaces the earlier file.
    val file = File(
        dir,
        if (includeSource) "voca-diagnostics-with-text.txt" else "voca-diagnostics.txt"
    )
    // Any exception from writing the file, looking up the URI or starting the chooser is caught
    // and discarded, so a failure simply leaves no share sheet on screen.
    runCatching {
        file.writeText(diagnosticsReport(includeSource))

        // getUriForFile succeeds only when this authority matches a FileProvider declared for the
        // package and its paths cover the diagnostics folder; otherwise it throws
        // IllegalArgumentException, which runCatching absorbs.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        // ACTION_SEND with EXTRA_STREAM passes the report as a content URI, and the read-grant
        // flag lets the chosen app open it without any storage permission.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Voca diagnostics")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Wrapping the intent in a chooser makes the user pick a target each time, and
        // FLAG_ACTIVITY_NEW_TASK allows starting it from a context that is not an Activity.
        context.startActivity(
            Intent.createChooser(intent, "Export Voca diagnostics")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
