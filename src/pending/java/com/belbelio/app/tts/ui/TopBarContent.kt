package com.belbelio.app.tts.ui

import M.k0_2
import M.w_2
import O.m_2
import O.q_2
import W.b_2
import a0.a_2
import a0.p_2
import android.content.Context
import androidx.compose.foundation.layout.d_2
import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.app.ui.MainViewModel
import d2.e_2
import x.C_2
import x.M_2
import x.j0_2

/**
 * Top bar content sized to topBarHeight. Its actions always include bookmarks, playback queue,
 * document picker and settings.
 */
class TopBarContent(
    private val topBarHeight: Float,
    private val contentSource: ContentSource,
    private val viewModel: MainViewModel,
    private val onOpenBookmarks: () -> Unit,
    private val onOpenPlaybackQueue: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val context: Context,
) : (m_2, Int) -> Unit {

    override fun invoke(composer: m_2, changed: Int) {
        // When the change flags equal 2 and D() is true, Q() is called and the body is not emitted
        // again.
        if ((changed and 0xb) == 2) {
            val skippingComposer = composer as q_2
            if (skippingComposer.D()) {
                skippingComposer.Q()
                return
            }
        }
        val windowInsets = C_2()
        val modifier: p_2 = d_2.e(
            a_2.a(
                a0.m_2.a,
                M_2(3, 3)
            ),
            topBarHeight
        )
        w_2.b(
            `ComposableSingletons$MainScreenKt`.INSTANCE.`getLambda_1$app_release`(),
            modifier,
            null,
            b_2.c(
                -903593910,
                { _: j0_2, actionsComposer: m_2, actionsChanged: Int ->
                    if ((actionsChanged and 0x51) == 16) {
                        val skippingComposer = actionsComposer as q_2
                        if (skippingComposer.D()) {
                            skippingComposer.Q()
                            return@c
                        }
                    }
                    val currentComposer = actionsComposer as q_2
                    // W(1218959832) and the q(false) after the if both run whether or not the edit
                    // button is added, so they always pair up.
                    currentComposer.W(1218959832)
                    // Editing the current source is offered only for full-text TTS content.
                    if (contentSource == ContentSource.FULL_TEXT_TTS) {
                        k0_2.h(
                            { viewModel.editCurrentSource() },
                            null, false, null, null,
                            `ComposableSingletons$MainScreenKt`.INSTANCE.`getLambda_2$app_release`(),
                            currentComposer, 196608, 30
                        )
                    }
                    currentComposer.q(false)
                    val singletons = `ComposableSingletons$MainScreenKt`.INSTANCE
                    k0_2.h(
                        onOpenBookmarks,
                        null, false, null, null,
                        singletons.`getLambda_3$app_release`(),
                        currentComposer, 196608, 30
                    )

                    k0_2.h(
                        onOpenPlaybackQueue,
                        null, false, null, null,
                        singletons.`getLambda_4$app_release`(),
                        currentComposer, 196608, 30
                    )

                    k0_2.h(
                        {
                            // e_2.q() runs before the picker action is sent to the view model.
                            e_2.q()
                            viewModel.onAction(context, MainAction.TriggerDocumentPicker)
                        },
                        null, false, null, null,
                        singletons.`getLambda_5$app_release`(),
                        currentComposer, 196608, 30
                    )

                    k0_2.h(
                        onOpenSettings,
                        null, false, null, null,
                        singletons.`getLambda_6$app_release`(),
                        currentComposer, 196608, 30
                    )
                },
                composer
            ),
            windowInsets,
            null,
            composer,
            3078,
            100
        )
    }
}
