/*
 * Keeps twelve composable lambdas as top-level internal values, each created once when the file is
 * initialized, so every use shares one instance. Plain ones take no receiver, and the RowScope
 * ones run as extensions on a row scope. Each body either calls one SettingsScreenContent function
 * or shows a fixed Text label.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal val lambda1: @Composable (() -> Unit) =
    @Composable {
        SettingsScreenContent1()
    }

@Suppress("ktlint:standard:function-naming")
internal val lambda2: @Composable (() -> Unit) =
    @Composable {
        SettingsScreenContent5()
    }

@Suppress("ktlint:standard:function-naming")
internal val lambda3: @Composable (RowScope.() -> Unit) =
    @Composable {
        // The RowScope receiver this is handed on explicitly as the only argument.
        SettingsScreenContent6(this)
    }

@Suppress("ktlint:standard:function-naming")
internal val lambda4: @Composable (RowScope.() -> Unit) =
    @Composable {
        SettingsScreenContent7(this)
    }

@Suppress("ktlint:standard:function-naming")
internal val lambda5: @Composable (RowScope.() -> Unit) =
    @Composable {
        Text("Cancel")
    }

@Suppress("ktlint:standard:function-naming")
internal val lambda6: @Composable (() -> Unit) =
    @Composable {
        Text("Clear document cache?")
    }

@Suppress("ktlint:standard:function-naming")
internal val lambda7: @Composable (() -> Unit) =
    @Composable {
        SettingsScreenContent10()
    }

@Suppress("ktlint:standard:function-naming")
internal val lambda8: @Composable (() -> Unit) =
    @Composable {
        SettingsScreenContent11()
    }

@Suppress("ktlint:standard:function-naming")
internal val lambda9: @Composable (() -> Unit) =
    @Composable {
        SettingsScreenContent12()
    }

@Suppress("ktlint:standard:function-naming")
internal val lambda10: @Composable (() -> Unit) =
    @Composable {
        // Lambda numbers do not follow the called function's number, so find a lambda by its body.
        SettingsScreenContent2()
    }

@Suppress("ktlint:standard:function-naming")
internal val lambda11: @Composable (() -> Unit) =
    @Composable {
        SettingsScreenContent3()
    }

@Suppress("ktlint:standard:function-naming")
internal val lambda12: @Composable (() -> Unit) =
    @Composable {
        SettingsScreenContent4()
    }
