/*
 * Coroutine body that sets the FAQ view model's list visibility from a feature flag. invoke builds
 * a fresh instance bound to the same view model, runs the body once and returns Unit.
 */
package app.ui;

import android.view.View;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import ru.cyvezo.transport.fragment.FaqFragmentViewModel;
import app.settings.FeatureFlags;

public final class FaqVisibilityContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final FaqFragmentViewModel model;

    public FaqVisibilityContinuation(FaqFragmentViewModel faqFragmentViewModel, Continuation continuation) {
        super(2, continuation);
        this.model = faqFragmentViewModel;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new FaqVisibilityContinuation(this.model, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        FaqVisibilityContinuation lambda = (FaqVisibilityContinuation) create((CoroutineScope) scope, (Continuation) completion);
        lambda.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // GONE rather than INVISIBLE, so a hidden list also gives up its layout space.
        // LiveData.setValue must be called on the main thread, so this coroutine has to run there.
        androidx.lifecycle.MutableLiveData listVisibility = this.model.getListVisibility();
        // The value shows the entry only when the flag is on.
        listVisibility.setValue(FeatureFlags.isFaqEnabled() ? View.VISIBLE : View.GONE);
        return Unit.INSTANCE;
    }
}
