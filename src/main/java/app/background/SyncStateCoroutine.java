package app.background;

import coroutines.CoroutineScope;
import coroutines.CoroutineUtils;
import core.UnitValue;
import continuation.Continuation;
import suspension.CoroutineState;
import lambda.SuspendLambda;
import function.Function2;

/**
 * Puts the splash back to its initial status and then starts offline mode. It never suspends.
 */
public final class SyncStateCoroutine extends SuspendLambda implements Function2 {
    public final SplashFragment state;

    public SyncStateCoroutine(SplashFragment state, Continuation completion) {
        super(2, completion);
        this.state = state;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SyncStateCoroutine(state, completion);
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((SyncStateCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
        CoroutineUtils.checkResult(obj);
        // The status is reset before offline mode starts, so offline mode begins from the initial
        // value.
        state.splashStatus = state.stateInitial;
        state.startOfflineMode();
        return UnitValue.INSTANCE;
    }
}
