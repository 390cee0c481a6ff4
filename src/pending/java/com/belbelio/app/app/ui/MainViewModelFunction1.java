package com.belbelio.app.app.ui;

import com.belbelio.app.tts.domain.model.SentenceTiming;

import kotlin.jvm.functions.Function1;

/**
 * Kind 0 takes a SentenceTiming and any other kind takes a Throwable. Passing the other type
 * throws ClassCastException.
 */
public final class MainViewModelFunction1 implements Function1 {
   // selects which lambda body invoke() runs
   public final int kind;

   public MainViewModelFunction1(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object value) {
      switch(this.kind) {
      case 0:
         return MainViewModel$handleJsonFileSelectedForPair$2.sentenceTextOrEmpty((SentenceTiming)value);
      default:
         return MainViewModel$handleLoadDocumentAndInitiateAudioProcessing$1.loadErrorMessage((Throwable)value);
      }
   }
}
