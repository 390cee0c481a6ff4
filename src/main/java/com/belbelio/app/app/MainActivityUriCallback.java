/*
 * Routes a picked-content Uri back into MainActivity. Each instance is bound to one activity and a
 * kind at construction, and onActivityResult forwards the Uri unchanged to the matching static
 * handler.
 */
package com.belbelio.app.app;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

public final class MainActivityUriCallback implements ActivityResultCallback<Uri> {
   // selects which picked-file handler runs
   public final int kind;

   public final MainActivity activity;

   public MainActivityUriCallback(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onActivityResult(Uri value) {
      // Kind 0 goes to the document handler and 1 to the MP3 handler. Any other value, including a
      // negative one, falls through to the JSON handler.
      switch(this.kind) {
      case 0:
         MainActivity.onDocumentPicked(this.activity, value);
         return;
      case 1:
         MainActivity.onMp3Picked(this.activity, value);
         return;
      default:
         MainActivity.onJsonPicked(this.activity, value);
      }
   }
}
