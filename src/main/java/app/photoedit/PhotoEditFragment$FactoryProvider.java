package app.photoedit;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Prefers the owner's default factory. When the owner has no default factory, it falls back to the
 * fragment's own default factory.
 */
public final class PhotoEditFragment$FactoryProvider extends Lambda implements Function0 {
   final Fragment fragment;
   final Lazy owner;

   public PhotoEditFragment$FactoryProvider(Fragment fragment, Lazy owner) {
      super(0);
      this.fragment = fragment;
      this.owner = owner;
   }

   public final ViewModelProvider.Factory invoke() {
      ViewModelStoreOwner storeOwner = ((ViewModelStoreOwner) this.owner.getValue());
      HasDefaultViewModelProviderFactory defaultsOwner;
      if (storeOwner instanceof HasDefaultViewModelProviderFactory) {
         defaultsOwner = (HasDefaultViewModelProviderFactory)storeOwner;
      } else {
         defaultsOwner = null;
      }

      ViewModelProvider.Factory factory;
      if (defaultsOwner == null || (factory = defaultsOwner.getDefaultViewModelProviderFactory()) == null) {
         factory = this.fragment.getDefaultViewModelProviderFactory();
      }

      // Throws when neither source gave a factory.
      Intrinsics.checkNotNullExpressionValue(factory, "(owner as? HasDefaultVie\u2026tViewModelProviderFactory");
      return factory;
   }
}
