package app.photoedit;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Non-null extras from provider win. Otherwise the owner's default extras are used if it has them,
 * and CreationExtras.Empty as the last choice. The fragment passes null for provider, so that
 * branch is skipped.
 */
public final class PhotoEditFragment$CreationExtrasProvider extends Lambda implements Function0 {
   final Function0 provider;
   final Lazy owner;

   public PhotoEditFragment$CreationExtrasProvider(Function0 provider, Lazy owner) {
      super(0);
      this.provider = provider;
      this.owner = owner;
   }

   public final CreationExtras invoke() {
      Function0 extrasProvider = this.provider;
      if (extrasProvider != null) {
         CreationExtras providedExtras = (CreationExtras)extrasProvider.invoke();
         if (providedExtras != null) {
            return providedExtras;
         }
      }

      ViewModelStoreOwner storeOwner = ((ViewModelStoreOwner) this.owner.getValue());
      boolean hasDefaults = storeOwner instanceof HasDefaultViewModelProviderFactory;
      CreationExtras extras = null;
      HasDefaultViewModelProviderFactory defaultsOwner;
      if (hasDefaults) {
         defaultsOwner = (HasDefaultViewModelProviderFactory)storeOwner;
      } else {
         defaultsOwner = null;
      }

      if (defaultsOwner != null) {
         extras = defaultsOwner.getDefaultViewModelCreationExtras();
      }

      // Never returns null.
      if (extras == null) {
         return CreationExtras.Empty.INSTANCE;
      }

      return extras;
   }
}
