/*
 * A one-argument Kotlin function holding a scale and a payload. Cases 0 and 1 take a line number
 * and compute a line start or end fraction from the stored payload and scale. Case 2 passes the
 * scale, a String payload and its argument to menuButtonDescription.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function1;

public final class TapTextHandler implements Function1 {
   // Selects which tap-text calculation this instance forwards to.
   public final int caseIndex;
   public final Object payload;
   public final float scale;

   /**
    * This constructor fixes caseIndex 2, so payload is a String. The other constructor stores a
    * G0.G_2 payload, which only cases 0 and 1 cast to.
    */
   public TapTextHandler(float scale, String payload) {
      this.caseIndex = 2;
      this.scale = scale;
      this.payload = payload;
   }

   public TapTextHandler(G0.G_2 layout, float scale, int caseIndex) {
      this.caseIndex = caseIndex;
      this.payload = layout;
      this.scale = scale;
   }

   @Override
   public final Object invoke(Object arg) {
      switch (this.caseIndex) {
         case 0:
            // A null line number throws NullPointerException when unboxed.
            int startLine = (Integer)arg;
            return MarkdownRendererKt$MarkdownTapText$4.lineStartFraction((G0.G_2)this.payload, this.scale, startLine);
         case 1:
            int endLine = (Integer)arg;
            return MarkdownRendererKt$MarkdownTapText$4.lineEndFraction((G0.G_2)this.payload, this.scale, endLine);
         default:
            E0.w_2 receiver = (E0.w_2)arg;
            return PlaybackControlsKt.menuButtonDescription(this.scale, (String)this.payload, receiver);
      }
   }
}
