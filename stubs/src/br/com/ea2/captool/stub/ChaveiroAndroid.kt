// Substituto do Android Keystore do aparelho, que o Robolectric não tem: guarda em memória as
// chaves AES que o app gera com KeyGenParameterSpec; a cifra em si é a do Java.
package br.com.ea2.captool.stub

import android.security.keystore.KeyGenParameterSpec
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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class ChaveiroAndroid : Provider("AndroidKeyStore", "1.0", "substituto do Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Cofre::class.java.name)
        put("KeyGenerator.AES", Gerador::class.java.name)
    }

    companion object {
        private val chaves = ConcurrentHashMap<String, SecretKey>()

        /** Registra o substituto com o nome do provedor do aparelho. */
        fun instalar() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(ChaveiroAndroid())
        }
    }

    class Gerador : KeyGeneratorSpi() {
        private var apelido: String? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias is taken from the spec; its key size, purposes and block modes are
            // ignored here, while Android Keystore enforces them.
            apelido = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Always a 256-bit SunJCE key held only in memory, so it is exportable and lost when the
         * process ends, unlike Android Keystore keys.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey()
                .also { chaves[apelido!!] = it }
    }

    class Cofre : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(chaves.keys)
        override fun engineSize() = chaves.size
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) =
            throw UnsupportedOperationException()
    }
}
