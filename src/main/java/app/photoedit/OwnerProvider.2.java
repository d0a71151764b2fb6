package app.photoedit;

import androidx.lifecycle.ViewModelStoreOwner;

import kc.Function0;

import lc.Lambda;

/**
 * Casts whatever the wrapped provider returns to a store owner. A result that is not an owner
 * throws ClassCastException.
 */
public final class OwnerProvider extends Lambda implements Function0<ViewModelStoreOwner> {
   final Function0 provider;

   public OwnerProvider(Function0 provider) {
      super(0);
      this.provider = provider;
   }

   @Override
   public final ViewModelStoreOwner invoke() {
      return (ViewModelStoreOwner) this.provider.invoke();
   }
}
