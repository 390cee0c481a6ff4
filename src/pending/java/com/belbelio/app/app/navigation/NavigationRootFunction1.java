/*
 * Turns the navigation root's captured view model and navigation into a one-argument callback.
 * Kind 0 treats the argument as a String and opens that feed entry. Any other kind casts it to C_2
 * and hands it to buildNavGraph. The casts are unchecked, so the argument type must fit the kind.
 */
package com.belbelio.app.app.navigation;

import P2.C_2;
import P2.E_2;

import com.belbelio.app.app.ui.MainViewModel;

import kotlin.jvm.functions.Function1;

public final class NavigationRootFunction1 implements Function1 {
   // selects which lambda body invoke() runs
   public final int kind;

   public final MainViewModel viewModel;

   public final E_2 navigation;

   public NavigationRootFunction1(int kind, E_2 navigation, MainViewModel viewModel) {
      this.kind = kind;
      this.viewModel = viewModel;
      this.navigation = navigation;
   }

   @Override
   public final Object invoke(Object value) {
      switch(this.kind) {
      case 0:
         return NavigationRootKt$NavigationRoot$2$4.openFeedEntry(this.viewModel, this.navigation, (String)value);
      default:
         return NavigationRootKt.buildNavGraph(this.viewModel, this.navigation, (C_2)value);
      }
   }
}
