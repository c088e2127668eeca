package ssl

import com.google.common.io.BaseEncoding
import java.io.InputStream
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object SslContextHelper {

    /**
     * An SSLContext that presents [certificateChain] (PEM) with [privateKey] (PEM PKCS#8, RSA or
     * EC), and trusts [trustCertificates] (PEM), or the platform's certificates when that is null.
     */
    fun buildSslContext(trustCertificates: InputStream?, certificateChain: InputStream, privateKey: InputStream): SSLContext {
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val chain = certificateFactory.generateCertificates(certificateChain).toTypedArray()
        val keyBase64 = privateKey.bufferedReader().readLines().filter { !it.startsWith("-----") }.joinToString("").trim()
        val keySpec = PKCS8EncodedKeySpec(BaseEncoding.base64().decode(keyBase64))
        val key = KeyFactory.getInstance(chain[0].publicKey.algorithm).generatePrivate(keySpec)
        val keyStore = emptyKeyStore().apply { setKeyEntry("key", key, CharArray(0), chain) }
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, CharArray(0))

        val trustStore = trustCertificates?.let { certificates ->
            emptyKeyStore().apply {
                certificateFactory.generateCertificates(certificates).forEachIndexed { i, it -> setCertificateEntry("trusted$i", it) }
            }
        }
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(trustStore)

        return SSLContext.getInstance("TLS").apply { init(keyManagerFactory.keyManagers, trustManagerFactory.trustManagers, null) }
    }

    private fun emptyKeyStore() = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
}
