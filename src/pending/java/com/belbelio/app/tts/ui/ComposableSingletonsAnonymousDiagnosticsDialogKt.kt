/*
 * Holds four shared renderers for the diagnostics dialog. Each field is created once when the
 * object loads, by passing a fixed integer key, one singleton renderer object and false to a_2.
 */
package com.belbelio.app.tts.ui

import W.a_2

object `ComposableSingletons$AnonymousDiagnosticsDialogKt` {

    /**
     * Unlike the other three fields, this one is typed f5.c_2, whose renderer takes a scope
     * argument as well as the composer and Int.
     */
    internal val lambda_1: f5.c_2 =
        a_2(-467994701, `ComposableSingletons$AnonymousDiagnosticsDialogKt$1`, false)

    internal val lambda_2: Function2<O.m_2, Int, Unit> =
        a_2(-1452447176, `ComposableSingletons$AnonymousDiagnosticsDialogKt$2`, false)

    internal val lambda_3: Function2<O.m_2, Int, Unit> =
        a_2(1788411593, `ComposableSingletons$AnonymousDiagnosticsDialogKt$3`, false)

    internal val lambda_4: Function2<O.m_2, Int, Unit> =
        a_2(178398486, `ComposableSingletons$AnonymousDiagnosticsDialogKt$4`, false)
}
