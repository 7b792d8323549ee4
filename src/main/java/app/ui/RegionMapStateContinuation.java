/*
 * Suspension state for RegionMapViewModel.loadMaps. invokeSuspend keeps the result in value, ORs
 * Integer.MIN_VALUE into flags and calls loadMaps again with this object, whose state field
 * carries data across the suspension.
 */
package app.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import ru.cyvezo.transport.fragment.RegionMapViewModel;

public final class RegionMapStateContinuation extends ContinuationImpl {
    public Object state;
    public Object value;
    public int flags;
    public final RegionMapViewModel model;

    public RegionMapStateContinuation(RegionMapViewModel regionMapViewModel, ContinuationImpl continuation) {
        super(continuation);
        this.model = regionMapViewModel;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.flags |= Integer.MIN_VALUE;
        return RegionMapViewModel.loadMaps(this.model, this);
    }
}
