/*
 * Coroutine body that copies the stored email from SecureSettings into the signup view model's
 * email value. invoke builds a fresh instance for the same view model, runs the body once and
 * returns Unit.
 */
package app.ui;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import ru.cyvezo.transport.fragment.SignupEmailFragmentViewModel;
import app.settings.AppConfig;
import app.settings.SecureSettings;

public final class SignupEmailLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SignupEmailFragmentViewModel model;

    public SignupEmailLoader(SignupEmailFragmentViewModel signupEmailFragmentViewModel) {
        // Starts with no completion; invoke supplies one through create before the body runs.
        this(signupEmailFragmentViewModel, null);
    }

    public SignupEmailLoader(SignupEmailFragmentViewModel signupEmailFragmentViewModel, Continuation continuation) {
        super(2, continuation);
        this.model = signupEmailFragmentViewModel;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SignupEmailLoader(this.model, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        SignupEmailLoader lambda = (SignupEmailLoader) create((CoroutineScope) scope, (Continuation) completion);
        lambda.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        try {
            // Any exception while reading the email or setting it is swallowed, which leaves the
            // email value unchanged. setValue requires the main thread.
            this.model.getEmail().setValue(SecureSettings.INSTANCE.getEmail());
        } catch (Exception ignored) {
        }
        return Unit.INSTANCE;
    }
}
