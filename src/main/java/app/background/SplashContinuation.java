/*
 * A continuation that holds the state of the suspending SplashFragmentViewModel.fetchRegions and
 * resumes it. On resume it stores the result, sets the sign bit of label and calls fetchRegions
 * again with itself.
 */
package app.background;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import ru.cyvezo.transport.activity.SplashFragmentViewModel;

public final class SplashContinuation extends ContinuationImpl {
    public final SplashFragmentViewModel model;
    public Object result;
    public int label;

    public SplashContinuation(SplashFragmentViewModel model, ContinuationImpl completion) {
        super(completion);
        this.model = model;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return SplashFragmentViewModel.fetchRegions(model, this);
    }
}
