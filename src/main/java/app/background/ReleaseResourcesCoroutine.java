/*
 * Runs once without suspending and visits the activity's fragments in a fixed order, calling
 * refreshNewsIcons on each one it finds. The order is the card page's NFC fragment, the profile
 * content, then settings, about, support, services and home. The card and profile lookups each
 * have their own try, so an exception there skips only that one fragment. The remaining five share
 * the outer try, which swallows any exception from their lookups or refreshes.
 */
package app.background;

import app.ui.NewsMenuFragment;
import ru.cyvezo.transport.activity.NewMainActivity;

import kotlin.ResultKt;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Refreshes the news icons on every fragment the activity currently holds. Null fragments are
 * skipped. (The other version's secondary card page, settings list and card-info screens have no
 * counterpart in this activity; the icons share one NewsIconsViewModel, so any screen refreshes all.)
 */
public final class ReleaseResourcesCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final NewMainActivity activity;

    public ReleaseResourcesCoroutine(NewMainActivity activity, Continuation completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ReleaseResourcesCoroutine(activity, completion);
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((ReleaseResourcesCoroutine) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        NewMainActivity activity = this.activity;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failed resume is rethrown here, outside the outer try, so it reaches the coroutine's
        // caller rather than being swallowed.
        ResultKt.throwOnFailure(obj);
        try {

            CardNavigationFragment cardNavigationFragment = activity.getTransportCardFragment();
            if (cardNavigationFragment != null) {
                try {

                    NewsMenuFragment nfcCardFragment = cardNavigationFragment.getNfcCardFragment();
                    if (nfcCardFragment != null)
                        nfcCardFragment.refreshNewsIcons();

                } catch (Exception e) {
                }
            }
            if (activity.getProfileFragment() != null) {
                try {

                    NewsMenuFragment content = activity.getProfileFragment().getContent();
                    if (content != null)
                        content.refreshNewsIcons();

                } catch (Exception e2) {
                }
            }

            // From here on, one exception skips every later fragment. If the settings refresh
            // throws, about, support, services and home are not refreshed on this run.
            NewsMenuFragment settingsFragment = activity.getSettingsFragment();
            if (settingsFragment != null)
                settingsFragment.refreshNewsIcons();

            NewsMenuFragment aboutFragment = activity.getAboutFragment();
            if (aboutFragment != null)
                aboutFragment.refreshNewsIcons();

            NewsMenuFragment supportFragment = activity.getSupportFragment();
            if (supportFragment != null)
                supportFragment.refreshNewsIcons();

            NewsMenuFragment servicesFragment = activity.getServicesFragment();
            if (servicesFragment != null)
                servicesFragment.refreshNewsIcons();

            NewsMenuFragment homeFragment = activity.getHomeFragment();
            if (homeFragment != null)
                homeFragment.refreshNewsIcons();

        } catch (Exception e3) {
        }
        return Unit.INSTANCE;
    }
}
