package app.photoedit;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

/**
 * Adapts a Kotlin function to a LiveData Observer. Equality and hash follow the wrapped function,
 * so two wrappers of one function count as the same observer.
 */
final class PhotoEditFragment$LiveDataObserver implements Observer, FunctionAdapter {
   private final Function1 function;

   PhotoEditFragment$LiveDataObserver(Function1 function) {
      Intrinsics.checkNotNullParameter(function, "function");
      this.function = function;
   }

   public final Function getFunctionDelegate() {
      return this.function;
   }

   public final void onChanged(Object obj) {
      this.function.invoke(obj);
   }

   public final boolean equals(Object o) {
      // Equal to any Observer that is also a FunctionAdapter with an equal delegate.
      if (o instanceof Observer && o instanceof FunctionAdapter) {
         return Intrinsics.areEqual(this.getFunctionDelegate(), ((FunctionAdapter)o).getFunctionDelegate());
      }

      return false;
   }

   public final int hashCode() {
      return this.getFunctionDelegate().hashCode();
   }
}
