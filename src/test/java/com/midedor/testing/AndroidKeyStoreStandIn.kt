/*
 * Stand-in for the device keystore ("AndroidKeyStore") on the Robolectric host, which has none.
 * A plain JCA provider: a KeyStore that keeps secret keys in memory for the life of the JVM and an
 * AES KeyGenerator that takes a KeyGenParameterSpec and stores the new key under its alias. It holds
 * only what security-crypto 1.1.0 (MasterKeys) and Tink's AndroidKeystoreKmsClient call; the AES/GCM
 * work itself is done by the host's own Cipher. Nothing here is secure: it exists so that
 * EncryptedSharedPreferences (TokenStorage) opens under Robolectric.
 *
 * Installed before each Robolectric application start by [InstallAndroidKeyStore], a Robolectric
 * TestEnvironmentLifecyclePlugin listed in META-INF/services, so every Robolectric test and run gets
 * it; code that starts outside Robolectric's environment calls [AndroidKeyStoreStandIn.install].
 */
package com.midedor.testing

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

@Suppress("DEPRECATION")
class AndroidKeyStoreStandIn : Provider(NAME, 1.0, "In-memory stand-in for the device keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("not used by the app")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("not used by the app")
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    }

    /** Reads alias and key size from the KeyGenParameterSpec by name (it is the sandbox's Android class). */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 128
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (size > 0) bits = size
            if (random != null) this.random = random
        }
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val name = checkNotNull(alias) { "KeyGenerator not initialised with a KeyGenParameterSpec" }
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[name] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Registers the provider once per JVM. */
        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}

/** Robolectric calls this before it creates the Application of each test or run. */
class InstallAndroidKeyStore : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = AndroidKeyStoreStandIn.install()
}
