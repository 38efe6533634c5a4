/*
 * Checks the client built on a CommandRunner over a ClientBackend peer. Each load returns the
 * peer's answer for the configured token, and awaitReady reports that the peer got the request.
 * Changing the config's mode changes which SDK answer comes back.
 */
package app.core

import backend.ClientBackend
import callbacks.StateHolder
import client.ClientConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientTest {
    private val backend = ClientBackend(
        "t1",
        mapOf("https://h/sdk" to "sdk-at-path", "https://h" to "sdk-at-host"),
        "config",
        listOf("plugin"),
    )
    private val state = StateHolder(ClientConfig("t1", 0, "https://h", "app"))
    private val client = MultiHolder(CommandRunner(backend), state)

    @Test
    fun callsReturnTheAnswersForTheToken() = runBlocking {
        assertEquals("config", client.loadConfig())
        assertEquals(listOf("plugin"), client.loadPlugins())
        assertEquals("sdk-at-path", client.loadSdk())
    }

    @Test
    fun readyOnceTheOtherSideHasTheRequest() = runBlocking {
        assertTrue(client.awaitReady())
        assertTrue(backend.ready)
    }

    @Test
    fun laterCallsReturnTheirOwnAnswer() = runBlocking {
        assertEquals("sdk-at-path", client.loadSdk())
        // config is volatile, so this replacement is what the next loadSdk reads; mode 2 selects
        // the host answer, where mode 0 selected the path one.
        state.state.config = ClientConfig("t1", 2, "https://h", "app")
        assertEquals("sdk-at-host", client.loadSdk())
    }
}
