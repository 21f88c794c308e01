/*
 * Coroutine body that writes into a text holder based on two state holders and the shared
 * ChatAudioPlayer. With the show flag true and progress above zero, it formats the player's E()
 * reading as minutes and seconds, or uses the captured label when no reading is available. With
 * the flag false, it writes the label. create passes the label and holders to a new instance for
 * each run.
 */
package app.media.ui;

import W.b1_2;
import W.e0_2;

import app.media.ChatAudioPlayer;

import f2.B_2;

import j6.z_2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

// Shows the audio player's remaining time as minutes and seconds while the
// label is active and progress is above zero; otherwise shows the given label.
public final class RemainingTimeUpdater extends o6.h_2 implements Function2 {
    public final e0_2 $remainingText$delegate;
    public final b1_2 $showRemainingTime;
    public final String $stateLabel;
    public final b1_2 $state$delegate;

    public RemainingTimeUpdater(String str, e0_2 showRemainingTime, e0_2 state, e0_2 remainingText, Continuation continuation) {
        super(2, continuation);
        this.$stateLabel = str;
        this.$showRemainingTime = showRemainingTime;
        this.$state$delegate = state;
        this.$remainingText$delegate = remainingText;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RemainingTimeUpdater(this.$stateLabel, (e0_2) this.$showRemainingTime, (e0_2) this.$state$delegate, this.$remainingText$delegate, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((RemainingTimeUpdater) create((CoroutineScope)obj, (Continuation)obj2)).invokeSuspend(Unit.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        n6.a_2 coroutineSingletons = n6.a_2.COROUTINE_SUSPENDED;
        y0.c_2.O(obj);
        // With the flag true but progress at or below 0, neither branch runs, and the text keeps
        // its last value.
        if ((Boolean) ((e0_2) this.$showRemainingTime).getValue() && ((Number) ((e0_2) this.$state$delegate).getValue()).floatValue() > 0.0f) {
            ChatAudioPlayer chatAudioPlayer = ChatAudioPlayer.INSTANCE;
            // -1 marks that there is no reading. It survives when the player is null, when no
            // current message id is set, or when the read throws.
            long remainingTimeSecondsIfSame = -1;
            synchronized (chatAudioPlayer) {
                B_2 player = ChatAudioPlayer.player;
                if (player != null && ChatAudioPlayer.currentMessageIdFlow.getValue() != null) {
                    try {
                        remainingTimeSecondsIfSame = z_2.k(player.E() / 1000, 0L);
                    } catch (Exception unused) {
                    }
                }
            }
            // For example, a reading of 125 gives 125 / 60 = 2 before the colon. The string "5"
            // from 125 % 60 is passed with 2 to E6.l_2.k1 for the part after the colon.
            this.$remainingText$delegate.setValue(remainingTimeSecondsIfSame >= 0 ? (remainingTimeSecondsIfSame / 60) + ":" + E6.l_2.k1(2, String.valueOf(remainingTimeSecondsIfSame % 60)) : this.$stateLabel);
        } else if (!((Boolean) ((e0_2) this.$showRemainingTime).getValue()).booleanValue()) {
            this.$remainingText$delegate.setValue(this.$stateLabel);
        }
        return Unit.a;
    }
}
