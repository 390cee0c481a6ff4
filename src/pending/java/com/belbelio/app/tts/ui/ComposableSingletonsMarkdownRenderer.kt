/*
 * Holds four composable bodies for markdown rendering, each kept once in a read-only field of a
 * singleton object and built by passing a distinct integer, a body reference and false to a_2. All
 * four take a RowScope receiver, so every field is a Function3. Every body tests mask 81 against
 * 16 before passing its one label to b3_2.b or skipping to the group end.
 */
package com.belbelio.app.tts.ui

import M.b3_2
import W.a_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

internal object `ComposableSingletons$MarkdownRendererKt` {
	internal val lambda_1: Function3<RowScope, Composer?, Int, Unit> = a_2(-598726616, `ComposableSingletons$MarkdownRendererKt`::loadImageLabel, false)
	internal val lambda_2: Function3<RowScope, Composer?, Int, Unit> = a_2(-456160216, `ComposableSingletons$MarkdownRendererKt`::tryAgainLabel, false)
	internal val lambda_3: Function3<RowScope, Composer?, Int, Unit> = a_2(146242463, `ComposableSingletons$MarkdownRendererKt`::downloadImageLabel, false)
	internal val lambda_4: Function3<RowScope, Composer?, Int, Unit> = a_2(-716014940, `ComposableSingletons$MarkdownRendererKt`::openLinkLabel, false)

	/**
	 * For $changed = 16 with a skipping composer, Load image is not passed on and the previous
	 * group is kept; any other masked value, such as 80 (80 and 81 = 80), makes the body run.
	 */
	private fun loadImageLabel(`$this$TextButton`: RowScope, `$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 81 != 16 || !`$composer`!!.skipping) {
		b3_2.b("Load image", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
		return Unit
	}

	private fun tryAgainLabel(`$this$TextButton`: RowScope, `$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 81 != 16 || !`$composer`!!.skipping) {
		b3_2.b("Try again", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
		return Unit
	}

	private fun downloadImageLabel(`$this$TextButton`: RowScope, `$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 81 != 16 || !`$composer`!!.skipping) {
		b3_2.b("Download image", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
		return Unit
	}

	/**
	 * Same flow for Open link; the composer is dereferenced with !! only when the masked flags
	 * equal 16.
	 */
	private fun openLinkLabel(`$this$TextButton`: RowScope, `$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 81 != 16 || !`$composer`!!.skipping) {
		b3_2.b("Open link", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
		return Unit
	}
}
