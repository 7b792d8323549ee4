package app.background;

import coroutines.CoroutineScope;
import coroutines.CoroutineUtils;
import core.UnitValue;
import continuation.Continuation;
import suspension.CoroutineState;
import lambda.SuspendLambda;
import function.Function2;
import ru.cyvezo.transport.activity.FastPayActivity;

/**
 * Coroutine body that clears the activity's loading flag and then tells its view model the flow is
 * complete. It never suspends.
 */
public final class FastPayStateCoroutine extends SuspendLambda implements Function2 {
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
        // Each invoke creates a new instance, so every launch gets its own continuation.
        return ((FastPayStateCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
        // Runs before any UI call, so if the check throws, the activity is left untouched.
        CoroutineUtils.checkResult(obj);
        activity.setLoading(false);
        activity.getViewModel().onComplete();
        return UnitValue.INSTANCE;
    }
}
