/*
 * Wraps two no-argument lambdas for the document processor test screen. Kind 0 reads the progress
 * fraction from a captured X0_2 state, and any other kind calls openFilePicker with a captured i_2
 * launcher. The target is cast per kind, so the instance must be built with the matching type.
 */
package com.belbelio.app.app.documentProcessing;

import O.X0_2;

import app.tellavex.i_2;

import kotlin.jvm.functions.Function0;

public final class DocumentProcessingRouteSupplier implements Function0 {
   // selects which lambda body invoke() runs
   public final int kind;
   public final Object target;

   public DocumentProcessingRouteSupplier(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      Object target = this.target;
      switch (kind) {
      case 0:
         X0_2 state = (X0_2)target;
         return DocumentProcessorTestScreenKt$DocumentProcessorTestScreen$1$3.progressFraction(state);
      default:
         i_2 launcher = (i_2)target;
         return DocumentProcessorTestScreenKt.openFilePicker(launcher);
      }
   }
}
