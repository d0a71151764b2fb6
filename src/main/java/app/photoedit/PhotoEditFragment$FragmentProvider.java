package app.photoedit;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Function that always returns the fragment it was built with.
 */
public final class PhotoEditFragment$FragmentProvider extends Lambda implements Function0 {
   final Fragment fragment;

   public PhotoEditFragment$FragmentProvider(Fragment fragment) {
      super(0);
      this.fragment = fragment;
   }

   public final Fragment invoke() {
      return this.fragment;
   }
}
