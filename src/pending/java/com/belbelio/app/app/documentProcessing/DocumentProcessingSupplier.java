/*
 * Puts four unrelated no-argument lambdas behind one Function0, each reading two captured values.
 * They submit text from the test screen, fetch a validated document for a URL, build a content
 * result from text and an h_2 request, or load or create a key in a KeyStore under an alias. The
 * constructor takes first, kind, second in that order, and invoke casts both fields to the types
 * the kind expects.
 */
package com.belbelio.app.app.documentProcessing;

import M6.h_2;

import O.d0_2;

import com.belbelio.app.data.repository.WebContentRepositoryImpl;
import com.belbelio.app.data.security.PayloadCipherKt;

import java.security.KeyStore;

import kotlin.jvm.functions.Function0;

public final class DocumentProcessingSupplier implements Function0 {
   // selects which lambda body invoke() runs
   public final int kind;
   public final Object first;
   public final Object second;

   public DocumentProcessingSupplier(Object first, int kind, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
      case 0:
         DocumentProcessorTestViewModel viewModel = (DocumentProcessorTestViewModel)this.first;
         d0_2 state = (d0_2)this.second;
         return DocumentProcessorTestScreenKt.submitText(viewModel, state);
      case 1:
         WebContentRepositoryImpl repository = (WebContentRepositoryImpl)this.first;
         String url = (String)this.second;
         return WebContentRepositoryImpl.fetchValidatedDocument(repository, url);
      case 2:
         String text = (String)this.first;
         h_2 request = (h_2)this.second;
         return WebContentRepositoryImpl.buildContentResult(text, request);
      // Every kind other than 0, 1 or 2 lands here, so first must be a KeyStore and second a
      // String alias.
      default:
         KeyStore keystore = (KeyStore)this.first;
         String alias = (String)this.second;
         return PayloadCipherKt.loadOrCreateKey(keystore, alias);
      }
   }
}
