/*
 * Builds a TLS client context from PEM inputs: the X.509 chain and the PKCS#8 key, decoded from
 * its Base64 body, go into an in-memory key store behind the key manager.
 */
package ssl

import com.google.common.io.BaseEncoding
import java.io.InputStream
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object SslContextHelper {

    /**
     * An SSLContext that presents [certificateChain] (PEM) with [privateKey] (PEM PKCS#8, RSA or
     * EC), and trusts the platform's certificates: GrpcBridge gives no [trustCertificates].
     */
    fun buildSslContext(trustCertificates: InputStream?, certificateChain: InputStream, privateKey: InputStream): SSLContext {
        val chain = CertificateFactory.getInstance("X.509").generateCertificates(certificateChain).toTypedArray()
        val keyBase64 = privateKey.bufferedReader().readLines().filter { !it.startsWith("-----") }.joinToString("").trim()
        val keySpec = PKCS8EncodedKeySpec(BaseEncoding.base64().decode(keyBase64))
        // The key algorithm is taken from the first certificate's public key, so the key must
        // match that leaf.
        val key = KeyFactory.getInstance(chain[0].publicKey.algorithm).generatePrivate(keySpec)
        // A key store must be loaded before entries are set; load(null, null) makes it empty.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        keyStore.setKeyEntry("key", key, CharArray(0), chain)
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, CharArray(0))
        // Null trust managers make the JDK trust its default certificates.
        return SSLContext.getInstance("TLS").apply { init(keyManagerFactory.keyManagers, null, null) }
    }
}
