/*
 * Two-argument lambdas chosen by kind that act as coroutine context fold steps, forwarders to the
 * app's job logging, and Koin definition factories. For the fold kinds, a is the accumulator and b
 * the current element; CoroutineContexts passes kinds 0 to 2 to CoroutineContext.fold. Each
 * factory kind takes a Scope and a ParametersHolder, ignores the parameters, resolves one
 * dependency through scope.get and returns a new instance.
 */
package app.setup

import android.content.Context
import com.midedor.app.MidedorApp
import kotlin.coroutines.CoroutineContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import threading.DispatchMarker
import repository.AuthRepository
import repository.DataRepository
import repository.UserSource
import app.api.ConsultationApi
import auth.CredentialFetcher
import auth.CredentialsFetcher
import auth.DummyMediaDrm
import auth.LoginUseCase
import auth.LogoutUseCase
import auth.RefreshUseCase
import auth.SessionFetcher
import auth.UserFetcher
import store.LocalStoreAdapter
import items.ItemCacheUseCase
import items.ItemDetailUseCase
import items.ItemListUseCase
import items.ItemSearchUseCase
import items.ItemSyncUseCase
import items.ItemUpdateUseCase
import prefs.AndroidPrefs
import tokenstorage.ContextHolder
import user.LoadUserUseCase
import user.SettingsSyncUseCase

class DefinitionLambda(val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Any kind above 28, or below 0, falls to the else branch and builds SettingsSyncUseCase;
     * every branch casts a and b with as and throws on a mismatched type.
     */
    override fun invoke(a: Any?, b: Any?): Any? = when (kind) {
        // Returns the accumulator untouched, so a fold with this kind ends on its initial value.
        0 -> { val acc = a as Boolean; val r = b as CoroutineContext.Element; acc }
        1 -> { val acc = a as CoroutineContext; val r = b as CoroutineContext.Element; acc.plus(r) }
        2 -> { val acc = a as CoroutineContext; val r = b as CoroutineContext.Element; acc.plus(r) }
        // This is plain equality, so two nulls compare as true.
        3 -> a == b
        4 -> { val acc = a as Int; val r = b as CoroutineContext.Element; acc + 1 }
        // Example, folding from 0 over three ContextCounter elements: the first returns that
        // element itself; the second sees a non-Int accumulator, counts it as 1 and gives 2; the
        // third gives 3. Other elements leave the accumulator as it is.
        5 -> { val r = b as CoroutineContext.Element; if (r is ContextCounter) { val count = a as? Int ?: 1; if (count == 0) r else count + 1 } else a }
        // Keeps the first ContextCounter met; once the accumulator is non-null, later ones are
        // ignored.
        6 -> { val acc = a as ContextCounter?; val r = b as CoroutineContext.Element; acc ?: r as? ContextCounter }
        7 -> { val acc = a as DispatchMarker?; val r = b as CoroutineContext.Element; acc }
        // The tag arrives as the first argument but is passed last, after the attempt number, just
        // as kind 9 passes the elapsed time first.
        8 -> { val tag = a as String; val attempt = b as Int; MidedorApp.logJobStart(attempt, tag) }
        9 -> { val tag = a as String; val ms = b as Long; MidedorApp.logJobSuccess(ms, tag) }
        10 -> { val tag = a as String; val e = b as String; MidedorApp.logPermanentJobFailure(tag, e) }
        11 -> { val scope = a as Scope; val it = b as ParametersHolder; LoginUseCase(scope.get<AuthRepository>()) }
        12 -> { val scope = a as Scope; val it = b as ParametersHolder; LogoutUseCase(scope.get<AuthRepository>()) }
        13 -> { val scope = a as Scope; val it = b as ParametersHolder; RefreshUseCase(scope.get<AuthRepository>()) }
        // The AuthRepository lookup still runs and its result is discarded, so a missing
        // definition fails here before DummyMediaDrm(0) is built.
        14 -> { val scope = a as Scope; val it = b as ParametersHolder; scope.get<AuthRepository>(); DummyMediaDrm(0) }
        15 -> { val scope = a as Scope; val it = b as ParametersHolder; UserFetcher(scope.get<AuthRepository>()) }
        16 -> { val scope = a as Scope; val it = b as ParametersHolder; CredentialsFetcher(scope.get<AuthRepository>()) }
        17 -> { val scope = a as Scope; val it = b as ParametersHolder; SessionFetcher(scope.get<AuthRepository>()) }
        18 -> { val scope = a as Scope; val it = b as ParametersHolder; CredentialFetcher(scope.get<AuthRepository>()) }
        19 -> { val scope = a as Scope; val it = b as ParametersHolder; LocalStoreAdapter(scope.get<ConsultationApi>()) }
        20 -> { val scope = a as Scope; val it = b as ParametersHolder; ItemListUseCase(scope.get<DataRepository>()) }
        21 -> { val scope = a as Scope; val it = b as ParametersHolder; ItemDetailUseCase(scope.get<DataRepository>()) }
        22 -> { val scope = a as Scope; val it = b as ParametersHolder; ItemSearchUseCase(scope.get<DataRepository>()) }
        23 -> { val scope = a as Scope; val it = b as ParametersHolder; ItemSyncUseCase(scope.get<DataRepository>()) }
        24 -> { val scope = a as Scope; val it = b as ParametersHolder; ItemCacheUseCase(scope.get<DataRepository>()) }
        25 -> { val scope = a as Scope; val it = b as ParametersHolder; ItemUpdateUseCase(scope.get<DataRepository>()) }
        26 -> { val scope = a as Scope; val it = b as ParametersHolder; AndroidPrefs(scope.get<Context>()) }
        27 -> { val scope = a as Scope; val it = b as ParametersHolder; ContextHolder(scope.get<Context>()) }
        28 -> { val scope = a as Scope; val it = b as ParametersHolder; LoadUserUseCase(scope.get<UserSource>()) }
        else -> { val scope = a as Scope; val it = b as ParametersHolder; SettingsSyncUseCase(scope.get<UserSource>()) }
    }
}
