/*
 * A two-argument Kotlin function with two roles. In case 0 its arguments are a position and a
 * List, which go with the stored list, index and range to findTableCellPair. In the other cases
 * the stored first value, second value and index go to the queue screen, a settings destination or
 * a settings section, followed by invoke's two arguments.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.app.ui.MainViewModel;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ScreenContentRenderer implements Function2 {
   // Selects which renderer this instance forwards to.
   public final int caseIndex;
   public final Object first;
   public final Object second;
   public final int index;

   public ScreenContentRenderer(Object first, R4.e_2 second, int index, int caseIndex) {
      this.caseIndex = caseIndex;
      this.first = first;
      this.second = second;
      this.index = index;
   }

   /**
    * This constructor only produces case 0; cases 1 to 3 need the other constructor, which takes
    * caseIndex explicitly.
    */
   public ScreenContentRenderer(List first, int index, k5.h_2 second) {
      this.caseIndex = 0;
      this.first = first;
      this.index = index;
      this.second = second;
   }

   @Override
   public final Object invoke(Object firstArg, Object secondArg) {
      switch (this.caseIndex) {
         case 0: {
            // Here the first argument is an Integer position, not the value the other cases pass
            // first.
            int position = (Integer)firstArg;
            List pair = (List)secondArg;
            k5.h_2 range = (k5.h_2)this.second;
            return MarkdownRendererKt.findTableCellPair((List)this.first, this.index, range, position, pair);
         }
         case 1: {
            O.m_2 composer = (O.m_2)firstArg;
            int recomposeFlags = (Integer)secondArg;
            return QueueScreenKt.queueScreenContent((MainViewModel)this.first, (Function0)this.second, this.index, composer, recomposeFlags);
         }
         case 2: {
            O.m_2 composer = (O.m_2)firstArg;
            int recomposeFlags = (Integer)secondArg;
            Function0 action = (Function0)this.second;
            int index = this.index;
            return SettingsScreenKt.invokeSettingsDestination((String)this.first, action, index, composer, recomposeFlags);
         }
         // Any caseIndex above 2 or below 0 lands here.
         default: {
            O.m_2 composer = (O.m_2)firstArg;
            int recomposeFlags = (Integer)secondArg;
            f5.c_2 content = (f5.c_2)this.second;
            int index = this.index;
            return SettingsScreenKt.invokeSettingsSection((String)this.first, content, index, composer, recomposeFlags);
         }
      }
   }
}
