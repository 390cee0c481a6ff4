/*
 * Holds twenty-one fixed composable bodies for the main screen. Each one is kept once in a
 * read-only field of a singleton object, so every read returns the same function value. Each field
 * is built by passing a distinct integer, a body reference and false to a_2. Every body tests its
 * $changed flags against the composer's skipping state, then either passes one literal label and
 * the composer to b3_2.b or skips to its group end. lambda_7Body and lambda_8Body also take a
 * RowScope receiver.
 */
package com.belbelio.app.tts.ui

import M.b3_2
import W.a_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

/**
 * Fields are set in declaration order the first time the object is touched and, being vals, never
 * change afterwards.
 */
internal object `ComposableSingletons$MainScreenKt` {
	/**
	 * The first integer differs in every field while the trailing false is the same in all; the
	 * body reference pairs each field with the body function of the same number.
	 */
	internal val lambda_1: Function2<Composer?, Int, Unit> = a_2(-763794657, `ComposableSingletons$MainScreenKt`::lambda_1Body, false)
	internal val lambda_2: Function2<Composer?, Int, Unit> = a_2(1596692818, `ComposableSingletons$MainScreenKt`::lambda_2Body, false)
	internal val lambda_3: Function2<Composer?, Int, Unit> = a_2(1512810573, `ComposableSingletons$MainScreenKt`::lambda_3Body, false)
	internal val lambda_4: Function2<Composer?, Int, Unit> = a_2(-307051786, `ComposableSingletons$MainScreenKt`::lambda_4Body, false)
	internal val lambda_5: Function2<Composer?, Int, Unit> = a_2(351331093, `ComposableSingletons$MainScreenKt`::lambda_5Body, false)
	internal val lambda_6: Function2<Composer?, Int, Unit> = a_2(1009713972, `ComposableSingletons$MainScreenKt`::lambda_6Body, false)
	/**
	 * Typed Function3 because lambda_7Body takes a RowScope receiver ahead of the composer and
	 * flags, so this value only fits a slot that supplies all three.
	 */
	internal val lambda_7: Function3<RowScope, Composer?, Int, Unit> = a_2(-122316065, `ComposableSingletons$MainScreenKt`::lambda_7Body, false)
	/**
	 * Its body passes the same Close text as lambda_7, yet it stays a separate field with its own
	 * integer.
	 */
	internal val lambda_8: Function3<RowScope, Composer?, Int, Unit> = a_2(-340270702, `ComposableSingletons$MainScreenKt`::lambda_8Body, false)
	internal val lambda_9: Function2<Composer?, Int, Unit> = a_2(1718457806, `ComposableSingletons$MainScreenKt`::lambda_9Body, false)
	internal val lambda_10: Function2<Composer?, Int, Unit> = a_2(845542981, `ComposableSingletons$MainScreenKt`::lambda_10Body, false)
	internal val lambda_11: Function2<Composer?, Int, Unit> = a_2(-1314785423, `ComposableSingletons$MainScreenKt`::lambda_11Body, false)
	internal val lambda_12: Function2<Composer?, Int, Unit> = a_2(-1086094360, `ComposableSingletons$MainScreenKt`::lambda_12Body, false)
	internal val lambda_13: Function2<Composer?, Int, Unit> = a_2(471109946, `ComposableSingletons$MainScreenKt`::lambda_13Body, false)
	internal val lambda_14: Function2<Composer?, Int, Unit> = a_2(1608189241, `ComposableSingletons$MainScreenKt`::lambda_14Body, false)
	internal val lambda_15: Function2<Composer?, Int, Unit> = a_2(1166706362, `ComposableSingletons$MainScreenKt`::lambda_15Body, false)
	internal val lambda_16: Function2<Composer?, Int, Unit> = a_2(-1496383083, `ComposableSingletons$MainScreenKt`::lambda_16Body, false)
	internal val lambda_17: Function2<Composer?, Int, Unit> = a_2(1832363610, `ComposableSingletons$MainScreenKt`::lambda_17Body, false)
	/**
	 * lambda_18 through lambda_21 all wrap bodies that pass Select; each still has its own body
	 * function and integer.
	 */
	internal val lambda_18: Function2<Composer?, Int, Unit> = a_2(976073603, `ComposableSingletons$MainScreenKt`::lambda_18Body, false)
	internal val lambda_19: Function2<Composer?, Int, Unit> = a_2(-303928215, `ComposableSingletons$MainScreenKt`::lambda_19Body, false)
	internal val lambda_20: Function2<Composer?, Int, Unit> = a_2(-807583059, `ComposableSingletons$MainScreenKt`::lambda_20Body, false)
	internal val lambda_21: Function2<Composer?, Int, Unit> = a_2(1089466344, `ComposableSingletons$MainScreenKt`::lambda_21Body, false)

	/**
	 * Mask 11 keeps bits 0, 1 and 3 of $changed, and the body is skipped only when those bits
	 * equal exactly 2 and the composer is skipping. For example, $changed = 2 gives 2 and 11 = 2,
	 * so a skipping composer skips; $changed = 3 gives 3, so the label is passed on even while
	 * skipping.
	 */
	private fun lambda_1Body(`$composer`: Composer?, `$changed`: Int): Unit {
		// Because || short-circuits, skipping is read only when the masked bits equal 2; only in
		// that case does the !! throw NullPointerException on a null composer, while other flag
		// values hand the composer to b3_2.b as it is.
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		// Only the label differs between bodies; the other arguments, including 6, 0 and 131070
		// after the composer, are the same in every call in this object.
		b3_2.b("Run standalone repeat check", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		// Keeps what this group produced on the previous pass instead of running the body again,
		// which is consistent because the label is a fixed literal.
		`$composer`!!.skipToGroupEnd()
	}
	// An explicit Unit matches the Function2 result type declared by the field.
	return Unit
	}

	private fun lambda_2Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Run standalone branch check", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	private fun lambda_3Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Run standalone stress benchmark", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	private fun lambda_4Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Run standalone bookshelf refresh benchmark", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	private fun lambda_5Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Run standalone synthetic benchmark", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	/**
	 * Passes Run parser roundtrip check, the last of the six labels starting with Run at the top
	 * of the object.
	 */
	private fun lambda_6Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Run parser roundtrip check", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	/**
	 * The RowScope receiver comes first, so the flags use mask 81 (bits 0, 4 and 6) and expected
	 * value 16, which is 2 shifted left three bits. For example, $changed = 16 gives 16 and 81 =
	 * 16, so a skipping composer skips; $changed = 80 gives 80, so Close is passed on.
	 */
	private fun lambda_7Body(`$this$TextButton`: RowScope, `$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 81 != 16 || !`$composer`!!.skipping) {
		b3_2.b("Close", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	/**
	 * Identical in flow and label to lambda_7Body, including the 81 and 16 test.
	 */
	private fun lambda_8Body(`$this$TextButton`: RowScope, `$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 81 != 16 || !`$composer`!!.skipping) {
		b3_2.b("Close", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	/**
	 * lambda_9Body through lambda_11Body form a set passing System, Light and Dark in that order,
	 * each tested with mask 11.
	 */
	private fun lambda_9Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("System", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	private fun lambda_10Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Light", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	private fun lambda_11Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Dark", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	/**
	 * Passes Close like lambda_7Body and lambda_8Body but takes no RowScope receiver, so it uses
	 * mask 11 and fits a Function2 slot.
	 */
	private fun lambda_12Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Close", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	private fun lambda_13Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Back", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	/**
	 * Passes Library; with a composer that is not skipping, any $changed value reaches b3_2.b.
	 */
	private fun lambda_14Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Library", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	private fun lambda_15Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Add book", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	private fun lambda_16Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Customize", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	private fun lambda_17Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Archive", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	/**
	 * First of four bodies passing Select; only the integer given to a_2 in its field tells it
	 * apart from lambda_19Body to lambda_21Body.
	 */
	private fun lambda_18Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Select", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	private fun lambda_19Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Select", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	private fun lambda_20Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Select", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}

	/**
	 * Last of the four Select bodies, with the same mask 11 test as the others.
	 */
	private fun lambda_21Body(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Select", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}
}
