/*
 * Checks ActivationManager against local HTTP servers: the activation code it derives from the
 * device hash, the result after a successful registration, a server that answers 503, and an
 * address where nothing listens. Each check points the manager at a site through a system property
 * and blocks on a latch until the callback delivers its result.
 */
package com.tellavo.rokid.intervalrecorder

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LicenceServer

@RunWith(RobolectricTestRunner::class)
class ActivationManagerTest {
    private val server = LicenceServer()
    private val activation = ActivationManager(RuntimeEnvironment.getApplication())

    @After fun stop() = server.stop()

    /**
     * The site goes through the smartcam.activation.site property, so it must be set before check
     * is called. The latch hands the callback's result to the test thread, and after 20 s the
     * assertTrue fails instead of the test hanging.
     */
    private fun check(site: String): ActivationManager.Result {
        System.setProperty("smartcam.activation.site", site)
        val done = CountDownLatch(1)
        var result: ActivationManager.Result? = null
        activation.check { result = it; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return result!!
    }

    @Test fun codeIsTheDeviceHashInTwoGroupsOfFive() {
        val hash = activation.deviceHash.uppercase()
        // The hash is uppercased before slicing, so the code's two groups are its first ten
        // characters; the regex then also requires all ten to be hex digits.
        assertEquals("SC-${hash.take(5)}-${hash.substring(5, 10)}", activation.activationCode)
        assertTrue(activation.activationCode.matches(Regex("SC-[0-9A-F]{5}-[0-9A-F]{5}")))
    }

    @Test fun aRegisteredDeviceWaitsForApproval() {
        val result = check(server.site)
        assertEquals(ActivationManager.Result(false, activation.activationCode, true, "Waiting for approval"), result)
        assertEquals(activation.deviceHash, server.registered[activation.activationCode])
        assertFalse(activation.cachedActivated())
    }

    @Test fun aFailedRegistrationAsksForWiFi() {
        // Port 0 lets the system pick a free port. Every request gets 503 with no body (length
        // -1), so the server is reachable but registration fails.
        val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        refusing.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        refusing.start()
        try {
            assertEquals("Could not register · check Wi-Fi", check("http://127.0.0.1:${refusing.address.port}").message)
        } finally {
            refusing.stop(0)
        }
    }

    @Test fun anUnreachableServerIsReportedOffline() {
        // Starting and at once stopping a server leaves an address with no listener, so the
        // connection itself fails rather than the request.
        val closed = LicenceServer().also { it.stop() }
        val result = check(closed.site)
        assertEquals("Can’t connect · check Wi-Fi", result.message)
        assertFalse(result.online)
        assertFalse(result.activated)
    }
}
