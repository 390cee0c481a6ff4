/*
 * Gives the navigation root one no-argument callback per navigation action, all sharing the
 * captured navigation object. invoke picks the action by kind and delegates to a helper in one of
 * six navigation-root lambda groups. Some actions exist in several groups: back navigation in
 * five, and settings, queue and pronunciation in two each. The kind alone decides which group's
 * version runs.
 */
package com.belbelio.app.app.navigation;

import P2.E_2;

import kotlin.jvm.functions.Function0;

public final class NavigationRootSupplier implements Function0 {
   // selects which navigation callback invoke() runs
   public final int kind;

   public final E_2 navigation;

   public NavigationRootSupplier(E_2 navigation, int kind) {
      this.kind = kind;
      this.navigation = navigation;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      E_2 navigation = this.navigation;
      // Kinds 0 to 4 are the first group's openers, and kinds 5, 6, 7, 11 and 13 navigate back.
      // Every kind from 14 up, or below 0, opens pronunciation through the sixth group.
      switch(kind) {
      case 0:
         return NavigationRootKt$NavigationRoot$2$1.openQueue(navigation);
      case 1:
         return NavigationRootKt$NavigationRoot$2$1.openSettings(navigation);
      case 2:
         return NavigationRootKt$NavigationRoot$2$1.openBookmarks(navigation);
      case 3:
         return NavigationRootKt$NavigationRoot$2$1.openFeedInbox(navigation);
      case 4:
         return NavigationRootKt$NavigationRoot$2$1.openVoiceMemory(navigation);
      case 5:
         return NavigationRootKt$NavigationRoot$2$2.navigateBack(navigation);
      case 6:
         return NavigationRootKt$NavigationRoot$2$3.navigateBack(navigation);
      case 7:
         return NavigationRootKt$NavigationRoot$2$4.navigateBack(navigation);
      case 8:
         return NavigationRootKt$NavigationRoot$2$5.openPronunciation(navigation);
      case 9:
         return NavigationRootKt$NavigationRoot$2$5.openDocumentProcessorTest(navigation);
      case 10:
         return NavigationRootKt$NavigationRoot$2$5.openSettings(navigation);
      case 11:
         return NavigationRootKt$NavigationRoot$2$5.navigateBack(navigation);
      case 12:
         return NavigationRootKt$NavigationRoot$2$5.openQueue(navigation);
      case 13:
         return NavigationRootKt$NavigationRoot$2$6.navigateBack(navigation);
      default:
         return NavigationRootKt$NavigationRoot$2$6.openPronunciation(navigation);
      }
   }
}
