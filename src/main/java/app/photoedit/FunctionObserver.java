/*
 * Adapts a Kotlin one-argument function to a LiveData Observer and hands each changed value to
 * that function. Equality and hash code follow the wrapped function, so two adapters around the
 * same function compare equal.
 */
package app.photoedit;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

import kotlin.Function;
import kotlin.Unit;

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
    public final void onChanged(Object obj) {
        this.function.invoke(obj);
    }

    @Override
    public final boolean equals(Object obj) {
        // A match needs another object that is both an Observer and a FunctionAdapter; any other
        // object, including null, gives false.
        if ((obj instanceof Observer) && (obj instanceof FunctionAdapter)) {
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }
}
