/*
 * Builds the ViewModelProvider.Factory for a view model whose store owner is resolved lazily, with
 * a fragment's own default factory as the fallback. VideoPreviewFragment uses it for its
 * ThumbnailViewModel, where the owner lazy resolves to that same fragment.
 */
package app.photoedit;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Lazy;

/**
 * The owner's default factory is preferred when the owner implements
 * HasDefaultViewModelProviderFactory and returns a non-null factory. Otherwise the fragment's own
 * getDefaultViewModelProviderFactory() is used.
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
        ViewModelStoreOwner storeOwner = ((ViewModelStoreOwner) this.owner.getValue());
        HasDefaultViewModelProviderFactory factoryOwner;
        if (storeOwner instanceof HasDefaultViewModelProviderFactory) {
            factoryOwner = (HasDefaultViewModelProviderFactory) storeOwner;
        } else {
            factoryOwner = null;
        }
        ViewModelProvider.Factory factory;
        // Short-circuit || makes the assignment inside the condition run only when factoryOwner is
        // non-null. A null owner, or a null factory from it, sends control to the fragment's
        // factory.
        if (factoryOwner == null || (factory = factoryOwner.getDefaultViewModelProviderFactory()) == null) {
            factory = this.fragment.getDefaultViewModelProviderFactory();
        }
        // Throws a NullPointerException if the fragment also gave null, so callers never receive a
        // null factory.
        Intrinsics.checkNotNullExpressionValue(
            factory, "(owner as? HasDefaultVie\u2026tViewModelProviderFactory"
        );
        return factory;
    }
}
