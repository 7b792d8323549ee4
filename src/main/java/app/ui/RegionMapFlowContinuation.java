/*
 * Suspension state for RegionMapViewModel.updateSelectedRegion. The fields hold that function's
 * locals across suspension points. invokeSuspend stores the result in value, sets the highest bit
 * of flags and calls the function again with this object.
 */
package app.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import ru.cyvezo.transport.fragment.RegionMapViewModel;

public final class RegionMapFlowContinuation extends ContinuationImpl {
    public RegionMapViewModel savedModel;
    public androidx.lifecycle.MutableLiveData liveData;
    public Object value;
    public int flags;
    public final RegionMapViewModel model;

    public RegionMapFlowContinuation(RegionMapViewModel regionMapViewModel, ContinuationImpl continuation) {
        super(continuation);
        this.model = regionMapViewModel;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.flags |= Integer.MIN_VALUE;
        return RegionMapViewModel.updateSelectedRegion(this.model, this);
    }
}
