package app.ui;

import com.google.android.gms.maps.LocationSource;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * The map screen's source of the my-location layer: activated by the layer, it keeps the layer's
 * listener and activates the screen's map controller in the screen's lifecycle scope; deactivated,
 * the layer gets no more fixes.
 */
public final class LocationSourceCallback implements LocationSource {
    public final MapFragment host;
    public final int kind;

    public LocationSourceCallback(MapFragment mapFragment, int kind) {
        this.host = mapFragment;
        this.kind = kind;
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        host.getMapController().listener = listener;
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(host), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ActivateHostFragment(host, null));
    }

    @Override
    public void deactivate() {
        host.isActivated = false;
        host.getMapController().listener = null;
    }
}
