/*
 * Runs GrpcBridge end to end under Robolectric against local StandInServer instances, with the
 * test itself as the dispatcher's listener. Each test opens channels through channel(), each
 * backed by its own server. It starts calls with start() or unary() and reads what the listener
 * queued through next() and untilClose(), as strings keyed by call id: "headers {map}", a
 * message's text, or "close <status> {trailers}".
 */
package app.grpc.bridge

import backend.EchoHandler
import backend.StandInServer
import io.grpc.InsecureServerCredentials
import io.grpc.Metadata
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerCredentials
import io.grpc.Status
import io.grpc.TlsServerCredentials
import io.grpc.TlsServerCredentials.ClientAuth
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GrpcBridgeTest : CallResultDispatcher.Listener {

    /**
     * Listener callbacks arrive on other threads, so they pass through a blocking queue as
     * (callId, text) pairs.
     */
    private val events = LinkedBlockingQueue<Pair<Int, String>>()
    private val servers = ArrayList<StandInServer>()

    /**
     * JUnit builds one instance per test, so each test points the global listener at itself;
     * ShadowLog prints the log to stdout.
     */
    init {
        ShadowLog.stream = System.out
        CallResultDispatcher.listener = this
    }

    override fun onHeaders(callId: Int, headers: Map<String, String>) = events.put(callId to "headers $headers")

    override fun onMessage(callId: Int, message: ByteArray) = events.put(callId to String(message))

    override fun onClose(callId: Int, trailers: Map<String, String>, statusCode: Int, statusMessage: String) =
        events.put(callId to "close $statusCode $trailers")

    @After
    fun tearDown() = servers.forEach { it.stop() }

    /**
     * Waits up to 10 seconds per event, skipping and so losing other calls' events until one for
     * callId comes; a longer gap throws.
     */
    private fun next(callId: Int) =
        generateSequence { events.poll(10, TimeUnit.SECONDS) ?: error("nothing for call $callId") }.first { it.first == callId }.second

    /**
     * Collects events until one starts with close; an echoed unary ping gives headers, ping, close
     * 0 {}, so tests drop(1) to skip the headers.
     */
    private fun untilClose(callId: Int) = mutableListOf(next(callId)).apply { while (!last().startsWith("close")) add(next(callId)) }

    /**
     * Starts a server for the handler and opens a plaintext channel to it without retry; extra
     * pairs replace same-named defaults, as map + keeps the right side.
     */
    private fun channel(
        handler: ServerCallHandler<ByteArray, ByteArray> = EchoHandler(),
        vararg extra: Pair<String, Any?>,
        credentials: ServerCredentials = InsecureServerCredentials.create(),
    ): Int {
        val port = StandInServer(credentials, handler).also { servers += it }.port
        val options = mapOf(
            "channelId" to ids.incrementAndGet(), "host" to "127.0.0.1", "port" to port, "transportCronet" to false,
            "authority" to "", "userAgent" to "", "idleTimeout" to 0, "TLSEnable" to false, "retryEnable" to false,
        ) + extra
        assertTrue(GrpcBridge.createChannel(options))
        return options["channelId"] as Int
    }

    /**
     * Call ids come from the same counter as channel ids; timeout 0 leaves the call without a
     * deadline, since callOptions sets one only above 0.
     */
    private fun call(channelId: Int, vararg extra: Pair<String, Any?>) = mapOf(
        "channelId" to channelId, "callId" to ids.incrementAndGet(), "path" to "/test.Echo/Say",
        "metadata" to emptyMap<String, String>(), "timeout" to 0,
    ) + extra

    /**
     * The tests use callType 0, 1 and 2 as unary, server streaming and bidi; start() writes the
     * messages in order and never calls closeCall.
     */
    private fun start(callType: Int, options: Map<String, Any?>, vararg messages: String): Int {
        assertTrue(GrpcBridge.startCall(options, callType))
        val callId = options["callId"] as Int
        messages.forEach { GrpcBridge.writeData(callId, it.toByteArray()) }
        return callId
    }

    private fun unary(channelId: Int, vararg extra: Pair<String, Any?>) = untilClose(start(0, call(channelId, *extra), "ping"))

    @Test
    fun plaintextChannelRunsUnaryCallsWithItsOptionsAndReusesItsId() {
        val seen = ArrayList<String?>()
        // Records the authority and user-agent the server sees, then echoes as usual.
        val channelId = channel({ call, headers ->
            seen += listOf(call.authority, headers[Metadata.Key.of("user-agent", Metadata.ASCII_STRING_MARSHALLER)])
            EchoHandler().startCall(call, headers)
        }, "authority" to "bridge.test", "userAgent" to "host-app/1.0", "idleTimeout" to 30)
        val events = unary(channelId)
        assertTrue(events[0].startsWith("headers {"))
        assertEquals(listOf("ping", "close 0 {}"), events.drop(1))
        assertEquals("bridge.test", seen[0])
        // A space follows the given agent, so something is appended to it.
        assertTrue(seen[1]!!.startsWith("host-app/1.0 "))
        // The same id with another port keeps the open channel.
        assertTrue(GrpcBridge.createChannel(mapOf("channelId" to channelId, "port" to 1)))
        // Still closes OK, so the channel kept the real port rather than port 1.
        assertEquals("close 0 {}", unary(channelId).last())
    }

    @Test
    fun serverStreamingCallDeliversEveryMessage() {
        val threeReplies = object : EchoHandler() {
            override fun reply(call: ServerCall<ByteArray, ByteArray>, message: ByteArray) =
                (1..3).forEach { call.sendMessage("${String(message)}-$it".toByteArray()) }
        }
        val events = untilClose(start(1, call(channel(threeReplies)), "item"))
        assertEquals(listOf("item-1", "item-2", "item-3", "close 0 {}"), events.drop(1))
    }

    @Test
    fun bidiCallRepliesToEachWriteThenCloses() {
        val callId = start(2, call(channel()), "one", "two")
        // Ends the sending side; EchoHandler closes with OK on half-close, after the two echoes.
        GrpcBridge.closeCall(callId)
        assertEquals(listOf("one", "two", "close 0 {}"), untilClose(callId).drop(1))
    }

    @Test
    fun cancelCancelsCallsOnTheWire() {
        val callId = start(2, call(channel()), "one")
        GrpcBridge.cancelCall(callId)
        assertEquals("close 1 {}", untilClose(callId).last())
        // The silent handler never replies or closes, so only the cancel can end this call.
        val streaming = start(1, call(channel(silent)), "item")
        GrpcBridge.cancelCall(streaming)
        assertEquals("close 1 {}", untilClose(streaming).last())
    }

    /**
     * Ignores every event: sends no headers, messages or close.
     */
    private val silent = ServerCallHandler<ByteArray, ByteArray> { _, _ -> object : ServerCall.Listener<ByteArray>() {} }

    @Test
    fun metadataGoesOutAndComesBackWithBinaryValuesAsBase64() {
        val withBinary = object : EchoHandler() {
            // Adds a binary key holding bytes 1, 2, 3 to both headers and trailers, expected at
            // the host as the Base64 text AQID.
            override fun customMetadata(headers: Metadata) = super.customMetadata(headers)
                .apply { put(Metadata.Key.of("trace-bin", Metadata.BINARY_BYTE_MARSHALLER), byteArrayOf(1, 2, 3)) }
        }
        val events = unary(channel(withBinary), "metadata" to mapOf("x-token" to "abc"))
        listOf(events.first(), events.last()).forEach { assertTrue(it, it.contains("x-token=abc") && it.contains("trace-bin=AQID")) }
    }

    @Test
    fun callPastItsTimeoutClosesWithDeadlineExceeded() {
        // With a silent server, a 1-second deadline must end the call with status 4,
        // DEADLINE_EXCEEDED.
        assertEquals("close 4 {}", unary(channel(silent), "timeout" to 1).last())
    }

    @Test
    fun unavailableCallIsRetriedOnlyWithRetryEnabled() {
        val attempts = AtomicInteger()
        // attempts is shared by both channels: even attempts fail with UNAVAILABLE, odd ones echo.
        val failsFirst = ServerCallHandler<ByteArray, ByteArray> { call, headers ->
            if (attempts.getAndIncrement() % 2 == 1) return@ServerCallHandler EchoHandler().startCall(call, headers)
            call.close(Status.UNAVAILABLE, Metadata())
            object : ServerCall.Listener<ByteArray>() {}
        }
        // Attempt 0 fails and the retry, attempt 1, echoes, so the call closes OK.
        assertEquals("close 0 {}", unary(channel(failsFirst, "retryEnable" to true, "maxAttempts" to 3)).last())
        // Without retry, attempt 2 fails and its status 14, UNAVAILABLE, reaches the host; three
        // attempts in all.
        assertTrue(unary(channel(failsFirst)).last().startsWith("close 14 "))
        assertEquals(3, attempts.get())
    }

    @Test
    fun endedChannelTakesNoCalls() {
        val shutDown = channel()
        val terminated = channel()
        GrpcBridge.shutdownChannel(mapOf("channelId" to shutDown))
        // A bidi call left open, to check that terminating the channel still ends it: untilClose
        // waits for its close.
        val open = start(2, call(terminated))
        GrpcBridge.terminateChannel(mapOf("channelId" to terminated))
        untilClose(open)
        assertFalse(GrpcBridge.startCall(call(shutDown), 0))
        assertFalse(GrpcBridge.startCall(call(terminated), 0))
    }

    @Test
    fun callResultIsLoggedFromItsCallInfo() {
        val channelId = channel()
        unary(channelId, "timeout" to 5)
        // The expected path has no leading slash, and sent and received count the 4 bytes of ping.
        val line = Regex(
            "result channelId: $channelId, callId: \\d+, path: test.Echo/Say, type: UNARY, timeout: 5s, " +
                "sent: 4 bytes, received: 4 bytes, duration: \\d+ms, status: 0, message: ",
        )
        assertLogged(line)
    }

    private fun assertLogged(line: Regex) {
        // Polls up to 100 times, 50 ms apart, as the result line need not be logged before the
        // close event reaches the test.
        repeat(100) { if (ShadowLog.getLogsForTag("GrpcCall").any { line.matches(it.msg) }) return else Thread.sleep(50) }
        throw AssertionError("no log line like $line")
    }

    @Test
    fun startCallThatCannotRunReturnsFalseAndLogs() {
        val channelId = channel()
        // A null path makes the call unreadable, and channel -1 is never created.
        val unreadable = call(channelId, "path" to null)
        assertFalse(GrpcBridge.startCall(call(-1), 0))
        assertFalse(GrpcBridge.startCall(unreadable, 0))
        val error = "start call channelId: $channelId, callId: ${unreadable["callId"]} error: "
        // Only the unreadable call's error is checked: exact message text plus an attached
        // throwable.
        assertTrue(ShadowLog.getLogsForTag("GrpcCall").any { it.msg == error && it.throwable != null })
    }

    @Test
    fun cronetChannelRunsItsCallsOnTheEngine() {
        GrpcBridge.initCronet(RuntimeEnvironment.getApplication())
        // The stand-in engine has no network stack: its streams fail at start.
        val channelId = channel(EchoHandler(), "transportCronet" to true)
        // The failed stream is expected to reach the host as status 14 and to be logged.
        assertTrue(unary(channelId).last().startsWith("close 14 "))
        assertLogged(Regex("result channelId: $channelId, .*, status: 14, message: .*"))
    }

    // The test certificate is self-signed for "localhost"; the pom's javax.net.ssl.trustStore trusts it.
    private fun tlsUnary(clientAuth: ClientAuth, vararg extra: Pair<String, Any?>): String {
        // The server presents the test certificate and, when clientAuth asks, accepts client
        // certificates signed by that same certificate.
        val credentials = TlsServerCredentials.newBuilder().clientAuth(clientAuth)
            .keyManager(pem("cert").inputStream(), pem("key").inputStream()).trustManager(pem("cert").inputStream()).build()
        val channelId = channel(EchoHandler(), "TLSEnable" to true, "authority" to "localhost", *extra, credentials = credentials)
        return unary(channelId).last()
    }

    private fun pem(name: String) = javaClass.getResource("/tls/$name.pem")!!.readBytes()

    @Test
    fun tlsChannelPresentsTheGivenChainAndKeyElseUsesThePlatformFactory() {
        // Under REQUIRE, the client must present the given chain and key.
        assertEquals("close 0 {}", tlsUnary(ClientAuth.REQUIRE, "credentialsKey" to pem("key"), "certificatesChain" to pem("cert")))
        assertEquals("close 0 {}", tlsUnary(ClientAuth.NONE))
        // The platform factory presents no client certificate.
        assertTrue(tlsUnary(ClientAuth.REQUIRE, "credentialsKey" to pem("key")).startsWith("close 14 "))
    }

    companion object {
        /**
         * Shared across test instances, so every channel and call id in a run is unique; it starts
         * at 100.
         */
        private val ids = AtomicInteger(100)
    }
}
