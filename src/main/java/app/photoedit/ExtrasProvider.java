/*
 * Produces the CreationExtras handed to a view model factory. It first asks the optional provider
 * function and returns its result if that is not null. Otherwise it resolves the shared owner Lazy
 * and takes that owner's default extras when it has a default factory. If neither gives extras, it
 * returns CreationExtras.Empty.
 */
package app.photoedit;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.Lazy;

public final class ExtrasProvider extends Lambda<CreationExtras> implements Function0<CreationExtras> {
   final Function0 provider;
   final Lazy owner;

   public ExtrasProvider(Function0 provider, Lazy owner) {
      super(0);
      this.provider = provider;
      this.owner = owner;
   }

   @Override
   public final CreationExtras invoke() {
      if (this.provider != null) {
         CreationExtras extras = (CreationExtras) this.provider.invoke();
         if (extras != null) {
            return extras;
         }
      }

      // The owner Lazy is resolved only on this fallback path, so a provider that returns extras
      // never forces the owner into existence.
      ViewModelStoreOwner storeOwner = ((ViewModelStoreOwner) this.owner.getValue());
      HasDefaultViewModelProviderFactory factoryOwner;
      if (storeOwner instanceof HasDefaultViewModelProviderFactory) {
         factoryOwner = (HasDefaultViewModelProviderFactory) storeOwner;
      } else {
         factoryOwner = null;
      }

      CreationExtras defaultExtras = null;
      if (factoryOwner != null) {
         defaultExtras = factoryOwner.getDefaultViewModelCreationExtras();
      }

      if (defaultExtras == null) {
         return CreationExtras.Empty.INSTANCE;
      }

      return defaultExtras;
   }
}
