/*
 * Wraps one private SharedPreferences store with typed getters and setters for the reader's theme,
 * text layout, diagnostics, per-voice speech timing measurements, custom colors, playback gain,
 * footnote handling and the last playback position. Each getter applies the same defaults, clamps
 * or enum fallbacks as its setter, so a missing, out-of-range or unknown stored value still gives
 * a usable result. Setters write through apply(), so the new value is visible in memory at once
 * while the disk write happens later. Per-voice values live under a base key plus ':' and the
 * voice key, and the speech unit setter also updates a shared global value. The property forms and
 * listener helpers use the same store and keep no state of their own.
 */
package com.belbelio.app.tts.data.prefs

import android.content.Context
import android.content.SharedPreferences

import com.belbelio.app.domain.importing.FootnoteHandling

import kotlin.math.roundToInt

/**
 * ユーザー設定をシンプルに管理するクラス。
 */
class UserPreferences(context: Context) {
    /**
     * Every accessor below reads and writes this single store. MODE_PRIVATE limits it to this app,
     * and PREFS_NAME must stay fixed or earlier saved settings are no longer found.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // --- Theme & Display ---
    fun getCurrentTheme(): VocaTheme {
        // getString is typed as nullable, so the elvis keeps the name non-null. A missing key
        // already gets the AMOLED_DARK name from the default argument.
        val name = prefs.getString(KEY_CURRENT_THEME, VocaTheme.AMOLED_DARK.name) ?: VocaTheme.AMOLED_DARK.name
        return try {
            // valueOf throws for a stored name that matches no VocaTheme constant, and the catch
            // turns that into AMOLED_DARK instead of a crash.
            VocaTheme.valueOf(name)
        } catch (e: Exception) {
            VocaTheme.AMOLED_DARK
        }
    }
    fun setCurrentTheme(theme: VocaTheme) = prefs.edit().putString(KEY_CURRENT_THEME, theme.name).apply()

    /**
     * The value is clamped on read as well as on write, so a stored 40 reads back as 32 and a
     * stored 8 as 12, whatever wrote it.
     */
    fun getFontSize(): Float = prefs.getFloat(KEY_FONT_SIZE, DEFAULT_FONT_SIZE).coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)
    fun setFontSize(size: Float) = prefs.edit()
        .putFloat(KEY_FONT_SIZE, size.coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE))
        .apply()

    /**
     * This uses the same double clamp as font size, here 1.0 through 2.0, and the default 1.15
     * lies inside that range.
     */
    fun getLineSpacing(): Float = prefs.getFloat(KEY_LINE_SPACING, DEFAULT_LINE_SPACING).coerceIn(MIN_LINE_SPACING, MAX_LINE_SPACING)
    fun setLineSpacing(spacing: Float) = prefs.edit()
        .putFloat(KEY_LINE_SPACING, spacing.coerceIn(MIN_LINE_SPACING, MAX_LINE_SPACING))
        .apply()

    /**
     * reassertJustifiedTextOnce at the end of the class can force this key back to true one time.
     */
    fun isJustifiedTextEnabled(): Boolean = prefs.getBoolean(KEY_JUSTIFIED_TEXT, DEFAULT_JUSTIFIED_TEXT)
    fun setJustifiedTextEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_JUSTIFIED_TEXT, enabled).apply()

    fun getFontFamily(): FontFamily {
        val name = prefs.getString(KEY_FONT_FAMILY, DEFAULT_FONT_FAMILY.name)
        return try {
            // A null from getString falls back to the default's name, and an unknown name makes
            // valueOf throw, which the catch maps to SYSTEM.
            FontFamily.valueOf(name ?: DEFAULT_FONT_FAMILY.name)
        } catch (e: Exception) {
            DEFAULT_FONT_FAMILY
        }
    }

    fun setFontFamily(fontFamily: FontFamily) {
        prefs.edit().putString(KEY_FONT_FAMILY, fontFamily.name).apply()
    }

    /**
     * Unlike the full-screen, image and diagnostics switches, dark mode defaults to true when it
     * was never saved.
     */
    fun isDarkModeEnabled(): Boolean = prefs.getBoolean(KEY_DARK_MODE, true)
    fun setDarkModeEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_DARK_MODE, enabled).apply()

    fun isFullScreenReaderEnabled(): Boolean = prefs.getBoolean(KEY_FULL_SCREEN_READER, false)
    fun setFullScreenReaderEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_FULL_SCREEN_READER, enabled).apply()

    fun isAutoLoadImagesEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_LOAD_IMAGES, false)
    fun setAutoLoadImagesEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_AUTO_LOAD_IMAGES, enabled).apply()

    /**
     * Unknown or missing names fall back to TOP, following the same pattern as the theme getter.
     */
    fun getFollowAnchor(): ReaderFollowAnchor {
        val name = prefs.getString(KEY_FOLLOW_ANCHOR, ReaderFollowAnchor.TOP.name) ?: ReaderFollowAnchor.TOP.name
        return try {
            ReaderFollowAnchor.valueOf(name)
        } catch (e: Exception) {
            ReaderFollowAnchor.TOP
        }
    }
    fun setFollowAnchor(anchor: ReaderFollowAnchor) = prefs.edit().putString(KEY_FOLLOW_ANCHOR, anchor.name).apply()

    // Diagnostics controls
    fun getDiagnosticsEnabled(): Boolean = prefs.getBoolean(KEY_DIAGNOSTICS, false)
    /**
     * Diagnostics and its include-text switch are stored independently, and nothing here makes
     * include-text depend on diagnostics being on.
     */
    fun setDiagnosticsEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_DIAGNOSTICS, enabled).apply()
    fun getDiagnosticsIncludeText(): Boolean = prefs.getBoolean(KEY_DIAGNOSTICS_TEXT, false)
    fun setDiagnosticsIncludeText(enabled: Boolean) = prefs.edit().putBoolean(KEY_DIAGNOSTICS_TEXT, enabled).apply()

    fun getShowTimingSource(): Boolean = prefs.getBoolean(KEY_SHOW_TIMING_SOURCE, false)
    fun setShowTimingSource(enabled: Boolean) = prefs.edit().putBoolean(KEY_SHOW_TIMING_SOURCE, enabled).apply()

    // voice が単語タイミングをレポートするかの per-voice-key verdict（未記録なら null）
    fun setWordTimingVerdict(voiceKey: String, reportsWordTiming: Boolean) = prefs.edit().putBoolean(KEY_WORD_TIMING_VERDICT_PREFIX + voiceKey, reportsWordTiming).apply()
    /**
     * contains is checked first so that an unrecorded voice returns null rather than the false
     * default. Example: after setWordTimingVerdict("v1", false), v1 reads false and an unseen v2
     * reads null.
     */
    fun getWordTimingVerdict(voiceKey: String): Boolean? = if (prefs.contains(KEY_WORD_TIMING_VERDICT_PREFIX + voiceKey)) prefs.getBoolean(KEY_WORD_TIMING_VERDICT_PREFIX + voiceKey, false) else null

    // speech lane が描画可能かの per-voice-key verdict（未記録なら null）
    fun setSpeechLaneVerdict(voiceKey: String, renderable: Boolean) = prefs.edit().putBoolean(KEY_SPEECH_LANE_VERDICT_PREFIX + voiceKey, renderable).apply()
    /**
     * The true default is never reached, because contains has already confirmed that the key
     * exists.
     */
    fun getSpeechLaneVerdict(voiceKey: String): Boolean? = if (prefs.contains(KEY_SPEECH_LANE_VERDICT_PREFIX + voiceKey)) prefs.getBoolean(KEY_SPEECH_LANE_VERDICT_PREFIX + voiceKey, true) else null

    // per-voice-key の speech 単位計測値。保存時は global 値も更新する。
    // per-voice-key 記録が無い時だけ global 値に fall back する。
    fun setMeasuredSpeechUnitMs(voiceKey: String, value: Double) = prefs.edit()
        .putFloat(KEY_MEASURED_SPEECH_UNIT_MS + ":" + voiceKey, value.toFloat())
        .putFloat(KEY_MEASURED_SPEECH_UNIT_MS, value.toFloat())
        .apply()

    /**
     * Values are stored as Float, so the Double given to the setter loses precision. Example:
     * after setMeasuredSpeechUnitMs("a", 30.0), voice a reads 30.0, and an unmeasured voice b also
     * reads 30.0 through the global key. With no saves at all, b reads 22.0.
     */
    fun getMeasuredSpeechUnitMs(voiceKey: String): Double {
        // -1 marks a missing key, and any stored value of 0 or below is also treated as missing
        // and falls back.
        val perVoice = prefs.getFloat(KEY_MEASURED_SPEECH_UNIT_MS + ":" + voiceKey, -1f)
        if (perVoice > 0f) return perVoice.toDouble()
        return getMeasuredSpeechUnitMs() // per-voice-key 記録無し → global 値に fall back
    }

    /**
     * voiceKey の per-voice-key 自己計測が存在するか。
     * getMeasuredSpeechUnitMs は記録の無い voiceKey で global 値に fall back するため、
     * それと区別できるようにする。
     */
    fun hasMeasuredSpeechUnitMs(voiceKey: String): Boolean = prefs.getFloat(KEY_MEASURED_SPEECH_UNIT_MS + ":" + voiceKey, -1f) > 0f

    /**
     * The global value is whatever the most recent per-voice save wrote, whichever voice it was
     * for, and it is 22 when no voice has been measured yet.
     */
    fun getMeasuredSpeechUnitMs(): Double = prefs.getFloat(KEY_MEASURED_SPEECH_UNIT_MS, 22f).toDouble()

    // per-voice-key の pause 単位計測値。
    fun setMeasuredPauseUnitMs(voiceKey: String, value: Double) = prefs.edit()
        .putFloat(KEY_MEASURED_PAUSE_UNIT_MS + ":" + voiceKey, value.toFloat())
        .apply()

    fun getMeasuredPauseUnitMs(voiceKey: String): Double? {
        // Returns null for a missing key and also for a stored 0 or negative value, so a saved 0.0
        // reads back as null. getMeasuredOnsetMs differs here by accepting 0.
        val raw = prefs.getFloat(KEY_MEASURED_PAUSE_UNIT_MS + ":" + voiceKey, -1f).toDouble()
        return if (raw <= 0.0) null else raw
    }

    // fitted pause 単位の per-voice-key 永続化。
    fun setFittedPauseUnitMs(voiceKey: String, value: Double) = prefs.edit()
        .putFloat(KEY_FITTED_PAUSE_UNIT_MS + ":" + voiceKey, value.toFloat())
        .apply()

    /**
     * Fitted values use their own key family, separate from the measured pause unit, with the same
     * rule that only values above 0 count.
     */
    fun getFittedPauseUnitMs(voiceKey: String): Double? {
        val raw = prefs.getFloat(KEY_FITTED_PAUSE_UNIT_MS + ":" + voiceKey, -1f).toDouble()
        return if (raw <= 0.0) null else raw
    }

    // === カスタムテーマの取得・保存 ===

    fun getCustomBackgroundColor(): Long = prefs.getLong(KEY_CUSTOM_BACKGROUND_COLOR, 0xFF000000L)
    /**
     * Colors are stored as raw Long values and returned exactly as saved, with no range check.
     * Each getter's literal is used until the user saves a value.
     */
    fun setCustomBackgroundColor(color: Long) = prefs.edit().putLong(KEY_CUSTOM_BACKGROUND_COLOR, color).apply()

    fun getCustomTextColor(): Long = prefs.getLong(KEY_CUSTOM_TEXT_COLOR, 0xFFFFFFFFL)
    fun setCustomTextColor(color: Long) = prefs.edit().putLong(KEY_CUSTOM_TEXT_COLOR, color).apply()

    fun getCustomAccentColor(): Long = prefs.getLong(KEY_CUSTOM_ACCENT_COLOR, 0xFFFFC400L)
    fun setCustomAccentColor(color: Long) = prefs.edit().putLong(KEY_CUSTOM_ACCENT_COLOR, color).apply()

    // ✨ 単語ハイライトのカスタマイズ色を保存・取得
    fun getCustomWordHighlight(): Long = prefs.getLong(KEY_CUSTOM_WORD_HIGHLIGHT, 0xFF6B5A00L)
    fun setCustomWordHighlight(color: Long) = prefs.edit().putLong(KEY_CUSTOM_WORD_HIGHLIGHT, color).apply()

    // ✨ 文単位ハイライトのカスタマイズ色を保存・取得
    fun getCustomSentenceHighlight(): Long = prefs.getLong(KEY_CUSTOM_SENTENCE_HIGHLIGHT, 0xFF2A2400L)
    fun setCustomSentenceHighlight(color: Long) = prefs.edit().putLong(KEY_CUSTOM_SENTENCE_HIGHLIGHT, color).apply()



    // --- Playback ---
    fun setMeasuredOnsetMs(voiceKey: String, value: Double) = prefs.edit()
        .putFloat(KEY_MEASURED_ONSET_MS + ":" + voiceKey, value.toFloat())
        .apply()

    fun getMeasuredOnsetMs(voiceKey: String): Double? {
        val raw = prefs.getFloat(KEY_MEASURED_ONSET_MS + ":" + voiceKey, -1f).toDouble()
        // Only negative values count as absent, so an onset of exactly 0.0 is a valid stored
        // result, while the -1 sentinel returns null.
        return if (raw < 0.0) null else raw
    }
    /**
     * Every read clamps the gain to -30..20 and then rounds it to a whole decibel, so a stored
     * 25.4 reads as 20 and a stored 3.5 as 4.
     */
    fun getPlaybackGainDb(): Float = roundGainDb(
        prefs.getFloat(KEY_PLAYBACK_GAIN_DB, DEFAULT_PLAYBACK_GAIN_DB).coerceIn(MIN_PLAYBACK_GAIN_DB, MAX_PLAYBACK_GAIN_DB)
    )

    /**
     * The setter does the same clamp-then-round before storing. set(-30.4) stores -30, and
     * set(-2.5) stores -2 because roundToInt rounds ties upward.
     */
    fun setPlaybackGainDb(gainDb: Float) = prefs.edit()
        .putFloat(KEY_PLAYBACK_GAIN_DB, roundGainDb(gainDb.coerceIn(MIN_PLAYBACK_GAIN_DB, MAX_PLAYBACK_GAIN_DB)))
        .apply()

    fun getFootnoteHandling(): FootnoteHandling = runCatching {
        // A missing key becomes an empty string, which makes valueOf throw. runCatching turns
        // that, and any unknown stored name, into AFTER_SENTENCE.
        FootnoteHandling.valueOf(prefs.getString(KEY_FOOTNOTE_HANDLING, null) ?: "")
    }.getOrDefault(FootnoteHandling.AFTER_SENTENCE)

    fun setFootnoteHandling(handling: FootnoteHandling) = prefs.edit().putString(KEY_FOOTNOTE_HANDLING, handling.name).apply()

    // --- State Persistence ---
    fun getLastPlaybackPosition(): Pair<String?, Long> {
        // Returns a null URI and position 0 when nothing has been saved, or after
        // clearLastPlaybackPosition.
        return prefs.getString(KEY_LAST_MP3_URI, null) to prefs.getLong(KEY_LAST_POSITION_MS, 0L)
    }

    fun saveLastPlaybackPosition(uri: String, positionMs: Long) {
        // The URI and position go through one editor and one apply, so readers never see a new URI
        // paired with an old position.
        prefs.edit()
            .putString(KEY_LAST_MP3_URI, uri)
            .putLong(KEY_LAST_POSITION_MS, positionMs)
            .apply()
    }

    fun clearLastPlaybackPosition() {
        // Both keys are removed in one edit, which leaves the getter to return its null and 0
        // defaults.
        prefs.edit().remove(KEY_LAST_MP3_URI).remove(KEY_LAST_POSITION_MS).apply()
    }

    // --- Property forms of the getters and setters above, for callers that use property syntax ---
    @get:JvmName("currentThemeValue") @set:JvmName("currentThemeValue")
    var currentTheme: VocaTheme get() = getCurrentTheme(); set(value) { setCurrentTheme(value) }
    /**
     * Each property only forwards to the matching function. The JvmName is needed because a
     * property named fontSize would otherwise compile to a getFontSize() method that clashes on
     * the JVM with the explicit function of that name.
     */
    @get:JvmName("fontSizeValue") val fontSize: Float get() = getFontSize()
    @get:JvmName("lineSpacingValue") val lineSpacing: Float get() = getLineSpacing()
    /**
     * The property has the same Kotlin name as the function isJustifiedTextEnabled(), and the
     * JvmName keeps their JVM methods apart.
     */
    @get:JvmName("justifiedTextEnabledValue") val isJustifiedTextEnabled: Boolean get() = isJustifiedTextEnabled()
    @get:JvmName("fontFamilyValue") val fontFamily: FontFamily get() = getFontFamily()
    @get:JvmName("followAnchorValue") val followAnchor: ReaderFollowAnchor get() = getFollowAnchor()
    @get:JvmName("diagnosticsEnabledValue") @set:JvmName("diagnosticsEnabledValue")
    var diagnosticsEnabled: Boolean get() = getDiagnosticsEnabled(); set(value) { setDiagnosticsEnabled(value) }
    @get:JvmName("diagnosticsIncludeTextValue") @set:JvmName("diagnosticsIncludeTextValue")
    var diagnosticsIncludeText: Boolean get() = getDiagnosticsIncludeText(); set(value) { setDiagnosticsIncludeText(value) }
    @get:JvmName("showTimingSourceValue") @set:JvmName("showTimingSourceValue")
    var showTimingSource: Boolean get() = getShowTimingSource(); set(value) { setShowTimingSource(value) }
    @get:JvmName("customBackgroundColorValue") @set:JvmName("customBackgroundColorValue")
    var customBackgroundColor: Long get() = getCustomBackgroundColor(); set(value) { setCustomBackgroundColor(value) }
    @get:JvmName("customTextColorValue") @set:JvmName("customTextColorValue")
    var customTextColor: Long get() = getCustomTextColor(); set(value) { setCustomTextColor(value) }
    @get:JvmName("customAccentColorValue") @set:JvmName("customAccentColorValue")
    var customAccentColor: Long get() = getCustomAccentColor(); set(value) { setCustomAccentColor(value) }
    @get:JvmName("customWordHighlightValue") @set:JvmName("customWordHighlightValue")
    var customWordHighlight: Long get() = getCustomWordHighlight(); set(value) { setCustomWordHighlight(value) }
    @get:JvmName("customSentenceHighlightValue") @set:JvmName("customSentenceHighlightValue")
    var customSentenceHighlight: Long get() = getCustomSentenceHighlight(); set(value) { setCustomSentenceHighlight(value) }
    @get:JvmName("footnoteHandlingValue") val footnoteHandling: FootnoteHandling get() = getFootnoteHandling()

    // --- Listener Helpers ---
    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // SharedPreferences holds registered listeners only weakly, so the caller must keep its
        // own reference or callbacks may stop. The key a listener receives can be compared with
        // the public KEY_ constants.
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // Pass the same listener instance that was registered.
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        private const val PREFS_NAME = "voca_app_prefs"

        // Theme & Display Keys
        const val KEY_CURRENT_THEME = "current_theme"
        /**
         * These strings are the stored key names, so changing one makes values saved under the old
         * name unreadable. Outside change listeners can match only the public keys.
         */
        private const val KEY_FONT_SIZE = "font_size"
        private const val KEY_LINE_SPACING = "line_spacing"
        const val KEY_JUSTIFIED_TEXT = "justified_text"
        private const val KEY_FONT_FAMILY = "font_family"
        private const val KEY_DARK_MODE = "dark_mode"
        const val KEY_FULL_SCREEN_READER = "full_screen_reader"
        const val KEY_AUTO_LOAD_IMAGES = "auto_load_images"
        const val KEY_FOLLOW_ANCHOR = "follow_anchor"
        const val KEY_DIAGNOSTICS = "diagnostics_enabled"
        const val KEY_DIAGNOSTICS_TEXT = "diagnostics_include_text"
        const val KEY_SHOW_TIMING_SOURCE = "show_timing_source"
        /**
         * Prefix keys already end in ':' and get the voice key appended directly.
         */
        private const val KEY_WORD_TIMING_VERDICT_PREFIX = "word_timing_verdict:"
        private const val KEY_SPEECH_LANE_VERDICT_PREFIX = "speech_lane_verdict:"
        /**
         * The measured, fitted and onset keys have no trailing ':', so their accessors add ':' and
         * the voice key. The bare measured speech key also serves as the global value.
         */
        const val KEY_MEASURED_SPEECH_UNIT_MS = "measured_speech_unit_ms_v6"
        const val KEY_MEASURED_PAUSE_UNIT_MS = "measured_pause_unit_ms"
        const val KEY_FITTED_PAUSE_UNIT_MS = "fitted_pause_unit_ms_v2"

        // カスタムテーマ用のキー
        const val KEY_CUSTOM_BACKGROUND_COLOR = "custom_bg_color"
        const val KEY_CUSTOM_TEXT_COLOR = "custom_text_color"
        const val KEY_CUSTOM_ACCENT_COLOR = "custom_accent_color"
        const val KEY_CUSTOM_WORD_HIGHLIGHT = "custom_word_highlight"
        const val KEY_CUSTOM_SENTENCE_HIGHLIGHT = "custom_sentence_highlight"
        /**
         * This is the base key for per-voice onset measurements, although it sits among the color
         * keys.
         */
        const val KEY_MEASURED_ONSET_MS = "measured_utterance_onset_ms_v2"

        // Playback Keys
        const val KEY_FOOTNOTE_HANDLING = "footnote_handling"
        const val KEY_PLAYBACK_GAIN_DB = "playback_gain_db"

        // State Persistence Keys
        private const val KEY_LAST_MP3_URI = "last_mp3_uri"
        private const val KEY_LAST_POSITION_MS = "last_position_ms"

        // Defaults
        const val MIN_FONT_SIZE = 12f
        /**
         * These bounds apply on both read and write of the font size, and the default must lie
         * inside them.
         */
        const val MAX_FONT_SIZE = 32f
        const val DEFAULT_FONT_SIZE = 16f
        const val MIN_LINE_SPACING = 1.0f
        const val MAX_LINE_SPACING = 2.0f
        const val DEFAULT_LINE_SPACING = 1.15f
        const val DEFAULT_JUSTIFIED_TEXT = true
        private val DEFAULT_FONT_FAMILY = FontFamily.SYSTEM
        /**
         * Gain bounds in decibels, used by the clamp in both the gain getter and the gain setter.
         */
        const val MIN_PLAYBACK_GAIN_DB = -30f
        const val MAX_PLAYBACK_GAIN_DB = 20f
        const val DEFAULT_PLAYBACK_GAIN_DB = 0f
        /**
         * This flag key is read and written only by reassertJustifiedTextOnce.
         */
        private const val KEY_JUSTIFIED_REASSERTED = "justified_text_reasserted_v1"
    }

    // 両端揃えを一度だけ有効に戻す（実施済みフラグで二度目以降は何もしない）
    fun reassertJustifiedTextOnce() {
        // The flag and the forced true are written in one edit, so after the first call a later
        // choice to turn justification off is kept.
        if (prefs.getBoolean(KEY_JUSTIFIED_REASSERTED, false)) return
        prefs.edit()
            .putBoolean(KEY_JUSTIFIED_TEXT, true)
            .putBoolean(KEY_JUSTIFIED_REASSERTED, true)
            .apply()
    }
}

/**
 * Gains are kept in whole decibels: 4.6 becomes 5 and -2.4 becomes -2.
 */
internal fun roundGainDb(gainDb: Float): Float = gainDb.roundToInt().toFloat()
