package app.photoedit;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Casts the provider's result to ViewModelStoreOwner. A result of another type throws
 * ClassCastException.
 */
public final class PhotoEditFragment$OwnerProvider extends Lambda implements Function0 {
   final Function0 provider;

   public PhotoEditFragment$OwnerProvider(Function0 provider) {
      super(0);
      this.provider = provider;
   }

   public final ViewModelStoreOwner invoke() {
      return (ViewModelStoreOwner)this.provider.invoke();
   }
}
