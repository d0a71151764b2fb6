/*
 * Resumes a continuation with a stored state. run gets the state from takeState and treats an a0_2
 * state as an exception through its field a. It then resumes the delegate's continuation j with
 * that exception, with a cancellation cause, or with the successful value. The value returned by
 * l0_2.i is saved before resuming and restored through l0_2.f afterwards. Any throwable that
 * escapes run goes to k0_2.a together with the delegate's context.
 */
package dispatch

import ad.i_2
import ad.l0_2
import bc.e_2
import cd.h_2
import dispatch.a0_2
import dispatch.g0_2
import dispatch.k0_2
import dispatch.o0_2
import dispatch.w0_2
import dispatch.w1_2

abstract class DispatchedTask<in T>(
    @JvmField var resumeMode: Int
) : h_2() {

    abstract val delegate: e_2<T>

    abstract fun takeState(): Any?

    open fun onCancellation(state: Any?, cause: Throwable) { }

    open fun <T> getSuccessfulResult(state: Any?): T = state as T

    open fun getExceptionalResult(state: Any?): Throwable? = (state as? a0_2)?.a

    public final fun handleFatalException(exception: Throwable) {
        val reason = o0_2(
            "Fatal exception in coroutines machinery for $this. " +
                    "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            exception
        )
        k0_2.a(delegate.context, reason)
    }

    override fun run() {
        try {
            val delegate = delegate as i_2<T>
            val continuation = delegate.j
            val context = continuation.context
            val oldValue = l0_2.i(context, delegate.l)
            val undispatchedCompletion = if (oldValue !== l0_2.a) g0_2.m(continuation, context, oldValue) else null
            try {
                val state = takeState()
                val result = getExceptionalResult(state)
                // The job lookup happens only for a successful state in mode 1 or 2. In mode 0, or
                // when the state already holds an exception, it is skipped.
                val job = if (result == null && resumeMode.isCancellableMode) continuation.context.k(w1_2.d) else null
                if (job != null && !job.d()) {
                    val cause = job.e0()
                    onCancellation(state, cause)
                    continuation.g(xb.n_2.c(xb.o_2.a(cause)))
                } else {
                    if (result != null) {
                        continuation.g(xb.n_2.c(xb.o_2.a(result)))
                    } else {
                        continuation.g(xb.n_2.c(getSuccessfulResult(state)))
                    }
                }
            } finally {
                // This sits in a finally block, so the value replaced by l0_2.i is put back even
                // when resuming throws, before the outer catch blocks run.
                if (undispatchedCompletion == null || undispatchedCompletion.R0()) {
                    l0_2.f(context, oldValue)
                }
            }
        } catch (e: w0_2) {
            k0_2.a(delegate.context, e.cause)
        } catch (e: Throwable) {
            handleFatalException(e)
        }
    }
}

val Int.isReusableMode: Boolean get() = this == 2
/**
 * Mode 2 counts as both reusable and cancellable, and mode 1 as cancellable only. Any other value,
 * such as 0 or 4, counts as neither.
 */
val Int.isCancellableMode: Boolean get() = this == 1 || this == 2
