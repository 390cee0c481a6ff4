/*
 * Wraps a Context as a no-argument Kotlin function whose invoke forwards it to one of two
 * export-request handlers, picked by a caseIndex fixed at construction.
 */
package com.belbelio.app.tts.ui;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class ContextValueProvider implements Function0 {
   // Selects which export action this instance forwards to.
   public final int caseIndex;
   public final Context context;

   public ContextValueProvider(Context context, int caseIndex) {
      this.caseIndex = caseIndex;
      this.context = context;
   }

   @Override
   public final Object invoke() {
      switch (this.caseIndex) {
         case 0:
            return SettingsScreenKt$SettingsScreen$3$1$7$1.onExportLogRequested(this.context);
         // Any caseIndex other than 0, negative values included, falls through to the text-log
         // export.
         default:
            return SettingsScreenKt$SettingsScreen$3$1$7$1.onExportTextLogRequested(this.context);
      }
   }
}
