/*
 * Captures one table row's render arguments and replays them into one of two table redraw
 * functions when invoked with two arguments. The arguments are the table, the row index, the
 * cells, three k5.h_2 values, select/open/close callbacks, the style field and a start/end index
 * pair. caseIndex 0 picks redrawTableBlockWithStyle and any other value picks redrawTableBlock.
 * Both receive the stored values in the same order, followed by invoke's arguments.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.domain.importing.MarkdownBlock;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MarkdownTableCellRenderer implements Function2 {
   // Selects which table renderer this instance forwards to.
   public final int caseIndex;
   public final k5.h_2 firstState;
   public final List cells;
   public final int rowIndex;
   public final k5.h_2 secondState;
   public final MarkdownBlock.Table table;
   public final G0.J style;
   public final k5.h_2 thirdState;
   public final Function1 onSelect;
   public final Function0 onOpen;
   public final Function0 onClose;
   /**
    * startIndex and endIndex are forwarded as the last two stored arguments, start before end.
    */
   public final int startIndex;
   public final int endIndex;

   /**
    * The parameter order here differs from the field declaration order but matches, apart from
    * caseIndex, the order both redraw calls use.
    */
   public MarkdownTableCellRenderer(MarkdownBlock.Table table, int rowIndex, List cells, k5.h_2 firstState, k5.h_2 secondState, k5.h_2 thirdState, Function1 onSelect, Function0 onOpen, Function0 onClose, G0.J style, int startIndex, int endIndex, int caseIndex) {
      this.caseIndex = caseIndex;
      this.table = table;
      this.rowIndex = rowIndex;
      this.cells = cells;
      this.firstState = firstState;
      this.secondState = secondState;
      this.thirdState = thirdState;
      this.onSelect = onSelect;
      this.onOpen = onOpen;
      this.onClose = onClose;
      this.style = style;
      this.startIndex = startIndex;
      this.endIndex = endIndex;
   }

   @Override
   public final Object invoke(Object composerArg, Object flagsArg) {
      switch (this.caseIndex) {
         case 0: {
            O.m_2 composer = (O.m_2)composerArg;
            // Unboxing the second argument throws NullPointerException if it is null.
            int recomposeFlags = (Integer)flagsArg;
            int start = this.startIndex;
            int end = this.endIndex;
            return MarkdownRendererKt.redrawTableBlockWithStyle(this.table, this.rowIndex, this.cells, this.firstState, this.secondState, this.thirdState, this.onSelect, this.onOpen, this.onClose, this.style, start, end, composer, recomposeFlags);
         }
         // Any caseIndex other than 0 reaches this call; its arguments match case 0 one for one.
         default: {
            O.m_2 composer = (O.m_2)composerArg;
            int recomposeFlags = (Integer)flagsArg;
            MarkdownBlock.Table table = this.table;
            G0.J style = this.style;
            int start = this.startIndex;
            int end = this.endIndex;
            return MarkdownRendererKt.redrawTableBlock(table, this.rowIndex, this.cells, this.firstState, this.secondState, this.thirdState, this.onSelect, this.onOpen, this.onClose, style, start, end, composer, recomposeFlags);
         }
      }
   }
}
