package app.photoedit;

import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelStore;

import kc.Function0;

import lc.Lambda;

import xb.Lazy;

/**
 * The store belongs to the parent owner, so view models in it outlive this fragment's own scope.
 */
public final class StoreOwnerProvider extends Lambda implements Function0 {
    final Lazy owner;

    public StoreOwnerProvider(Lazy owner) {
        super(0);
        this.owner = owner;
    }

    @Override
    public final ViewModelStore invoke() {
        ViewModelStore store = FragmentViewModelLazyKt.a(this.owner).getViewModelStore();
        return store;
    }
}
