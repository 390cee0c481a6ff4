package com.belbelio.app.app.ui;

import android.net.Uri;

import kotlin.jvm.functions.Function1;

/**
 * Kind 0 handles a Throwable from resuming a bookmark. Any other kind takes the Uri chosen for MP3
 * export, so value's type follows kind.
 */
public final class MainViewModelCallback implements Function1 {
   // selects which lambda body invoke() runs
   public final int kind;

   public final MainViewModel viewModel;

   public MainViewModelCallback(MainViewModel viewModel, int kind) {
      this.kind = kind;
      this.viewModel = viewModel;
   }

   @Override
   public final Object invoke(Object value) {
      switch(this.kind) {
      case 0:
         return MainViewModel$handleResumeFromBookmark$3.recoverFromResumeError(this.viewModel, (Throwable)value);
      default:
         return MainViewModel.onMp3ExportUri(this.viewModel, (Uri)value);
      }
   }
}
