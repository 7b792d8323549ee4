/*
 * One Function0 class covering six small actions, chosen by kind and applied to target. target
 * must have the class that kind expects, or invoke throws ClassCastException. Kinds 0, 1 and 4
 * change state on a screen and return Unit. Kinds 2 and 3 build list adapters from the city export
 * held by the view model's page-source factory. Every other kind reports the activity as fully
 * drawn and returns null.
 */
package app.ui;

import androidx.activity.ComponentActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.adapters.NewsAdapter;
import app.adapters.OperationsAdapter;
import ru.cyvezo.transport.CityExport;
import ru.cyvezo.transport.NewsListProvider;
import ru.cyvezo.transport.OperationsListProvider;
import ru.cyvezo.transport.fragment.NewsListFragmentViewModel;
import ru.cyvezo.transport.fragment.OperationsListFragmentViewModel;
import ru.cyvezo.transport.R;

@SuppressWarnings("unchecked")
public final class ArgRunnable<T> implements Function0<T> {
    public final int kind;
    public final Object target;

    public ArgRunnable(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final T invoke() {
        Object target = this.target;
        switch (this.kind) {
            case 0:
                BleVCardDialogFragment bleVCardDialogFragment = (BleVCardDialogFragment) target;
                bleVCardDialogFragment.selectedDeviceInfo = null;
                String text = bleVCardDialogFragment.getString(R.string.ble_searching_devices);
                // The chosen device is cleared before the state changes, so the searching state
                // starts with no device selected.
                bleVCardDialogFragment.setNfcState(bleVCardDialogFragment.STATE_SEARCHING, text);
                return (T) Unit.INSTANCE;
            case 1:
                ((screens.HomeFragment) target).readerReady = true;
                return (T) Unit.INSTANCE;
            case 2:
                NewsListProvider newsListProvider = ((NewsListFragmentViewModel) target).newsPageSourceFactory;
                return (T) new NewsAdapter((CityExport) newsListProvider.component.appComponent.cityExportProvider.get());
            case 3:
                OperationsListFragmentViewModel model = (OperationsListFragmentViewModel) target;
                OperationsListProvider operationsListProvider = model.operationsPageSourceFactory;
                // The operations adapter gets the filter state flow's value as it is when invoke
                // runs, and later filter changes are not passed to this adapter.
                List value = (List) ((kotlinx.coroutines.flow.StateFlow) model.filterState).getValue();
                return (T) new OperationsAdapter((CityExport) operationsListProvider.component.appComponent.cityExportProvider.get(), value);
            case 4:
                ((RestoreStateOwner) target).isRestoring = true;
                return (T) Unit.INSTANCE;
            default:
                ((ComponentActivity) target).reportFullyDrawn();
                return null;
        }
    }
}
