/*
 * Holds one DocumentProcessorTestViewModel and turns it into a no-argument callback for the test
 * screen. Kind 0 goes to the next page, kind 1 to the previous page, and any other value cancels
 * processing. Each call returns the helper's result as it is.
 */
package com.belbelio.app.app.documentProcessing;

import kotlin.jvm.functions.Function0;

public final class DocumentProcessorTestSupplier implements Function0 {
   // selects which lambda body invoke() runs
   public final int kind;
   public final DocumentProcessorTestViewModel viewModel;

   public DocumentProcessorTestSupplier(DocumentProcessorTestViewModel viewModel, int kind) {
      this.kind = kind;
      this.viewModel = viewModel;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      DocumentProcessorTestViewModel viewModel = this.viewModel;
      switch (kind) {
      case 0:
         return DocumentProcessorTestScreenKt$DocumentProcessorTestScreen$1$4.goToNextPage(viewModel);
      case 1:
         return DocumentProcessorTestScreenKt$DocumentProcessorTestScreen$1$4.goToPreviousPage(viewModel);
      default:
         return DocumentProcessorTestScreenKt.cancelProcessing(viewModel);
      }
   }
}
