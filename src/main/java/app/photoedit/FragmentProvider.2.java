package app.photoedit;

import androidx.fragment.app.Fragment;

import kc.Function0;

import lc.Lambda;

/**
 * Always returns the fragment it was built with. It serves as the source of the view model's store
 * owner.
 */
public final class FragmentProvider extends Lambda implements Function0<Fragment> {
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
