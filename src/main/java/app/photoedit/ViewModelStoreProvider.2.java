package app.photoedit;

import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelStore;

import kc.Function0;

import lc.Intrinsics;
import lc.Lambda;

import xb.Lazy;

/**
 * The store is read on each call from the owner held by the lazy. The view model therefore lives
 * and is cleared with that owner's store.
 */
public final class ViewModelStoreProvider extends Lambda implements Function0<ViewModelStore> {
   final Lazy owner;

   public ViewModelStoreProvider(Lazy owner) {
      super(0);
      this.owner = owner;
   }

   @Override
   public final ViewModelStore invoke() {
      ViewModelStore store = FragmentViewModelLazyKt.a(this.owner).getViewModelStore();
      Intrinsics.checkNotNullExpressionValue(store, "owner.viewModelStore");
      return store;
   }
}
