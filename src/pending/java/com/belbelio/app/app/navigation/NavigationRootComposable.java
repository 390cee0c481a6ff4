/*
 * Re-enters the navigation root composable. invoke takes the composer and an Integer of flags,
 * then calls recomposeNavigationRoot with the captured navigation, view model and changed value.
 * The second argument is unboxed directly, so it must be a non-null Integer.
 */
package com.belbelio.app.app.navigation;

import O.m_2;

import P2.E_2;

import com.belbelio.app.app.ui.MainViewModel;

import kotlin.jvm.functions.Function2;

public final class NavigationRootComposable implements Function2 {
   public final E_2 navigation;

   public final MainViewModel viewModel;

   public final int changed;

   public NavigationRootComposable(int changed, E_2 navigation, MainViewModel viewModel) {
      this.navigation = navigation;
      this.viewModel = viewModel;
      this.changed = changed;
   }

   @Override
   public final Object invoke(Object first, Object second) {
      return NavigationRootKt.recomposeNavigationRoot(this.navigation, this.viewModel, this.changed, (m_2)first, ((Integer)second).intValue());
   }
}
