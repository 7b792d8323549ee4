/*
 * Observes LiveData for NewMainActivity, with the type fixed at construction choosing how each
 * value is handled. Type 0 reacts to a connection flag, type 1 passes a city list on, and types 2
 * to 4 turn WorkManager work lists into virtual-card statuses. Types 5, 6, 7 and any other value
 * read boolean flags that end loading or reload content. Each branch casts the value to what it
 * expects, so an observer must be registered only on LiveData of that element type, or onChanged
 * throws ClassCastException.
 */
package app.background;

import app.ui.DismissibleDialog;
import app.virtualcard.work.StatusText;

import java.util.Iterator;
import java.util.List;

import androidx.work.WorkInfo;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import androidx.lifecycle.LifecycleOwnerKt;
import ru.cyvezo.transport.activity.NewMainActivity;
import ru.cyvezo.transport.activity.ServerConnectViewModel;
import ru.cyvezo.transport.fragment.BannersViewModel;
import ru.cyvezo.transport.fragment.FaqViewModel;
import ru.cyvezo.transport.fragment.NewsViewModel;
import ru.cyvezo.transport.fragment.VirtualCardViewModel;

public final class NewMainObserver implements androidx.lifecycle.Observer {
    public final int type;
    public final NewMainActivity activity;

    public NewMainObserver(NewMainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        NewMainActivity activity = this.activity;
        switch (type) {
            case 0:
                // Unboxing needs a non-null Boolean. A null value throws NullPointerException here
                // and in every boolean branch below.
                boolean isConnected = ((Boolean) obj).booleanValue();
                int i = NewMainActivity.defaultInt;
                // A true value is acted on only while the activity is resumed. If it arrives in
                // any other state, it is dropped and not kept for later.
                if (isConnected && activity.getLifecycle().getCurrentState() == androidx.lifecycle.Lifecycle.State.RESUMED) {
                    ServerConnectViewModel connectViewModel = activity.getServerConnectViewModel();
                    // dialogShown and the connect state are both reset before the dialog is shown,
                    // so they stay cleared even if showing fails.
                    connectViewModel.dialogShown = false;
                    connectViewModel.getConnectState().setValue(Boolean.FALSE);
                    // A failure to show the dialog, for example after the state has been saved, is
                    // swallowed.
                    try {
                        new DismissibleDialog().show(activity.getSupportFragmentManager(), "ServerConnectAvailableBottomSheetDialogFragment");
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                break;
            case 1:
                // The list goes to the activity unchanged, null included.
                activity.setCityList((List) obj);
                break;
            case 2:
                List items1 = (List) obj;
                int i4 = NewMainActivity.defaultInt;
                // A null or empty list reports state 6 (no work) instead of each work's state.
                if (items1 != null && !items1.isEmpty()) {
                    Iterator iterator4 = items1.iterator();
                    while (iterator4.hasNext()) {
                        // Each entry reports its own state, in list order. For two works, one
                        // RUNNING and one SUCCEEDED, setStatus receives ordinal 1 and then 2, each
                        // with the pending text.
                        WorkInfo workEntry = (WorkInfo) iterator4.next();
                        VirtualCardViewModel vm4 = activity.getVirtualCardViewModel();
                        String statusStr = StatusText.statusPending();
                        vm4.setStatus(workEntry.getState().ordinal(), statusStr);
                    }
                    break;
                } else {
                    VirtualCardViewModel vm5 = activity.getVirtualCardViewModel();
                    String statusStr2 = StatusText.statusPending();
                    // WorkInfo.State has six values with ordinals 0 to 5, so 6 is never a real
                    // work state.
                    vm5.setStatus(6, statusStr2);
                    break;
                }
            case 3:
                List items2 = (List) obj;
                int i5 = NewMainActivity.defaultInt;
                // This branch has the same shape as type 2, but every call carries the done text
                // rather than the pending one.
                if (items2 != null && !items2.isEmpty()) {
                    Iterator iterator5 = items2.iterator();
                    while (iterator5.hasNext()) {
                        WorkInfo workEntry = (WorkInfo) iterator5.next();
                        VirtualCardViewModel vm6 = activity.getVirtualCardViewModel();
                        String statusStr3 = StatusText.statusDone();
                        vm6.setStatus(workEntry.getState().ordinal(), statusStr3);
                    }
                    break;
                } else {
                    VirtualCardViewModel vm7 = activity.getVirtualCardViewModel();
                    String statusStr4 = StatusText.statusDone();
                    vm7.setStatus(6, statusStr4);
                    break;
                }
            // A non-empty list reports each state with statusActive, and an empty list reports
            // state 6 with statusActive.
            case 4:
                List items3 = (List) obj;
                int i6 = NewMainActivity.defaultInt;
                if (items3 != null && !items3.isEmpty()) {
                    Iterator iterator6 = items3.iterator();
                    while (iterator6.hasNext()) {
                        WorkInfo workEntry = (WorkInfo) iterator6.next();
                        VirtualCardViewModel vm8 = activity.getVirtualCardViewModel();
                        String statusActive = StatusText.statusActive();
                        vm8.setStatus(workEntry.getState().ordinal(), statusActive);
                    }
                    break;
                } else {
                    VirtualCardViewModel vm9 = activity.getVirtualCardViewModel();
                    String statusActive2 = StatusText.statusActive();
                    vm9.setStatus(6, statusActive2);
                    break;
                }
            case 5:
                boolean isConnecting = ((Boolean) obj).booleanValue();
                int i7 = NewMainActivity.defaultInt;
                // Whatever the flag's value, this emission ends loading through onLoadingFinished.
                activity.onLoadingFinished();
                break;
            case 6:
                boolean done = ((Boolean) obj).booleanValue();
                int i8 = NewMainActivity.defaultInt;
                // Only false together with refreshPending reloads news, banners, services and
                // FAQ. Every other combination just checks pending navigation.
                if (!done) {
                    if (activity.getRefreshPending()) {
                        NewsViewModel vm = activity.getNewsViewModel();
                        // This path reloads news, banners, services and FAQ in that order. Unlike
                        // the other paths, it does not call onLoadingFinished.
                        vm.refresh();
                        activity.getBannersViewModel().loadBanners();
                        activity.getServicesViewModel().load();
                        activity.getFaqViewModel().loadFaq();
                        break;
                    } else {
                        activity.onLoadingFinished();
                        break;
                    }
                } else {
                    activity.onLoadingFinished();
                    break;
                }
            case 7:
                boolean isUpdating = ((Boolean) obj).booleanValue();
                int i9 = NewMainActivity.defaultInt;
                // As with type 5, any value ends loading.
                activity.onLoadingFinished();
                break;
            default:
                boolean isSyncing = ((Boolean) obj).booleanValue();
                int i10 = NewMainActivity.defaultInt;
                activity.onLoadingFinished();
                // The launch comes after onLoadingFinished and uses the activity's lifecycle
                // scope, so the icon refresh is cancelled if the activity is destroyed before it
                // finishes.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ReleaseResourcesCoroutine(activity, null));
                break;
        }
    }
}
