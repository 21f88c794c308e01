/*
 * Builds the app's injected objects from an integer index: each DefinitionFactory instance is
 * fixed to one index and acts as a Koin definition function. When it is invoked, it constructs the
 * matching object and resolves that object's constructor arguments from the given scope. Most
 * branches only wire APIs, caches, repositories, interactors and view models together. Index 11
 * does the real work: it gets or creates a database passphrase held in EncryptedSharedPreferences,
 * converts any plaintext healthapp.db into an SQLCipher file, and only then opens AppDatabase
 * through an SQLCipher-backed driver.
 */
package app.di

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.api.ApiClient
import app.api.AuthApi
import app.api.ChatApi
import app.api.ChunkedUploadService
import app.api.ConsultationApi
import app.api.PostsApi
import app.api.ProfileApi
import app.api.RemoteApi
import app.cache.Cache
import app.cache.MessageCache
import app.cache.Outbox
import app.cache2.AppDatabase
import app.chat.AdminUsersViewModel
import app.chat.AppLockViewModel
import app.chat.ConsultationViewModel
import app.chat.NotificationSettingsViewModel
import app.chat.PostsByTagViewModel
import app.chat.ProfileViewModel
import app.auth2.ChatRepositoryImpl
import app.auth2.CryptoFactory
import app.auth2.FeedRepository
import app.auth2.UserRepository
import app.db.DatabaseDriverFactory
import app.interactor.ChatDetailInteractor
import app.interactor.ChatInteractor
import app.interactor.ChatListInteractor
import app.interactor.ChatSearchInteractor
import app.messaging.JobRepositoryContext
import app.messaging.JobRepositoryHolder
import app.probe.ProbeManager
import tokenstorage.ContextHolder
import tokenstorage.TokenStorage
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * One class covers every binding; the index stored in each instance picks which object it builds,
 * and implementing (Scope, ParametersHolder) -> Any? lets an instance be passed wherever Koin
 * expects a definition lambda.
 */
class DefinitionFactory(
    val index: Int
) : (Scope, ParametersHolder) -> Any? {

    /**
     * Each scope.get() infers the type it looks up from the constructor parameter it fills, so
     * changing a parameter's type changes which definition is resolved; the result is Any?, so
     * callers cast it, and any index outside 0..28, negative ones included, reaches the else
     * branch.
     */
    override fun invoke(scope: Scope, holder: ParametersHolder): Any? = when (index) {
        0 -> FeedRepository(
            postsApi = scope.get(),
            database = scope.get(),
            json = scope.get()
        )
        1 -> UserRepository(
            profileApi = scope.get(),
            uploadService = scope.get(),
            database = scope.get()
        )
        // The context comes from a ContextHolder resolved in the scope, not from androidContext()
        // as in the view-model branches below.
        2 -> TokenStorage(context = scope.get<ContextHolder>().context)
        // The explicit type argument forces the lookup to use ChunkedUploadService, the type that
        // index 15 constructs.
        3 -> CryptoFactory.create(
            mediaApi = scope.get<ChunkedUploadService>()
        )
        4 -> JobRepositoryContext(jobStore = scope.get())
        5 -> JobRepositoryHolder(context = scope.get())
        6 -> ChatInteractor(repository = scope.get())
        7 -> ChatListInteractor(chatRepository = scope.get())
        8 -> ChatDetailInteractor(chatRepository = scope.get())
        9 -> ChatSearchInteractor(chatRepository = scope.get())
        // With ignoreUnknownKeys, a payload that has fields the target classes do not declare
        // still decodes instead of throwing.
        10 -> Json { ignoreUnknownKeys = true }
        // The steps must stay in this order: the passphrase is needed first by the export and then
        // by the driver, and the migration has to finish before AndroidSqliteDriver opens
        // healthapp.db with that key.
        11 -> {
            // ── Encryption key (mandatory) ──────────────────────────────────────
            // A 256-bit random passphrase is generated on first launch and stored
            // in EncryptedSharedPreferences backed by the Android Keystore. If the
            // secure store is unavailable the database MUST NOT be opened — dropping
            // to plaintext storage is a violation of medical data protection
            // requirements (ФЗ-152).
            val driverFactory = scope.get<DatabaseDriverFactory>()

            // The SQLCipher native library must be loaded before any database code runs.
            System.loadLibrary("sqlcipher")

            // Both the key store and the database paths use the context held by
            // DatabaseDriverFactory.
            val ctx = driverFactory.context

            // The run block returns the passphrase as bytes, whether it was read back or newly
            // made.
            val dbPassphrase: ByteArray = run {
                val prefs: android.content.SharedPreferences =
                    try {
                        // The master key lives in the Android Keystore and encrypts both the
                        // preference names and the values of the healthapp_db_key file.
                        val masterKey = MasterKey.Builder(ctx)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build()
                        EncryptedSharedPreferences.create(
                            ctx,
                            "healthapp_db_key",
                            masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        )
                    } catch (e: Exception) {
                        // Refuse to proceed with a plaintext database rather than
                        // silently weakening the security posture.
                        Log.wtf(
                            "DatabaseDriverFactory",
                            "Android Keystore / EncryptedSharedPreferences unavailable — " +
                            "refusing to create database without hardware-backed key storage. " +
                            "Medical data confidentiality cannot be guaranteed on this device.",
                            e
                        )
                        throw IllegalStateException(
                            "Secure key storage (Android Keystore) is unavailable on this device. " +
                            "The database cannot be opened because plaintext key storage would " +
                            "violate medical-data confidentiality requirements (ФЗ-152).",
                            e
                        )
                    }

                // The stored value is the hex text itself, so the key SQLCipher receives is the
                // UTF-8 bytes of that text and not the 32 random bytes.
                val existingPass = prefs.getString("db_passphrase", null)
                if (existingPass != null) {
                    existingPass.toByteArray(Charsets.UTF_8)
                } else {
                    // First launch: generate a cryptographically random 256-bit passphrase,
                    // stored hex-encoded.
                    val raw = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
                    // Each byte becomes two lowercase hex digits, for example 10 gives "0a" and -1
                    // gives "ff", so 32 bytes give a 64-character passphrase.
                    val newPass = raw.joinToString("") { "%02x".format(it) }
                    // commit() writes to disk before returning, so the key is stored before it is
                    // used.
                    if (!prefs.edit().putString("db_passphrase", newPass).commit()) {
                        // If commit fails, the method throws before any database is keyed with a
                        // passphrase that would be lost on the next launch.
                        throw IllegalStateException("Database passphrase could not be stored.")
                    }
                    newPass.toByteArray(Charsets.UTF_8)
                }
            }

            // The same byte array keys the open helper here and the migration target below, so
            // both see an identical key.
            val factory = SupportOpenHelperFactory(dbPassphrase)

            // ── Migration: unencrypted → SQLCipher ──────────────────────────────
            // A database file that the standard driver can read is plaintext; it is
            // exported into an encrypted copy with sqlcipher_export and swapped in
            // place. The marker file stops further checks once the file is known to
            // be encrypted or has been migrated.
            run migrateIfUnencrypted@{
                // This is the same file name that the driver opens at the end of this branch.
                val dbFile = ctx.getDatabasePath("healthapp.db")
                // On a fresh install there is nothing to convert, and the driver later creates the
                // file already encrypted.
                if (!dbFile.exists()) return@migrateIfUnencrypted

                // The marker sits beside the database file, and its presence skips both the probe
                // and the conversion.
                val migratedMarker = java.io.File(dbFile.parentFile, "healthapp.db.sqlcipher_migrated")
                if (migratedMarker.exists()) return@migrateIfUnencrypted

                // Detect whether the file is already encrypted — SQLCipher files cannot
                // be opened by the standard SQLiteDatabase driver (throws on schema read).
                val isEncrypted = try {
                    // Querying sqlite_master makes the platform SQLite driver actually read the
                    // schema, since opening the file alone may not touch the pages.
                    SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use {
                        it.rawQuery("SELECT count(*) FROM sqlite_master", null).use { c ->
                            c.moveToFirst()
                            c.getInt(0)
                        }
                    }
                    false  // successfully read schema → plaintext
                } catch (_: Exception) {
                    // An exception of any cause here leads to the encrypted branch.
                    true  // can't read schema → already encrypted
                }
                if (isEncrypted) {
                    // Writing the marker spares later launches the platform-driver probe.
                    migratedMarker.createNewFile()
                    return@migrateIfUnencrypted
                }

                // The export writes into the cache directory first, so the live path only ever
                // holds a complete file.
                val encryptedCopy = File(ctx.cacheDir, "healthapp_encrypted.db")
                try {
                    // Open the plaintext source via SQLCipher (empty passphrase) so
                    // we can run sqlcipher_export to the encrypted destination.
                    System.loadLibrary("sqlcipher")
                    val src: net.zetetic.database.sqlcipher.SQLiteDatabase =
                        net.zetetic.database.sqlcipher.SQLiteDatabase.X(
                            net.zetetic.database.sqlcipher.SQLiteDatabase.OPEN_READONLY,
                            dbFile.absolutePath,
                            null,
                            null,
                            null,
                            ByteArray(0),
                        )
                    val dst: net.zetetic.database.sqlcipher.SQLiteDatabase =
                        net.zetetic.database.sqlcipher.SQLiteDatabase.X(
                            net.zetetic.database.sqlcipher.SQLiteDatabase.CREATE_IF_NECESSARY,
                            encryptedCopy.absolutePath,
                            null,
                            null,
                            null,
                            dbPassphrase,
                        )
                    // Single quotes are doubled so the values fit inside SQL string literals, for
                    // example a path containing it's becomes it''s.
                    val escaped = String(dbPassphrase, Charsets.UTF_8).replace("'", "''")
                    val escapedPath = encryptedCopy.absolutePath.replace("'", "''")
                    // ATTACH with KEY opens the cache-directory file under the new passphrase as
                    // the schema named encrypted.
                    src.O("ATTACH DATABASE '$escapedPath' AS encrypted KEY '$escaped'")
                    // sqlcipher_export copies the schema and all data of the main, plaintext
                    // database into the attached encrypted one.
                    src.O("SELECT sqlcipher_export('encrypted')")
                    // The encrypted copy is detached before the file renames below.
                    src.O("DETACH DATABASE encrypted")
                    src.g()
                    dst.g()

                    // Move the plaintext file aside, install the encrypted copy,
                    // and restore the original if the install fails.
                    val backupFile = File(dbFile.absolutePath + ".pre-encrypt.bak")
                    // A leftover backup from an earlier run is removed so that the rename below
                    // does not collide with it.
                    if (backupFile.exists()) backupFile.delete()
                    if (!dbFile.renameTo(backupFile)) {
                        throw IOException("Cannot move original DB aside for encryption")
                    }
                    if (!encryptedCopy.renameTo(dbFile)) {
                        // If installing the encrypted copy fails, the original file goes back to
                        // its path before the error is raised.
                        backupFile.renameTo(dbFile)
                        throw IOException("Cannot install encrypted DB in place")
                    }
                    // The backup is deleted and the marker written only after the encrypted file
                    // is in place.
                    backupFile.delete()
                    migratedMarker.createNewFile()
                } catch (e: Exception) {
                    // Failed migration: delete the half-written encrypted copy and
                    // put the original back if it was moved aside.
                    android.util.Log.e("DatabaseDriverFactory", "SQLCipher migration failed", e)
                    // The partial export is discarded, and the backup is restored only when the
                    // database path is empty, meaning the original was moved aside but not
                    // replaced.
                    encryptedCopy.delete()
                    val backupFile = File(dbFile.absolutePath + ".pre-encrypt.bak")
                    if (backupFile.exists() && !dbFile.exists()) {
                        backupFile.renameTo(dbFile)
                    }
                    // Rethrowing means the driver below is never reached, so no database is opened
                    // after a failed conversion.
                    throw IllegalStateException(
                        "The existing database could not be encrypted and cannot be opened.",
                        e
                    )
                }
            }

            // The SQLCipher open helper factory keys every connection with the passphrase, and
            // AppDatabase.Schema creates the tables when the file is new.
            val driver = AndroidSqliteDriver(
                schema = AppDatabase.Schema,
                context = ctx,
                name = "healthapp.db",
                factory = factory
            )
            AppDatabase(driver)
        }
        12 -> AuthApi(apiClient = scope.get())
        13 -> PostsApi(apiClient = scope.get())
        14 -> ChatApi(apiClient = scope.get())
        15 -> ChunkedUploadService(apiClient = scope.get())
        16 -> ProfileApi(scope.get<ApiClient>())
        17 -> RemoteApi(apiClient = scope.get())
        18 -> ConsultationApi(apiClient = scope.get())
        19 -> {
            val database = scope.get<AppDatabase>()
            // The transaction lambda wraps each block in a transaction on this same AppDatabase
            // instance, so MessageCache can group its writes atomically.
            MessageCache(
                database = database,
                json = scope.get(),
                transaction = { block -> database.transaction { block() } }
            )
        }
        20 -> Cache(database = scope.get())
        21 -> Outbox(database = scope.get())
        22 -> ChatRepositoryImpl(
            api = scope.get(),
            wsManager = scope.get(),
            database = scope.get(),
            tokenStorage = scope.get(),
            json = scope.get(),
            messageCache = scope.get(),
            outbox = scope.get()
        )
        23 -> ProfileViewModel(
            loadUserUseCase = scope.get(),
            settingsSyncUseCase = scope.get(),
            sessionStore = scope.get(),
            credentialSource = scope.get(),
            userService = scope.get(),
            authService = scope.get()
        )
        24 -> NotificationSettingsViewModel(userService = scope.get())
        25 -> AdminUsersViewModel(scope.get<RemoteApi>())
        // The first argument is named and the second is positional; androidContext() needs Koin to
        // have been started with an Android context.
        26 -> AppLockViewModel(
            appLockManager = scope.get(),
            scope.androidContext()
        )
        // ProbeManager receives the Android context from Koin directly, not through the scope's
        // own definitions.
        27 -> ProbeManager(scope.androidContext())
        28 -> ConsultationViewModel(localStore = scope.get())
        else -> PostsByTagViewModel(feedRepository = scope.get())
    }
}
