/*
 * Supplies the CreationExtras used to build a view model: extras from the caller-given function
 * win when that function exists and returns non-null, otherwise the default extras of the lazily
 * resolved owner are used. CreationExtras.Empty.INSTANCE is the last resort. VideoPreviewFragment
 * pairs it with a lazy that resolves to the parent fragment.
 */
package app.photoedit;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.Lazy;

public final class CreationExtrasOwnerProvider extends Lambda implements Function0 {
    final Function0 function;
    final Lazy owner;

    public CreationExtrasOwnerProvider(Function0 function, Lazy owner) {
        super(0);
        this.function = function;
        this.owner = owner;
    }

    @Override
    public final CreationExtras invoke() {
        if (this.function != null) {
            CreationExtras extras = (CreationExtras) this.function.invoke();
            if (extras != null) {
                return extras;
            }
        }
        // getValue resolves the owner on the first call and returns that same instance afterwards,
        // so the parent lookup happens here and not at construction.
        ViewModelStoreOwner storeOwner = ((ViewModelStoreOwner) this.owner.getValue());
        HasDefaultViewModelProviderFactory factoryOwner;
        if (storeOwner instanceof HasDefaultViewModelProviderFactory) {
            factoryOwner = (HasDefaultViewModelProviderFactory) storeOwner;
        } else {
            factoryOwner = null;
        }
        CreationExtras extras = null;
        if (factoryOwner != null) {
            extras = factoryOwner.getDefaultViewModelCreationExtras();
        }
        if (extras == null) {
            return CreationExtras.Empty.INSTANCE;
        }
        return extras;
    }
}
