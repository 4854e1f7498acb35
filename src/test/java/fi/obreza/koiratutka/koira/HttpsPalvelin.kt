package fi.obreza.koiratutka.koira

import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.security.KeyStore

/**
 * Paikallinen HTTPS-MockWebServer nimelle [host]: omistajan palvelimen ja
 * verkkosivun sijainen. Sovellus luottaa JVM:n oletusvarmenteisiin, joten
 * palvelimen varmenne lisätään niihin. [tunnelProxy]: palvelin toimii
 * välityspalvelimena (CONNECT), jolloin osoitteen nimeä ei tarvitse selvittää.
 */
fun httpsPalvelin(host: String, tunnelProxy: Boolean = false): MockWebServer {
    // The subject alternative name must equal the host the client connects to, or hostname
    // verification rejects the server.
    val cert = HeldCertificate.Builder().addSubjectAlternativeName(host).build()
    val trust = File.createTempFile("luotetut", ".p12").apply { deleteOnExit() }
    KeyStore.getInstance("PKCS12").run {
        load(null, null)
        setCertificateEntry(host, cert.certificate)
        trust.outputStream().use { store(it, "koira".toCharArray()) }
    }
    // These settings apply to the whole JVM and replace the default trust store. The password must
    // match the one used in store above.
    System.setProperty("javax.net.ssl.trustStore", trust.path)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    System.setProperty("javax.net.ssl.trustStorePassword", "koira")
    return MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), tunnelProxy)
        start()
    }
}
