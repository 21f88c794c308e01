/*
 * Holds state for two unrelated uses, chosen by the constructor. One pairs a ChatViewModel with a
 * pending flag whose dispatch sends StopTyping for the current channel. The other wraps a Google
 * Play services API client and sends connection failures to the connection registered under key.
 * The meaning of holder and key depends on which constructor built the instance.
 */
package app.chat.media;

import app.chat2.ChatState;
import app.chat2.StopTyping;

import J6.S_2;

import androidx.lifecycle.X_2;

public final class SignInHelper implements K3.b_2 {
    public final Object holder;
    public final Object key;
    public Object pendingToken;
    public Object apiClient;
    public Object signInResult;
    public boolean pending;

    public SignInHelper(ChatViewModel holder, T1.a_2 key, X_2 ownerLifecycle) {
        this.holder = holder;
        this.key = key;
        this.pendingToken = ownerLifecycle;
    }

    public SignInHelper(com.google.android.gms.common.api.internal.d_2 apiClient, J3.b_2 holder, com.google.android.gms.common.api.internal.a_2 key) {
        this.apiClient = apiClient;
        this.pendingToken = null;
        this.signInResult = null;
        this.pending = false;
        this.holder = holder;
        this.key = key;
    }

    /**
     * The failure is not handled on the caller's thread; it is wrapped in an e4.p_2 with this
     * helper and posted to the client's A handler.
     */
    @Override
    public void a(I3.a_2 connectionResult) {
        ((com.google.android.gms.common.api.internal.d_2) apiClient).A.post(new e4.p_2(9, this, connectionResult, false));
    }

    /**
     * Needs the ChatViewModel constructor, or the cast fails. The flag is cleared before dispatch,
     * so each pending mark sends at most once. Nothing is sent when the state has no channel id.
     */
    public void dispatchPendingToken() {
        if (!pending) {
            return;
        }
        pending = false;
        ChatViewModel viewModel = (ChatViewModel) holder;
        String channelId = ((ChatState) ((S_2) viewModel.state).o.getValue()).channelId;
        if (channelId != null) {
            viewModel.onEvent(new StopTyping(channelId));
        }
    }

    public void onSignInFailed(I3.a_2 connectionResult) {
        com.google.android.gms.common.api.internal.d_2 apiClient = (com.google.android.gms.common.api.internal.d_2) this.apiClient;
        // A failure for a key with no registered connection is dropped.
        com.google.android.gms.common.api.internal.l_2 connection = (com.google.android.gms.common.api.internal.l_2) apiClient.x.get((com.google.android.gms.common.api.internal.a_2) key);
        if (connection != null) {
            K3.t_2.b(connection.m.A);
            J3.b_2 client = connection.c_3;
            client.b("onSignInFailed for " + client.getClass().getName() + " with " + connectionResult);
            connection.o(connectionResult, null);
        }
    }
}
