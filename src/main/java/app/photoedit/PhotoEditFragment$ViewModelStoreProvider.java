package app.photoedit;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Gives the view model store, taken from the same owner Lazy that the extras and factory providers
 * use.
 */
public final class PhotoEditFragment$ViewModelStoreProvider extends Lambda implements Function0 {
   final Lazy owner;

   public PhotoEditFragment$ViewModelStoreProvider(Lazy owner) {
      super(0);
      this.owner = owner;
   }

   public final ViewModelStore invoke() {
      ViewModelStore viewModelStore = ((ViewModelStoreOwner) this.owner.getValue()).getViewModelStore();
      // Throws when the store is null.
      Intrinsics.checkNotNullExpressionValue(viewModelStore, "owner.viewModelStore");
      return viewModelStore;
   }
}
