package app.photoedit;

import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelStore;

import kc.Function0;

import lc.Lambda;

import xb.Lazy;

/**
 * The view-model store is taken from the lazily resolved owner each time this is called.
 */
public final class ViewModelStoreProvider extends Lambda implements Function0 {
    final Lazy owner;

    public ViewModelStoreProvider(Lazy owner) {
        super(0);
        this.owner = owner;
    }

    @Override
    public final ViewModelStore invoke() {
        ViewModelStore store = FragmentViewModelLazyKt.a(this.owner).getViewModelStore();
        return store;
    }
}
