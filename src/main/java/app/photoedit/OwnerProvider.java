/*
 * Casts the wrapped function's result to ViewModelStoreOwner, so a result of another type throws
 * ClassCastException. VideoPreviewFragment feeds it a FragmentProvider.
 */
package app.photoedit;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class OwnerProvider extends Lambda implements Function0 {
    final Function0 function;

    public OwnerProvider(Function0 function) {
        super(0);
        this.function = function;
    }

    @Override
    public final ViewModelStoreOwner invoke() {
        return (ViewModelStoreOwner) this.function.invoke();
    }
}
