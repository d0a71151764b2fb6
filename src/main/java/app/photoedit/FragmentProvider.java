/*
 * Function0 that returns the fragment given at construction. VideoPreviewFragment wraps it in
 * OwnerProvider so that the fragment acts as its own ViewModelStoreOwner.
 */
package app.photoedit;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class FragmentProvider extends Lambda implements Function0 {
    final Fragment fragment;

    public FragmentProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final Fragment invoke() {
        return this.fragment;
    }
}
