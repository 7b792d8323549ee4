/*
 * Coroutine body that saves a list as one string in the shared preferences file named for the
 * current region group and region id. invoke builds a fresh instance holding the same list, runs
 * the body once and returns Unit.
 */
package app.ui;

import android.content.SharedPreferences;

import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import ru.cyvezo.transport.App;
import ru.cyvezo.transport.utils.SettingsKeys;
import app.settings.SecureSettings;
import android.content.Context;

public final class SaveVirtualCardUserSet extends SuspendLambda implements Function2<Object, Object, Object> {
    public final List userSet;

    public SaveVirtualCardUserSet(List list, Continuation continuation) {
        super(2, continuation);
        this.userSet = list;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SaveVirtualCardUserSet(this.userSet, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        SaveVirtualCardUserSet lambda = (SaveVirtualCardUserSet) create((CoroutineScope) scope, (Continuation) completion);
        lambda.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        try {
            String regionalVCardGroupName = SettingsKeys.INSTANCE.getRegionalVCardGroupName(SecureSettings.getRegionGroup(), SecureSettings.getRegionId());
            // Elements are joined with | and no prefix, suffix or limit, so [a, b, c] becomes
            // a|b|c and a one-element list stores that element alone.
            String fid = CollectionsKt.joinToString(this.userSet, "|", "", "", -1, "...", null);
            SharedPreferences.Editor edit = App.getAppContext().getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE).edit();
            edit.putString("virtual-card-user-set", fid);
            // commit() writes synchronously. Any failure, including one while building the file
            // name, is swallowed, so nothing is saved and no error reaches the caller.
            edit.commit();
        } catch (Exception ignored) {
        }
        return Unit.INSTANCE;
    }
}
