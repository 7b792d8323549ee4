/*
 * Coroutine body that marks the given MapFragment as activated and then activates its map
 * controller. create makes a fresh instance bound to the same fragment for each run, and invoke
 * builds that instance, runs its body once to completion and returns Unit.
 */
package app.ui;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ActivateHostFragment extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MapFragment host;

    public ActivateHostFragment(MapFragment mapFragment, Continuation continuation) {
        super(2, continuation);
        this.host = mapFragment;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ActivateHostFragment(this.host, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ActivateHostFragment lambda = (ActivateHostFragment) create((CoroutineScope) scope, (Continuation) completion);
        lambda.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The flag is set before activate() is called, so anything activate reaches through the
        // fragment already sees it as activated.
        this.host.isActivated = true;
        this.host.getMapController().activate();
        return Unit.INSTANCE;
    }
}
