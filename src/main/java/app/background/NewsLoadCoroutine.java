package app.background;

import app.ui.NewsRefreshCoroutine;
import ru.cyvezo.transport.App;
import ru.cyvezo.transport.activity.NewMainActivity;
import ru.cyvezo.transport.fragment.NewsViewModel;

import coroutines.CoroutineScope;
import coroutines.CoroutineUtils;
import launcher.CoroutineLauncher;
import core.UnitValue;
import continuation.Continuation;
import suspension.CoroutineState;
import lambda.SuspendLambda;
import function.Function2;

/**
 * Starts two independent coroutines and returns without waiting for either one.
 */
public final class NewsLoadCoroutine extends SuspendLambda implements Function2 {
    public final NewMainActivity activity;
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
        return ((NewsLoadCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
        CoroutineUtils.checkResult(obj);
        NewMainActivity activity = this.activity;
        // The icon refresh is launched first and does not depend on App.newsEnabled.
        CoroutineLauncher.launch(androidx.lifecycle.i0_2.c(activity), null, null, new ReleaseResourcesCoroutine(activity, null), 3);
        // News for sourceId is reloaded only when the flag is set.
        if (App.newsEnabled) {
            NewsViewModel newsViewModel = activity.getNewsViewModel();
            // Launched on a scope obtained from the view model rather than the activity.
            CoroutineLauncher.launch(androidx.lifecycle.i0_2.d(newsViewModel), null, null, new NewsRefreshCoroutine(newsViewModel, sourceId, null), 3);
        }
        return UnitValue.INSTANCE;
    }
}
