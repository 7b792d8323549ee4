/*
 * Coroutine body that starts a ServicesFragment's content and then reveals its web host child. It
 * sets started and calls loadContent. If the fragment has a host, it shows it in a child-manager
 * transaction with hold and fade-out animations. onContentReady then runs whether or not those
 * steps succeeded. invoke builds a fresh instance bound to the same fragment, runs the body once
 * and returns Unit.
 */
package app.ui;

import android.util.Log;

import androidx.fragment.app.FragmentManager;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import ru.cyvezo.transport.R;
import screens.ServicesFragment;

public final class ChildFragmentRevealContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ServicesFragment fragment;

    public ChildFragmentRevealContinuation(ServicesFragment fragment, Continuation continuation) {
        super(2, continuation);
        this.fragment = fragment;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ChildFragmentRevealContinuation(this.fragment, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ChildFragmentRevealContinuation lambda = (ChildFragmentRevealContinuation) create((CoroutineScope) scope, (Continuation) completion);
        lambda.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // An exception from loadContent or the transaction is logged, and onContentReady still
        // runs afterwards.
        try {
            ServicesFragment detailFragment = this.fragment;
            // started is set before loadContent, so loadContent and anything it triggers already
            // see the fragment as started.
            detailFragment.started = true;
            detailFragment.loadContent();
            WebServiceHostFragment webServiceHostFragment = this.fragment.host;
            // With no host there is nothing to show, and the method goes straight on to
            // onContentReady.
            if (webServiceHostFragment != null) {
                FragmentManager fragmentManager = this.fragment.getChildFragmentManager();
                // getClass() on a null manager would throw, and that exception is caught and
                // logged below.
                fragmentManager.getClass();
                // Animated transaction on the child fragment manager for the host fragment
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.screen_hold, R.anim.screen_fade_out);
                transaction.show(webServiceHostFragment);
                // commit() schedules the transaction rather than running it at once, so the host
                // may not be visible yet when onContentReady is called.
                Boxing.boxInt(transaction.commit());
            }
        } catch (Exception e) {
            Log.e("ChildFragmentReveal", "Failed to load content", e);
        }
        this.fragment.onContentReady();
        return Unit.INSTANCE;
    }
}
