/*
 * Returns the ViewModelStore of the lazily resolved owner. VideoPreviewFragment passes its
 * parent-fragment lazy, so GalleryViewModel is kept in the parent's store and shared with the
 * parent.
 */
package app.photoedit;

import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import kotlin.Lazy;

public final class StoreOwnerProvider extends Lambda implements Function0 {
    final Lazy owner;

    public StoreOwnerProvider(Lazy owner) {
        super(0);
        this.owner = owner;
    }

    @Override
    public final ViewModelStore invoke() {
        return ((ViewModelStoreOwner) this.owner.getValue()).getViewModelStore();
    }
}
