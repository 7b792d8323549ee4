/*
 * A one-step coroutine body that clears a CardNavigationFragment's card state through the static
 * resetCardState. It then resets the shared card-info view model that the fragment holds. Both run
 * in that order in one step without suspending, and an exception from either propagates out of the
 * coroutine. create copies the fragment into a fresh instance for each run.
 */
package app.background;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ViewModelResetCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final CardNavigationFragment owner;

    public ViewModelResetCoroutine(CardNavigationFragment owner, Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ViewModelResetCoroutine(owner, completion);
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((ViewModelResetCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        CardNavigationFragment owner = this.owner;
        CardNavigationFragment.resetCardState(owner);
        owner.getSharedCardInfoViewModel().reset();
        return Unit.INSTANCE;
    }
}
