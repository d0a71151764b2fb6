/*
 * Starts a DispatchedTask in one of three ways: handing it to a dispatcher, running it on the
 * current thread's event loop, or resuming its delegate in place with the taken state.
 */
package dispatch

import ad.i_2
import ad.j_2
import ad.l0_2
import bc.e_2
import dispatch.g0_2
import dispatch.s2_2

fun <T> DispatchedTask<T>.dispatch(mode: Int) {
    val delegate = this.delegate
    val undispatched = mode == 4
    // For example, mode 1 with resumeMode 2 takes this branch because both modes are cancellable.
    // Mode 0 with resumeMode 1 falls through to resume.
    if (!undispatched && delegate is i_2<T> && mode.isCancellableMode == resumeMode.isCancellableMode) {
        // dispatch directly using this instance's Runnable implementation
        val dispatcher = delegate.i
        val context = delegate.context
        if (j_2.d(dispatcher, context)) {
            j_2.c(dispatcher, context, this)
        } else {
            resumeUnconfined()
        }
    } else {
        resume(delegate, undispatched)
    }
}

fun <T> DispatchedTask<T>.resume(delegate: e_2<T>, undispatched: Boolean) {
    val state = takeState()
    val exception = getExceptionalResult(state)
    // The state is taken once and turned into a result before a path is chosen. Unlike run, this
    // path does no job lookup, so no cancellation is checked here.
    val result = xb.n_2.c(if (exception != null) xb.o_2.a(exception) else getSuccessfulResult<T>(state))
    if (undispatched) {
        val dispatched = delegate as i_2<T>
        val continuation = dispatched.j
        val context = continuation.context
        val oldValue = l0_2.i(context, dispatched.l)
        val undispatchedCompletion = if (oldValue !== l0_2.a) g0_2.m(continuation, context, oldValue) else null
        try {
            dispatched.j.g(result)
        } finally {
            if (undispatchedCompletion == null || undispatchedCompletion.R0()) {
                l0_2.f(context, oldValue)
            }
        }
    } else {
        delegate.g(result)
    }
}

private fun <T> DispatchedTask<T>.resumeUnconfined() {
    val eventLoop = s2_2.a.b()
    // When J1() is true, the task goes to C0 and is not run now. Otherwise d1(true) and s0(true)
    // bracket an in-place resume, followed by a loop that runs until M1() returns false. s0 sits
    // in finally, so it still runs after a failure.
    if (eventLoop.J1()) {
        eventLoop.C0(this)
    } else {
        eventLoop.d1(true)
        try {
            resume(delegate, true)
            while (eventLoop.M1()) { }
        } catch (e: Throwable) {
            handleFatalException(e)
        } finally {
            eventLoop.s0(true)
        }
    }
}
