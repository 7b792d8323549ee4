package app.background;

import coroutines.CoroutineScope;
import coroutines.CoroutineUtils;
import core.UnitValue;
import continuation.Continuation;
import suspension.CoroutineState;
import lambda.SuspendLambda;
import function.Function2;

/**
 * Resets the fragment's card state, then resets the shared card info view model. It never
 * suspends.
 */
public final class ViewModelResetCoroutine extends SuspendLambda implements Function2 {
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
        return ((ViewModelResetCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
        CoroutineUtils.checkResult(obj);
        CardNavigationFragment owner = this.owner;
        // Runs after the result check, so a failed result leaves both pieces of state untouched.
        CardNavigationFragment.resetCardState(owner);
        owner.getSharedCardInfoViewModel().reset();
        return UnitValue.INSTANCE;
    }
}
