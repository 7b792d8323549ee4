/*
 * Callback for a GoogleMap camera animation. When the animation finishes and a tag was given, it
 * launches a ServicePointSheetJob for that tag in the MapFragment's lifecycle scope. A cancelled
 * animation or a null tag does nothing.
 */
package app.ui;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.gms.maps.GoogleMap;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import ru.cyvezo.transport.api.models.map.MapTag;

public final class MapTagCallback implements GoogleMap.CancelableCallback {
    public final MapFragment host;
    public final MapTag tag;

    public MapTagCallback(MapTag mapTag, MapFragment mapFragment) {
        this.tag = mapTag;
        this.host = mapFragment;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onFinish() {
        MapTag mapTag = this.tag;
        if (mapTag != null) {
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.host), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ServicePointSheetJob(this.host, mapTag));
        }
    }
}
