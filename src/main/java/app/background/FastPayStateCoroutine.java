/*
 * A one-step coroutine body for a FastPayActivity that clears the activity's loading state and
 * then tells the activity's view model the operation is complete. create copies the captured
 * activity into a fresh instance for each run. invoke builds that instance and runs it at once,
 * and invokeSuspend does the work in a single step without suspending.
 */
package app.background;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import ru.cyvezo.transport.activity.FastPayActivity;

public final class FastPayStateCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final FastPayActivity activity;

    public FastPayStateCoroutine(FastPayActivity activity, Continuation completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new FastPayStateCoroutine(activity, completion);
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((FastPayStateCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failed resume is rethrown here, before the activity is touched.
        ResultKt.throwOnFailure(obj);
        activity.setLoading(false);
        activity.getViewModel().onComplete();
        return Unit.INSTANCE;
    }
}
