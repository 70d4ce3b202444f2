// The run's host part, shared by the tests and the app's start on this machine: starts the server
// stand-in and trusts its certificate, installs the keystore stand-in, points the app's settings at
// them, lets HttpURLConnection send PATCH, reports the network as connected and biometrics as
// unavailable, and lets each test's Application build the app's view model. Call Host.install()
// in each test's setup (Robolectric resets its shadows per test).
package stubs

import android.hardware.biometrics.BiometricManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModelProvider
import java.net.HttpURLConnection
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import sun.misc.Unsafe

object Host {
    /** One server for each Robolectric sandbox (each class loader). */
    val server by lazy { StubServer() }

    fun install(): StubServer {
        val s = server
        initTls(s)
        SSLContext.setDefault(s.clientSsl)
        HttpsURLConnection.setDefaultSSLSocketFactory(s.clientSsl.socketFactory)
        AndroidKeyStoreStub.install()
        System.setProperty("supabase.url", s.url)
        System.setProperty("supabase.anonKey", s.anonKey)
        System.setProperty("ai.url", s.url)
        System.setProperty("ai.key", s.aiKey)
        allowPatch()
        // androidx keeps the first Application in a static view-model factory; Robolectric makes a
        // new Application for each test, so the app's store would be built on an old one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        return s
    }

    /**
     * The JDK's TLS classes set themselves up once per JVM from the providers then installed; with
     * the sandbox's Conscrypt first they fail (Conscrypt rejects binary curves), so do it without it.
     */
    private fun initTls(s: StubServer) {
        val conscrypt = Security.getProviders().withIndex().filter { "conscrypt" in it.value.javaClass.name }
        conscrypt.forEach { Security.removeProvider(it.value.name) }
        try { s.clientSsl.createSSLEngine() } finally { conscrypt.forEach { Security.insertProviderAt(it.value, it.index + 1) } }
    }

    /** The JVM's HttpURLConnection refuses PATCH; add it to the methods it allows (JVM-wide, once). */
    private fun allowPatch() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        @Suppress("UNCHECKED_CAST")
        val methods = unsafe.getObject(base, offset) as Array<String>
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
    }
}
