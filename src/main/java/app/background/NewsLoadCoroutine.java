/*
 * A one-step coroutine body for NewMainActivity that first refreshes the news icons across the
 * activity's fragments. Then, if news is enabled app-wide, it starts a news refresh for the given
 * source. Neither step is awaited: each is launched as its own coroutine, the first in the
 * activity's lifecycle scope and the second in the news view model's scope, so this body returns
 * at once. create copies the activity and sourceId into a fresh instance for each run.
 */
package app.background;

import app.ui.NewsRefreshCoroutine;
import ru.cyvezo.transport.App;
import ru.cyvezo.transport.activity.NewMainActivity;
import ru.cyvezo.transport.fragment.NewsViewModel;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.ViewModelKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class NewsLoadCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final NewMainActivity activity;
    /**
     * This value is passed unchanged to NewsRefreshCoroutine, and this class does not interpret
     * it.
     */
    public final int sourceId;

    public NewsLoadCoroutine(NewMainActivity activity, int sourceId, Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.sourceId = sourceId;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new NewsLoadCoroutine(activity, sourceId, completion);
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((NewsLoadCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        NewMainActivity activity = this.activity;
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ReleaseResourcesCoroutine(activity, null));
        // When news is disabled, only the icon refresh launched above runs.
        if (App.getNewsEnabled()) {
            NewsViewModel newsViewModel = activity.getNewsViewModel();
            BuildersKt.launch(ViewModelKt.getViewModelScope(newsViewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new NewsRefreshCoroutine(newsViewModel, sourceId, null));
        }
        return Unit.INSTANCE;
    }
}
