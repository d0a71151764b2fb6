package app.photoedit;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import kc.Function0;

import lc.Lambda;

import xb.Lazy;

/**
 * The owner's default factory is preferred when the owner implements
 * HasDefaultViewModelProviderFactory and returns a non-null factory. Otherwise the result of
 * this.fragment.g() is used.
 */
public final class FactoryProvider extends Lambda implements Function0 {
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
        if (factoryOwner == null || (factory = factoryOwner.g()) == null) {
            factory = this.fragment.g();
        }
        return factory;
    }
}
