/*
 * Serves as one Function0 for many values that need no captured state, chosen only by kind. The
 * values are serializers for seven navigation routes, for the speech role and for the playback
 * kind, two time readings, a default playback service value, a bookmark query state and the
 * default reader colors. Nothing is captured, so each invoke returns the delegated call's result
 * directly.
 */
package com.belbelio.app.app.navigation;

import com.belbelio.app.diagnostics.AnonymousDiagnosticsSender;
import com.belbelio.app.diagnostics.VocaDiagnostics;
import com.belbelio.app.domain.importing.SpeechRole;
import com.belbelio.app.playback.PlaybackKind;
import com.belbelio.app.service.VocaPlaybackService;
import com.belbelio.app.ui.components.BookmarkComponentsKt;
import com.belbelio.app.ui.designsystem.ThemeKt;

import kotlin.jvm.functions.Function0;

public final class AppDestinationSupplier implements Function0 {
   // selects which lambda body invoke() runs
   public final int kind;

   public AppDestinationSupplier(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke() {
      // Kinds 0 to 6 return route serializers, and 9 and 10 return the other two serializers.
      // Kinds 7 and 8 call the two time helpers. Any kind above 12, or below 0, returns the
      // default reader colors.
      switch(this.kind) {
      case 0:
         return AppDestinations.BookmarksRoute.createSerializer();
      case 1:
         return AppDestinations.DocumentProcessorTestRoute.createSerializer();
      case 2:
         return AppDestinations.FeedInboxRoute.createSerializer();
      case 3:
         return AppDestinations.PronunciationRoute.createSerializer();
      case 4:
         return AppDestinations.QueueRoute.createSerializer();
      case 5:
         return AppDestinations.SettingsRoute.createSerializer();
      case 6:
         return AppDestinations.VoiceMemoryRoute.createSerializer();
      case 7:
         return AnonymousDiagnosticsSender.currentUnixSeconds();
      case 8:
         return VocaDiagnostics.currentTimeMs();
      case 9:
         return SpeechRole.createSerializer();
      case 10:
         return PlaybackKind.createSerializer();
      case 11:
         return VocaPlaybackService.createDefault();
      case 12:
         return BookmarkComponentsKt.createQueryState();
      default:
         return ThemeKt.getDefaultReaderColors();
      }
   }
}
