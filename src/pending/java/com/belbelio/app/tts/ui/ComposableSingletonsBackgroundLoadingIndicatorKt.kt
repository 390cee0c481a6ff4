/*
 * Holds two shared renderers for the loading indicator. Each is built once at object load from a
 * fixed key and a singleton renderer object.
 */
package com.belbelio.app.tts.ui

import W.a_2

object `ComposableSingletons$BackgroundLoadingIndicatorKt` {

    internal val lambda_1: Function2<O.m_2, Int, Unit> =
        a_2(-650983363, `ComposableSingletons$BackgroundLoadingIndicatorKt$1`, false)

    internal val lambda_2: Function2<O.m_2, Int, Unit> =
        a_2(-1987224820, `ComposableSingletons$BackgroundLoadingIndicatorKt$2`, false)
}
