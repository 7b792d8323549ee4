/*
 * Coroutine body that passes one card id to the card selector of the view model's repository.
 * invoke builds a fresh instance with the same view model and id, runs the body once and returns
 * Unit.
 */
package app.ui;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import ru.cyvezo.transport.fragment.VirtualCardViewModel;

public final class SelectCardJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String cardId;
    public final VirtualCardViewModel model;

    public SelectCardJob(VirtualCardViewModel virtualCardViewModel, String str, Continuation continuation) {
        super(2, continuation);
        this.model = virtualCardViewModel;
        this.cardId = str;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SelectCardJob(this.model, this.cardId, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        SelectCardJob lambda = (SelectCardJob) create((CoroutineScope) scope, (Continuation) completion);
        lambda.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // There is no try here, so an exception from the repository or selector propagates to the
        // coroutine that launched this job.
        this.model.getRepository().getCardSelector().selectCard(this.cardId);
        return Unit.INSTANCE;
    }
}
