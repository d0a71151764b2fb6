package app.photoedit;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import kc.Function0;

import lc.Intrinsics;
import lc.Lambda;

import xb.Lazy;

/**
 * Prefers the owner's default factory. It falls back to the fragment's own default factory when
 * the owner does not provide one or returns null.
 */
public final class FactoryProvider extends Lambda implements Function0<ViewModelProvider.Factory> {
   final Fragment fragment;
   final Lazy owner;

   public FactoryProvider(Fragment fragment, Lazy owner) {
      super(0);
      this.fragment = fragment;
      this.owner = owner;
   }

   @Override
   public final ViewModelProvider.Factory invoke() {
      ViewModelStoreOwner storeOwner = FragmentViewModelLazyKt.a(this.owner);
      HasDefaultViewModelProviderFactory factoryOwner;
      if (storeOwner instanceof HasDefaultViewModelProviderFactory) {
         factoryOwner = (HasDefaultViewModelProviderFactory) storeOwner;
      } else {
         factoryOwner = null;
      }

      ViewModelProvider.Factory factory;
      if (factoryOwner == null || (factory = factoryOwner.getDefaultViewModelProviderFactory()) == null) {
         factory = this.fragment.getDefaultViewModelProviderFactory();
      }

      // Throws only if the fragment's own factory is also null.
      Intrinsics.checkNotNullExpressionValue(
         factory, "(owner as? HasDefaultVie\u2026tViewModelProviderFactory"
      );
      return factory;
   }
}
