/*
 * Builds a WebSocketService from a Koin scope when called as a single definition. The
 * collaborators captured at construction are kept in fields typed as generic function interfaces,
 * and invoke casts them back. TokenStorage and Json are resolved from the scope on each call.
 * Token refresh is delegated to a new TokenCheckAction that uses the same scope.
 */
package app.di

import app.cache.queries.ModuleLambda
import app.model.ConnectionPingTask
import app.model.RttMeasureTask
import app.token.TokenProvider
import app.websocket.WebSocketService
import kotlinx.serialization.json.Json
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tokenstorage.TokenStorage

// Function2 unpacked from a Kotlin single {} definition
class WebSocketServiceFactory(
    engine: ConnectionPingTask,
    tokenProvider: TokenProvider,
    eventSerializer: RttMeasureTask,
    onAuthFailure: ModuleLambda,
) : Function2<Scope, ParametersHolder, Any> {
    @JvmField val wsUrl: String = "wss://chatapp.example/ws"
    /**
     * Because these fields are widened to FunctionN types, the casts in invoke only hold if they
     * keep the constructor's types.
     */
    @JvmField val engine: Function3<*, *, *, *> = engine
    @JvmField val tokenProvider: Function0<*> = tokenProvider
    @JvmField val eventSerializer: Function2<*, *, *> = eventSerializer
    @JvmField val onAuthFailure: Function1<*, *> = onAuthFailure

    override fun invoke(p1: Scope, p2: ParametersHolder): Any {



        // Each token check creates a TokenCheckAction on p1, so the repository and the storage
        // come from the same scope this service was built in.
        return WebSocketService(
            tokenStorage = p1.get<TokenStorage>(),
            json = p1.get<Json>(),
            onCheckAndRefreshToken = { TokenCheckAction(p1, onAuthFailure as ModuleLambda).invoke() },
            engine = engine as ConnectionPingTask,
            tokenProvider = tokenProvider as TokenProvider,
            eventSerializer = eventSerializer as RttMeasureTask,
        )
    }
}
