// Koin's eager-start hooks on Module are internal to the library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.cache.queries

import account.LoadUserUseCase
import account.SettingsSyncUseCase
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder
import app.api.MetricsApi
import app.api.PerfMetricsApi
import app.chat.AuthViewModel
import app.chat.AdminUsersViewModel
import app.chat.AppLockViewModel
import app.chat.ChatEventHolder
import app.chat.ChatListViewModel
import app.chat.ChatViewModel
import app.chat.ConsultationViewModel
import app.chat.FeedViewModel
import app.chat.FeedViewModel2
import app.chat.InitChunkedRequest
import app.chat.NotificationSettingsViewModel
import app.chat.ProfileViewModel
import app.chat.ProfileViewModel2
import app.chat.StateFlowHolder
import app.chat.StatusEventHolder
import app.chat.ChatSessionHolder
import app.di.DefinitionFactory
import app.di2.DefinitionDispatcher
import app.hash.HashCombiner
import app.jobs.ChatJobExecutor
import app.jobs.JobsContextHolder
import app.jobs2.JobRunConfig
import app.jobs2.JobStore
import app.lifecycle.JobLifecycleObserver
import app.lifecycle.JobManager
import app.metrics.ClientJobMetricsBatcher
import app.metrics.MetricsBatcher
import app.setup.DefinitionLambda
import app.ui.screens.ConnectionColors
import app.wire.dto.BlockedUserDto
import applock.AppLockManager
import applock.PrefsStore
import auth.CredentialFetcher
import auth.CredentialsFetcher
import auth.DummyMediaDrm
import auth.LoginUseCase
import auth.LogoutUseCase
import auth.RefreshUseCase
import auth.SessionFetcher
import auth.UserFetcher
import cache.CacheStore
import cache.LocalCache
import com.midedor.app.MidedorApp
import com.midedor.shared.domain.model.AuthFailureReason
import config.ConfigStore
import items.ItemCacheUseCase
import items.ItemDetailUseCase
import items.ItemListUseCase
import items.ItemSearchUseCase
import items.ItemSyncUseCase
import items.ItemUpdateUseCase
import localstore.LocalStoreAdapter
import prefs.AndroidPrefs
import probe.ProbeClient
import r0.e_2
import tokenstorage.ContextHolder
import update.VersionCheckRepository
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.module.Module
import org.koin.core.registry.ScopeRegistry
import kotlinx.serialization.json.JsonBuilder
import kotlin.reflect.KClass

/** Shared function object; [caseId] selects which lambda body runs. */
class ModuleLambda(val caseId: Int) : Function1<Any?, Any?> {
    /**
     * Each branch first casts p1 to the type it expects, so a wrong argument type for a given
     * caseId fails with a cast exception only when the call runs. Module and builder branches
     * return Unit. Cases 2 and 3 pass on the result of the MidedorApp call, and cases 10, 13, 15,
     * 21 and 22 return computed values. Any caseId outside 0 to 28 falls to the last branch, which
     * turns a Byte into two lowercase hex digits: 10 gives "a", padded to "0a", and -1 becomes
     * unsigned 255 and gives "ff".
     */
    override fun invoke(p1: Any?): Any? {
        return when (caseId) {
            // The argument is itself a one-argument callback, and this branch calls it with the
            // fixed key "cached_channels". Case 1 is identical, so either id has the same effect.
            0 -> { p1 as Function1<String, Unit>; p1.invoke("cached_channels"); Unit }
            1 -> { p1 as Function1<String, Unit>; p1.invoke("cached_channels"); Unit }
            // Forwards the string to MidedorApp.logLifecycleEvent and returns whatever that call
            // returns.
            2 -> MidedorApp.logLifecycleEvent(p1 as String)
            // Forwards the AuthFailureReason to MidedorApp.handleAuthFailure and returns its
            // result.
            3 -> MidedorApp.handleAuthFailure(p1 as AuthFailureReason)
            // Registers eight factory definitions on the given Koin module, LoginUseCase through
            // CredentialFetcher, bound to DefinitionLambda bodies 11 to 18 in that order. Each
            // BeanDefinition uses the root scope qualifier, no named qualifier and no secondary
            // types, so each type is resolved only by its own class. Factory kind makes Koin build
            // a new instance on every lookup, so no created-at-start check is made here, unlike
            // the singleton branches. Changing a DefinitionLambda number binds the type to a
            // different construction body.
            4 -> { val m = p1 as Module; val d2 = DefinitionLambda(11); val q = ScopeRegistry.rootScopeQualifier; val f2 = Kind.Factory; val d3 = emptyList<KClass<*>>(); val d4 = BeanDefinition(q, LoginUseCase::class, null, d2, f2, d3); val f4 = HashCombiner.factoryInstance(d4, m); val m4 = KoinDefinition(m, f4); val d12 = DefinitionLambda(12); val f13 = HashCombiner.factoryInstance(BeanDefinition(q, LogoutUseCase::class, null, d12, f2, d3), m); val m5 = KoinDefinition(m, f13); val d13 = DefinitionLambda(13); val f15 = HashCombiner.factoryInstance(BeanDefinition(q, RefreshUseCase::class, null, d13, f2, d3), m); val m6 = KoinDefinition(m, f15); val d14 = DefinitionLambda(14); val f17 = HashCombiner.factoryInstance(BeanDefinition(q, DummyMediaDrm::class, null, d14, f2, d3), m); val m7 = KoinDefinition(m, f17); val d15 = DefinitionLambda(15); val f19 = HashCombiner.factoryInstance(BeanDefinition(q, UserFetcher::class, null, d15, f2, d3), m); val m8 = KoinDefinition(m, f19); val d16 = DefinitionLambda(16); val f21 = HashCombiner.factoryInstance(BeanDefinition(q, CredentialsFetcher::class, null, d16, f2, d3), m); val m9 = KoinDefinition(m, f21); val d17 = DefinitionLambda(17); val f23 = HashCombiner.factoryInstance(BeanDefinition(q, SessionFetcher::class, null, d17, f2, d3), m); val m10 = KoinDefinition(m, f23); val d18 = DefinitionLambda(18); val f25 = HashCombiner.factoryInstance(BeanDefinition(q, CredentialFetcher::class, null, d18, f2, d3), m); val m11 = KoinDefinition(m, f25); Unit }
            // A single factory definition for LocalStoreAdapter, built by DefinitionLambda(19).
            5 -> { val m = p1 as Module; val d6 = DefinitionLambda(19); val q5 = ScopeRegistry.rootScopeQualifier; val f5 = Kind.Factory; val d7 = emptyList<KClass<*>>(); val d8 = BeanDefinition(q5, LocalStoreAdapter::class, null, d6, f5, d7); val f7 = HashCombiner.factoryInstance(d8, m); val m3 = KoinDefinition(m, f7); Unit }
            // Six item use-case factories, bound to DefinitionLambda 20 to 25 in order. The last
            // two reuse the qualifier, kind and empty secondary-type list created for the fourth.
            // This gives the same registrations as building fresh values would.
            6 -> { val m = p1 as Module; val d5 = DefinitionLambda(20); val q4 = ScopeRegistry.rootScopeQualifier; val f4 = Kind.Factory; val d6 = emptyList<KClass<*>>(); val d7 = BeanDefinition(q4, ItemListUseCase::class, null, d5, f4, d6); val f6 = HashCombiner.factoryInstance(d7, m); val m2 = KoinDefinition(m, f6); val d8 = DefinitionLambda(21); val q5 = ScopeRegistry.rootScopeQualifier; val f5 = Kind.Factory; val d9 = emptyList<KClass<*>>(); val d10 = BeanDefinition(q5, ItemDetailUseCase::class, null, d8, f5, d9); val f7 = HashCombiner.factoryInstance(d10, m); val m3 = KoinDefinition(m, f7); val d11 = DefinitionLambda(22); val q6 = ScopeRegistry.rootScopeQualifier; val k6 = Kind.Factory; val d12 = emptyList<KClass<*>>(); val d13 = BeanDefinition(q6, ItemSearchUseCase::class, null, d11, k6, d12); val f8 = HashCombiner.factoryInstance(d13, m); val m4 = KoinDefinition(m, f8); val d14 = DefinitionLambda(23); val q7 = ScopeRegistry.rootScopeQualifier; val k7 = Kind.Factory; val d15 = emptyList<KClass<*>>(); val d16 = BeanDefinition(q7, ItemSyncUseCase::class, null, d14, k7, d15); val f9 = HashCombiner.factoryInstance(d16, m); val m5 = KoinDefinition(m, f9); val d17 = DefinitionLambda(24); val f10 = HashCombiner.factoryInstance(BeanDefinition(q7, ItemCacheUseCase::class, null, d17, k7, d15), m); val m6 = KoinDefinition(m, f10); val d19 = DefinitionLambda(25); val f12 = HashCombiner.factoryInstance(BeanDefinition(q7, ItemUpdateUseCase::class, null, d19, k7, d15), m); val m7 = KoinDefinition(m, f12); Unit }
            // Registers AndroidPrefs and ContextHolder as singletons, built by DefinitionLambda 26
            // and 27. After each singleInstance call, if the module was declared with
            // createdAtStart, prepareForCreationAtStart marks that instance factory to be created
            // eagerly when Koin starts. Without that step, singletons of such a module would only
            // be created on first lookup.
            7 -> { val m = p1 as Module; val d = DefinitionLambda(26); val q2 = ScopeRegistry.rootScopeQualifier; val f2 = Kind.Singleton; val d2 = emptyList<KClass<*>>(); val d3 = BeanDefinition(q2, AndroidPrefs::class, null, d, f2, d2); val f2r = HashCombiner.singleInstance(d3, m); if (m._createdAtStart) m.prepareForCreationAtStart(f2r); val m4 = KoinDefinition(m, f2r); val d4 = DefinitionLambda(27); val q3 = ScopeRegistry.rootScopeQualifier; val f3 = Kind.Singleton; val d5 = emptyList<KClass<*>>(); val d6 = BeanDefinition(q3, ContextHolder::class, null, d4, f3, d5); val f5 = HashCombiner.singleInstance(d6, m); if (m._createdAtStart) m.prepareForCreationAtStart(f5); val m5 = KoinDefinition(m, f5); Unit }
            // Factory definitions for LoadUserUseCase and SettingsSyncUseCase from
            // DefinitionLambda 28 and 29, sharing one qualifier, kind and secondary-type list.
            8 -> { val m = p1 as Module; val d = DefinitionLambda(28); val e = ScopeRegistry.rootScopeQualifier; val n1 = Kind.Factory; val d1 = emptyList<KClass<*>>(); val d2 = BeanDefinition(e, LoadUserUseCase::class, null, d, n1, d1); val f2 = HashCombiner.factoryInstance(d2, m); val m8 = KoinDefinition(m, f2); val d3 = DefinitionLambda(29); val f4 = HashCombiner.factoryInstance(BeanDefinition(e, SettingsSyncUseCase::class, null, d3, n1, d1), m); val m9 = KoinDefinition(m, f4); Unit }
            // Configures a kotlinx.serialization Json builder for tolerant decoding. Unknown JSON
            // keys are skipped, and lenient parsing accepts non-strict input such as unquoted
            // strings. Properties are written even when they equal their defaults, and output
            // stays compact. coerceInputValues replaces a null for a non-nullable property, or an
            // unknown enum value, with the property's default instead of failing.
            9 -> { val j = p1 as JsonBuilder; j.ignoreUnknownKeys = true; j.isLenient = true; j.encodeDefaults = true; j.prettyPrint = false; j.coerceInputValues = true; Unit }
            // Formats a map entry through a string template, so the entry ("lang", "en") gives
            // "lang=en" and a null key or value prints as "null".
            10 -> { val e = p1 as Map.Entry<*,*>; "${e.key}=${e.value}" }
            // Registers twelve singletons, ConfigStore through VersionCheckRepository, then eleven
            // ViewModel factories, AuthViewModel through ProfileViewModel2. Bodies come from
            // DefinitionDispatcher and DefinitionFactory, and their numbers do not follow the
            // registration order: ConfigStore uses dispatcher 9, ProbeClient uses factory 27 and
            // ProfileViewModel2 uses dispatcher 0. Keep each type paired with its number when
            // reordering lines. Only the singletons get the created-at-start check, and each
            // ViewModel lookup builds a new instance.
            11 -> { val m = p1 as Module; val d = DefinitionDispatcher(9); val q = ScopeRegistry.rootScopeQualifier; val f = Kind.Singleton; val d2 = emptyList<KClass<*>>(); val d3 = BeanDefinition(q, ConfigStore::class, null, d, f, d2); val f0 = HashCombiner.singleInstance(d3, m); if (m._createdAtStart) m.prepareForCreationAtStart(f0); val m4 = KoinDefinition(m, f0); val df = DefinitionFactory(27); val f1 = HashCombiner.singleInstance(BeanDefinition(q, ProbeClient::class, null, df, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f1); val m5 = KoinDefinition(m, f1); val d1 = DefinitionDispatcher(1); val f2 = HashCombiner.singleInstance(BeanDefinition(q, AppLockManager::class, null, d1, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f2); val m6 = KoinDefinition(m, f2); val d2b = DefinitionDispatcher(2); val f3 = HashCombiner.singleInstance(BeanDefinition(q, PrefsStore::class, null, d2b, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f3); val m7 = KoinDefinition(m, f3); val d3b = DefinitionDispatcher(3); val f4 = HashCombiner.singleInstance(BeanDefinition(q, StatusEventHolder::class, null, d3b, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f4); val m8 = KoinDefinition(m, f4); val d4 = DefinitionDispatcher(4); val f5 = HashCombiner.singleInstance(BeanDefinition(q, InitChunkedRequest::class, null, d4, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f5); val m9 = KoinDefinition(m, f5); val d5 = DefinitionDispatcher(5); val f6 = HashCombiner.singleInstance(BeanDefinition(q, ChatSessionHolder::class, null, d5, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f6); val m10 = KoinDefinition(m, f6); val d6 = DefinitionDispatcher(6); val f7 = HashCombiner.singleInstance(BeanDefinition(q, ChatEventHolder::class, null, d6, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f7); val m11 = KoinDefinition(m, f7); val d61 = DefinitionDispatcher(7); val f71 = HashCombiner.singleInstance(BeanDefinition(q, StateFlowHolder::class, null, d61, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f71); val m12 = KoinDefinition(m, f71); val d62 = DefinitionDispatcher(8); val f72 = HashCombiner.singleInstance(BeanDefinition(q, CacheStore::class, null, d62, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f72); val m13 = KoinDefinition(m, f72); val d10 = DefinitionDispatcher(10); val f10 = HashCombiner.singleInstance(BeanDefinition(q, LocalCache::class, null, d10, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f10); val m14 = KoinDefinition(m, f10); val d11 = DefinitionDispatcher(11); val f11 = HashCombiner.singleInstance(BeanDefinition(q, VersionCheckRepository::class, null, d11, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f11); val m15 = KoinDefinition(m, f11); val d12 = DefinitionDispatcher(12); val fV = Kind.Factory; val f13 = HashCombiner.factoryInstance(BeanDefinition(q, AuthViewModel::class, null, d12, fV, d2), m); val m17 = KoinDefinition(m, f13); val d13 = DefinitionDispatcher(13); val f14 = HashCombiner.factoryInstance(BeanDefinition(q, FeedViewModel::class, null, d13, fV, d2), m); val m18 = KoinDefinition(m, f14); val d14 = DefinitionDispatcher(14); val f15 = HashCombiner.factoryInstance(BeanDefinition(q, ChatListViewModel::class, null, d14, fV, d2), m); val m19 = KoinDefinition(m, f15); val d15 = DefinitionDispatcher(15); val f16 = HashCombiner.factoryInstance(BeanDefinition(q, ChatViewModel::class, null, d15, fV, d2), m); val m20 = KoinDefinition(m, f16); val d23 = DefinitionFactory(23); val f17 = HashCombiner.factoryInstance(BeanDefinition(q, ProfileViewModel::class, null, d23, fV, d2), m); val m21 = KoinDefinition(m, f17); val d24 = DefinitionFactory(24); val f18 = HashCombiner.factoryInstance(BeanDefinition(q, NotificationSettingsViewModel::class, null, d24, fV, d2), m); val m22 = KoinDefinition(m, f18); val d25 = DefinitionFactory(25); val f19 = HashCombiner.factoryInstance(BeanDefinition(q, AdminUsersViewModel::class, null, d25, fV, d2), m); val m23 = KoinDefinition(m, f19); val d26 = DefinitionFactory(26); val f20 = HashCombiner.factoryInstance(BeanDefinition(q, AppLockViewModel::class, null, d26, fV, d2), m); val m24 = KoinDefinition(m, f20); val d28 = DefinitionFactory(28); val f21 = HashCombiner.factoryInstance(BeanDefinition(q, ConsultationViewModel::class, null, d28, fV, d2), m); val m25 = KoinDefinition(m, f21); val d29 = DefinitionFactory(29); val f22 = HashCombiner.factoryInstance(BeanDefinition(q, FeedViewModel2::class, null, d29, fV, d2), m); val m26 = KoinDefinition(m, f22); val d0 = DefinitionDispatcher(0); val f23x = HashCombiner.factoryInstance(BeanDefinition(q, ProfileViewModel2::class, null, d0, fV, d2), m); val m27 = KoinDefinition(m, f23x); Unit }
            // Linear gradient from the origin to an infinite offset (9187343241974906880L), drawn with default bounds
            12 -> { val b = p1 as e_2; e_2.z(b, p0.E_2(listOf(p0.t_2(ConnectionColors.gradientStart), p0.t_2(ConnectionColors.gradientEnd)), 0L, 9187343241974906880L, 0), 0L, 0L, 0.0f, null, 126); Unit }
            // Returns only the id of the given BlockedUserDto.
            13 -> { val u = p1 as BlockedUserDto; u.id }
            // Registers ten singletons for jobs and metrics, JobStore through
            // JobLifecycleObserver, and each one is followed by the created-at-start check.
            // Dispatcher numbers run 18 to 26 for the first nine, while JobLifecycleObserver uses
            // 16, so the pairing of type and number must be kept as written.
            14 -> { val m = p1 as Module; val d = DefinitionDispatcher(18); val q3 = ScopeRegistry.rootScopeQualifier; val f = Kind.Singleton; val d2 = emptyList<KClass<*>>(); val d3 = BeanDefinition(q3, JobStore::class, null, d, f, d2); val f0 = HashCombiner.singleInstance(d3, m); if (m._createdAtStart) m.prepareForCreationAtStart(f0); val m5 = KoinDefinition(m, f0); val d1 = DefinitionDispatcher(19); val f1 = HashCombiner.singleInstance(BeanDefinition(q3, ChatJobExecutor::class, null, d1, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f1); val m6 = KoinDefinition(m, f1); val d19 = DefinitionDispatcher(20); val f19 = HashCombiner.singleInstance(BeanDefinition(q3, JobsContextHolder::class, null, d19, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f19); val m10 = KoinDefinition(m, f19); val d20 = DefinitionDispatcher(21); val f20 = HashCombiner.singleInstance(BeanDefinition(q3, MetricsApi::class, null, d20, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f20); val m11 = KoinDefinition(m, f20); val d21 = DefinitionDispatcher(22); val f21 = HashCombiner.singleInstance(BeanDefinition(q3, ClientJobMetricsBatcher::class, null, d21, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f21); val m12 = KoinDefinition(m, f21); val d22 = DefinitionDispatcher(23); val f22 = HashCombiner.singleInstance(BeanDefinition(q3, PerfMetricsApi::class, null, d22, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f22); val m13 = KoinDefinition(m, f22); val d23 = DefinitionDispatcher(24); val f23 = HashCombiner.singleInstance(BeanDefinition(q3, MetricsBatcher::class, null, d23, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f23); val m14 = KoinDefinition(m, f23); val d24 = DefinitionDispatcher(25); val f24 = HashCombiner.singleInstance(BeanDefinition(q3, JobRunConfig::class, null, d24, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f24); val m15 = KoinDefinition(m, f24); val d25 = DefinitionDispatcher(26); val f25 = HashCombiner.singleInstance(BeanDefinition(q3, JobManager::class, null, d25, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f25); val m16 = KoinDefinition(m, f25); val d27 = DefinitionDispatcher(16); val f26 = HashCombiner.singleInstance(BeanDefinition(q3, JobLifecycleObserver::class, null, d27, f, d2), m); if (m._createdAtStart) m.prepareForCreationAtStart(f26); val m17 = KoinDefinition(m, f26); Unit }
            // Returns false for every Long. The value is only used by the cast, so a non-Long
            // argument throws.
            15 -> { p1 as Long; false }
            // A lighter Json configuration that skips unknown keys and encodes default values.
            // Case 17 sets the same two flags in the other order, which gives the same result.
            16 -> { val j = p1 as JsonBuilder; j.ignoreUnknownKeys = true; j.encodeDefaults = true; Unit }
            17 -> { val j = p1 as JsonBuilder; j.encodeDefaults = true; j.ignoreUnknownKeys = true; Unit }
            // Accepts a String and does nothing more, so only the cast can fail.
            18 -> { p1 as String; Unit }
            // Pops the back stack to destination id 0 and lets a nested case-20 object configure
            // the pop. A ModuleLambda can serve as PopUpToBuilder.() -> Unit because a lambda with
            // a receiver is, at runtime, a Function1 taking that receiver.
            19 -> { val n = p1 as NavOptionsBuilder; n.popUpTo(0, ModuleLambda(20) as (PopUpToBuilder.() -> Unit)); Unit }
            // Inclusive means the destination named in popUpTo is removed as well as everything
            // above it.
            20 -> { val q = p1 as PopUpToBuilder; q.inclusive = true; Unit }
            // Negates an Int, so 5 gives -5, while Int.MIN_VALUE overflows and stays
            // Int.MIN_VALUE. Case 22 behaves identically.
            21 -> -(p1 as Int)
            22 -> -(p1 as Int)
            // Pops up to the "feed" route, and case 24 saves the state of the popped entries.
            // launchSingleTop avoids stacking a second copy of the target when it is already on
            // top. restoreState brings back state saved earlier for the target.
            23 -> { val n = p1 as NavOptionsBuilder; n.popUpTo("feed", ModuleLambda(24) as (PopUpToBuilder.() -> Unit)); n.launchSingleTop = true; n.restoreState = true; Unit }
            // saveState keeps the state of the entries popped above "feed", so a later navigation
            // with restoreState can bring it back.
            24 -> { val q = p1 as PopUpToBuilder; q.saveState = true; Unit }
            // Makes the same state-saving pop to "feed" as case 23, but without launchSingleTop or
            // restoreState. The target can therefore be added again and gets no saved state back.
            25 -> { val n = p1 as NavOptionsBuilder; n.popUpTo("feed", ModuleLambda(26) as (PopUpToBuilder.() -> Unit)); Unit }
            26 -> { val q = p1 as PopUpToBuilder; q.saveState = true; Unit }
            // Same as case 19: pops to destination id 0, inclusive through case 28.
            27 -> { val n = p1 as NavOptionsBuilder; n.popUpTo(0, ModuleLambda(28) as (PopUpToBuilder.() -> Unit)); Unit }
            28 -> { val q = p1 as PopUpToBuilder; q.inclusive = true; Unit }
            else -> { val b = p1 as Byte; b.toUByte().toUInt().toString(16).padStart(2,'0') }
        }
    }
}
