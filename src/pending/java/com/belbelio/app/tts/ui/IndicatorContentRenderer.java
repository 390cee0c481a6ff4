/*
 * Holds three untyped values plus two int words and replays them into one of three content
 * functions when invoked with two arguments. What first, second and third hold depends on
 * caseIndex: case 0 expects a Map and a Function1, case 1 a String and a Function1, and the
 * default two Strings, with third cast per case. invoke's own two arguments go after the stored
 * ones, the second unboxed from Integer.
 */
package com.belbelio.app.tts.ui;

import a0.p_2;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class IndicatorContentRenderer implements Function2 {
   // Selects which content renderer this instance forwards to.
   public final int caseIndex;
   /**
    * Stored as Object so one class can serve every case. A value of the wrong type only fails,
    * with ClassCastException, when invoke casts it.
    */
   public final Object first;
   public final Object second;
   public final Object third;
   public final int flags;
   public final int changed;

   public IndicatorContentRenderer(Object first, Object second, Object third, int flags, int changed, int caseIndex) {
      this.caseIndex = caseIndex;
      this.first = first;
      this.second = second;
      this.third = third;
      this.flags = flags;
      this.changed = changed;
   }

   @Override
   public final Object invoke(Object composerArg, Object flagsArg) {
      switch (this.caseIndex) {
         case 0: {
            O.m_2 composer = (O.m_2)composerArg;
            // Unboxing throws NullPointerException if the second invoke argument is null.
            int recomposeFlags = (Integer)flagsArg;
            Map entries = (Map)this.first;
            Function1 callback = (Function1)this.second;
            int flags = this.flags;
            int changed = this.changed;
            return BackgroundLoadingIndicatorKt.invokeIndicatorContent(entries, callback, (p_2)this.third, flags, changed, composer, recomposeFlags);
         }
         case 1: {
            O.m_2 composer = (O.m_2)composerArg;
            int recomposeFlags = (Integer)flagsArg;
            String text = (String)this.first;
            Function1 callback = (Function1)this.second;
            int flags = this.flags;
            int changed = this.changed;
            return MainScreenKt.plainTextInputEntry(text, callback, (p_2)this.third, flags, changed, composer, recomposeFlags);
         }
         // Reached for any caseIndex other than 0 and 1.
         default: {
            O.m_2 composer = (O.m_2)composerArg;
            int recomposeFlags = (Integer)flagsArg;
            int flags = this.flags;
            int changed = this.changed;
            return SettingsScreenKt.invokeSettingsRow((String)this.first, (String)this.second, (f5.c_2)this.third, flags, changed, composer, recomposeFlags);
         }
      }
   }
}
