package com.belbelio.app.testing

import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import javax.net.ssl.SSLSocketFactory

/**
 * The tests' network: the `.test` names resolve (src/test/resources/hosts) to a public-looking
 * address, so the code's public-HTTPS rules apply to them unchanged, and every connection a routed
 * client dials goes to 127.0.0.1 at the port asked for, where the test's server listens with a
 * certificate for those names.
 */
object LocalNetwork {
    private val NAMES = listOf("localhost", "articles.test", "feeds.test", "relay.test", "inbox.test", "upload.test")
    private val held = HeldCertificate.Builder()
        .commonName("localhost")
        .apply { NAMES.forEach { addSubjectAlternativeName(it) } }
        .build()

    val serverTls: SSLSocketFactory =
        HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory()

    private val clientTls = HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build()

    private val toThisMachine = object : SocketFactory() {
        override fun createSocket(): Socket = object : Socket() {
            override fun connect(endpoint: SocketAddress, timeout: Int) =
                super.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), (endpoint as InetSocketAddress).port), timeout)
        }
        override fun createSocket(host: String, port: Int): Socket = unsupported()
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket = unsupported()
        override fun createSocket(host: InetAddress, port: Int): Socket = unsupported()
        override fun createSocket(address: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException()
    }

    fun route(client: OkHttpClient): OkHttpClient = client.newBuilder()
        .socketFactory(toThisMachine)
        .sslSocketFactory(clientTls.sslSocketFactory(), clientTls.trustManager)
        .build()

}
