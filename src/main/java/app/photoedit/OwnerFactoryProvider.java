/*
 * Returns the view model factory for a lazily resolved parent owner, falling back to the given
 * fragment's default factory. VideoPreviewFragment uses it for GalleryViewModel, with a lazy that
 * resolves through requireParentFragment.
 */
package app.photoedit;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import kotlin.Lazy;

/**
 * The parent owner's default factory is preferred when it implements
 * HasDefaultViewModelProviderFactory and returns a non-null factory. Otherwise the fragment's own
 * getDefaultViewModelProviderFactory() is used.
 */
public final class OwnerFactoryProvider extends Lambda implements Function0 {
    final Fragment fragment;
    final Lazy owner;

    public OwnerFactoryProvider(Fragment fragment, Lazy owner) {
        super(0);
        this.fragment = fragment;
        this.owner = owner;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        ViewModelStoreOwner storeOwner = ((ViewModelStoreOwner) this.owner.getValue());
        HasDefaultViewModelProviderFactory factoryOwner;
        if (storeOwner instanceof HasDefaultViewModelProviderFactory) {
            factoryOwner = (HasDefaultViewModelProviderFactory) storeOwner;
        } else {
            factoryOwner = null;
        }
        ViewModelProvider.Factory factory;
        // Short-circuit || keeps getDefaultViewModelProviderFactory from being called on a null
        // owner. Either a non-factory owner or a null factory leads to the fragment's own factory.
        if (factoryOwner == null || (factory = factoryOwner.getDefaultViewModelProviderFactory()) == null) {
            factory = this.fragment.getDefaultViewModelProviderFactory();
        }
        // Unlike FactoryProvider, the result is returned without a null check.
        return factory;
    }
}
