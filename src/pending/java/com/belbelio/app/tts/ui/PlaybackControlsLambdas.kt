/*
 * Gathers thirty-two playback-control composables into the fields of one object. Each field stores
 * its target object directly, with no wrapping lambda. Seven fields take a RowScope and so fit row
 * content slots: lambda20, 22, 24, 25, 27, 28 and 32. All other fields take no parameters.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each val is set once when the object initializes and is never reassigned.
 */
internal object PlaybackControlsLambdas {
    /**
     * Field numbers do not follow object numbers. For example, lambda2 is PlaybackControlsLambda12
     * and lambda17 is CustomDurationLabel, so check each field's target before reusing it.
     */
    internal val lambda1: @Composable () -> Unit = PlaybackControlsLambda1
    internal val lambda2: @Composable () -> Unit = PlaybackControlsLambda12
    /**
     * From lambda3 through lambda9, the fields point to targets 23 and then 27 through 32.
     */
    internal val lambda3: @Composable () -> Unit = PlaybackControlsLambda23
    internal val lambda4: @Composable () -> Unit = PlaybackControlsLambda27
    internal val lambda5: @Composable () -> Unit = PlaybackControlsLambda28
    internal val lambda6: @Composable () -> Unit = PlaybackControlsLambda29
    internal val lambda7: @Composable () -> Unit = PlaybackControlsLambda30
    internal val lambda8: @Composable () -> Unit = PlaybackControlsLambda31
    internal val lambda9: @Composable () -> Unit = PlaybackControlsLambda32
    /**
     * From here through lambda16, the target number is the field number minus eight. For example,
     * lambda10 points to 2.
     */
    internal val lambda10: @Composable () -> Unit = PlaybackControlsLambda2
    internal val lambda11: @Composable () -> Unit = PlaybackControlsLambda3
    internal val lambda12: @Composable () -> Unit = PlaybackControlsLambda4
    internal val lambda13: @Composable () -> Unit = PlaybackControlsLambda5
    internal val lambda14: @Composable () -> Unit = PlaybackControlsLambda6
    internal val lambda15: @Composable () -> Unit = PlaybackControlsLambda7
    internal val lambda16: @Composable () -> Unit = PlaybackControlsLambda8
    internal val lambda17: @Composable () -> Unit = CustomDurationLabel
    /**
     * lambda18 and lambda19 return to the minus-eight pattern, with targets 10 and 11.
     */
    internal val lambda18: @Composable () -> Unit = PlaybackControlsLambda10
    internal val lambda19: @Composable () -> Unit = PlaybackControlsLambda11
    /**
     * From here through lambda29, the target number is the field number minus seven. For example,
     * lambda20 points to 13.
     */
    internal val lambda20: @Composable (RowScope) -> Unit = PlaybackControlsLambda13
    internal val lambda21: @Composable () -> Unit = PlaybackControlsLambda14
    internal val lambda22: @Composable (RowScope) -> Unit = PlaybackControlsLambda15
    internal val lambda23: @Composable () -> Unit = PlaybackControlsLambda16
    internal val lambda24: @Composable (RowScope) -> Unit = PlaybackControlsLambda17
    internal val lambda25: @Composable (RowScope) -> Unit = PlaybackControlsLambda18
    internal val lambda26: @Composable () -> Unit = PlaybackControlsLambda19
    internal val lambda27: @Composable (RowScope) -> Unit = PlaybackControlsLambda20
    internal val lambda28: @Composable (RowScope) -> Unit = PlaybackControlsLambda21
    internal val lambda29: @Composable () -> Unit = PlaybackControlsLambda22
    /**
     * lambda30 through lambda32 point to 24, 25 and 26, because lambda3 already holds target 23.
     */
    internal val lambda30: @Composable () -> Unit = PlaybackControlsLambda24
    internal val lambda31: @Composable () -> Unit = PlaybackControlsLambda25
    internal val lambda32: @Composable (RowScope) -> Unit = PlaybackControlsLambda26
}
