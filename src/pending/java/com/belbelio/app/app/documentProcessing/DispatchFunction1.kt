/*
 * Routes a one-argument call to one of seven handlers, picked by the integer given at
 * construction. Each branch casts the stored receiver and callback to the types its handler
 * expects and passes them on with the argument. Branches share no state, and any value other than
 * 0 to 5, negatives included, falls to the last branch.
 */
package com.belbelio.app.app.documentProcessing

import O.I
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.compose.runtime.MutableState
import com.belbelio.app.domain.reader.NostrCodec
import com.belbelio.app.playback.PlaybackQueueDao_Impl
import com.belbelio.app.playback.PlaybackQueueEntity
import com.belbelio.app.playback.VocaMediaController
import com.belbelio.app.service.PersistenceSequencer
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.ui.designsystem.registerThemeListener
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.v_2
import media.PlaybackItem2
import relay.RelayMessage

/** Generated callback wrapper; the selector picks which target is called. */
class DispatchFunction1(
  @JvmField val `$receiver`: Any?,
  @JvmField val `$arity`: Int,
  @JvmField val callback: Any?,
) : Function1<Any?, Any?> {
  /**
   * The casts run only when invoked, so a receiver, callback or argument of the wrong type throws
   * here, not at construction.
   */
  public override operator fun invoke(p1: Any?): Any? = when (`$arity`) {
    0 -> {
      val callbackTyped = callback as DocumentProcessorTestViewModel
      // The invoke result is whatever handleSelectedDocument returns.
      handleSelectedDocument(`$receiver` as Context, callbackTyped, p1 as Uri)
    }
    1 -> {
      @Suppress("UNCHECKED_CAST")
      val callbackTyped = callback as Map<String, String>
      NostrCodec.renderMentionMatch(`$receiver` as List<*>, callbackTyped, p1 as RelayMessage)
    }
    2 -> {
      @Suppress("UNCHECKED_CAST")
      val callbackTyped = callback as String
      // p1 must be a Continuation<Unit>, which is passed through as the handler's last argument.
      PlaybackQueueDao_Impl.removeDelegate(`$receiver` as PlaybackQueueDao_Impl, callbackTyped,
          p1 as Continuation<Unit>)
    }
    3 -> {
      @Suppress("UNCHECKED_CAST")
      val callbackTyped = callback as List<PlaybackQueueEntity>
      PlaybackQueueDao_Impl.replaceDelegate(`$receiver` as PlaybackQueueDao_Impl, callbackTyped,
          p1 as Continuation<Unit>)
    }
    4 -> {
      val callbackTyped = callback as Bundle
      VocaMediaController.sendCustomCommand(`$receiver` as String, callbackTyped,
          p1 as PlaybackItem2)
    }
    5 -> {
      val callbackTyped = callback as v_2
      // p1 may be null here, since it is cast to a nullable Throwable.
      PersistenceSequencer.removeCompletedJob(`$receiver` as PersistenceSequencer, callbackTyped,
          p1 as Throwable?)
    }
    else -> {
      @Suppress("UNCHECKED_CAST")
      val callbackTyped = callback as MutableState<Any?>
      // The state's value type is erased, so a wrong element type fails only where the value is
      // later read.
      registerThemeListener(`$receiver` as UserPreferences, callbackTyped, p1 as I)
    }
  }
}
