package app.photoedit;

import androidx.lifecycle.Observer;

import kc.Function1;

import lc.FunctionAdapter;
import lc.Intrinsics;

import xb.Function;
import xb.Unit;

/**
 * Adapts a function to a LiveData Observer. Equality and hash go by the wrapped function, so two
 * wrappers of the same function count as one observer, e.g. for removeObserver.
 */
final class FunctionObserver implements Observer<Object>, FunctionAdapter {
   private final Function1<Object, Unit> function;

   FunctionObserver(Function1<Object, Unit> function) {
      Intrinsics.checkNotNullParameter(function, "function");
      this.function = function;
   }

   @Override
   public final Function<?> getFunctionDelegate() {
      return this.function;
   }

   @Override
   public final void onChanged(Object value) {
      this.function.invoke(value);
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof Observer && other instanceof FunctionAdapter) {
         return Intrinsics.areEqual(this.getFunctionDelegate(), ((FunctionAdapter) other).getFunctionDelegate());
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      return this.getFunctionDelegate().hashCode();
   }
}
