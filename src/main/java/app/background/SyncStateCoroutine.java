/*
 * A one-step coroutine body that puts a SplashFragment back to its initial splash status and then
 * starts offline mode. The status is written before startOfflineMode runs, so that call already
 * sees the initial state. create copies the fragment into a new instance for each run, and nothing
 * here suspends.
 */
package app.background;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class SyncStateCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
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
        return ((SyncStateCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failed resume is rethrown before the fragment is touched.
        ResultKt.throwOnFailure(obj);
        state.splashStatus = state.stateInitial;
        state.startOfflineMode();
        return Unit.INSTANCE;
    }
}
