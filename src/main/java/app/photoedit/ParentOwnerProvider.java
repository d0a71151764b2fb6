/*
 * Performs the same cast as OwnerProvider. VideoPreviewFragment gives it a function that calls
 * requireParentFragment, so the owner is the parent fragment.
 */
package app.photoedit;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ParentOwnerProvider extends Lambda implements Function0 {
    final Function0 function;

    public ParentOwnerProvider(Function0 function) {
        super(0);
        this.function = function;
    }

    @Override
    public final ViewModelStoreOwner invoke() {
        return (ViewModelStoreOwner) this.function.invoke();
    }
}
