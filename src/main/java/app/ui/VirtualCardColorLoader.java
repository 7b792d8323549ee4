/*
 * Coroutine body that builds a map from color id to CardColor for the card profiles in the view
 * model and publishes it through the colors value. For each profile it reads the color id and asks
 * the repository's card selector for that color, keeping only non-null results. invoke builds a
 * fresh instance, runs the body once and returns Unit.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import ru.cyvezo.transport.api.models.card.CardProfileColor;
import ru.cyvezo.transport.fragment.VirtualCardViewModel;
import ru.cyvezo.transport.virtualcard.CardColor;
import ru.cyvezo.transport.virtualcard.CardProfile;

public final class VirtualCardColorLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VirtualCardViewModel model;

    public VirtualCardColorLoader(VirtualCardViewModel virtualCardViewModel, Continuation continuation) {
        super(2, continuation);
        this.model = virtualCardViewModel;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new VirtualCardColorLoader(this.model, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        VirtualCardColorLoader lambda = (VirtualCardColorLoader) create((CoroutineScope) scope, (Continuation) completion);
        lambda.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        HashMap hashMap = new HashMap();
        VirtualCardViewModel virtualCardViewModel = this.model;
        HashMap<Integer, CardProfile> profiles = virtualCardViewModel.getProfiles().getValue();
        // The profiles are copied into a list before the loop. With no profiles value the loop is
        // skipped and an empty map is published.
        List<CardProfile> list = profiles != null ? new ArrayList<>(profiles.values()) : null;
        if (list != null) {
            for (CardProfile cardProfile : list) {
                // An exception for one profile drops only that profile's color, and the loop
                // continues with the next profile.
                try {
                    CardProfileColor color = cardProfile.getColor();
                    Integer colorId = color != null ? new Integer(color.getId()) : null;
                    // A profile with no color is skipped. Profiles that share a color id leave one
                    // entry, because later puts overwrite earlier ones.
                    if (colorId != null) {
                        int intValue = colorId.intValue();
                        CardColor cardColor = virtualCardViewModel.getRepository().getCardSelector().getCardColor(intValue);
                        if (cardColor != null) {
                            hashMap.put(colorId, cardColor);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // The map is published even when it is empty. setValue requires the main thread.
        virtualCardViewModel.getColors().setValue(hashMap);
        return Unit.INSTANCE;
    }
}
