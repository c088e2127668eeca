/* The start: plays the host, under Robolectric, against stubs/. Run: mvn -q test -Dtest=HostExample */
package example

import app.grpc.bridge.CallResultDispatcher
import app.grpc.bridge.GrpcBridge
import backend.StandInServer
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Application that initCronet takes, so the host runs on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample : CallResultDispatcher.Listener {

    /**
     * Counts listener callbacks: each one releases a permit, and awaitResults takes them back.
     */
    private val results = Semaphore(0)

    private fun show(line: String) = println(line).also { results.release() }

    override fun onHeaders(callId: Int, headers: Map<String, String>) = show("call $callId headers: $headers")

    override fun onMessage(callId: Int, message: ByteArray) = show("call $callId message: ${String(message)}")

    override fun onClose(callId: Int, trailers: Map<String, String>, statusCode: Int, statusMessage: String) =
        show("call $callId close: status $statusCode \"$statusMessage\", trailers: $trailers")

    /**
     * Takes count permits within 10 seconds, else check throws IllegalStateException and the run
     * fails.
     */
    private fun awaitResults(count: Int) = check(results.tryAcquire(count, 10, TimeUnit.SECONDS))

    /** Waits for the headers and one result a write. */
    private fun call(callId: Int, callType: Int, vararg writes: String) {
        val metadata = mapOf("x-example" to "call-$callId")
        GrpcBridge.startCall(mapOf("channelId" to 1, "callId" to callId, "path" to "/example.Echo/Say", "metadata" to metadata, "timeout" to 10), callType)
        writes.forEach { GrpcBridge.writeData(callId, it.toByteArray()) }
        // One headers callback plus one echoed message per write; the caller waits for the close
        // event itself.
        awaitResults(1 + writes.size)
    }

    @Test
    fun run() {
        val server = StandInServer()
        // Set before any call starts, since the dispatcher drops results while its listener is
        // null.
        CallResultDispatcher.listener = this
        GrpcBridge.initCronet(RuntimeEnvironment.getApplication())
        GrpcBridge.createChannel(mapOf(
            "channelId" to 1, "host" to "127.0.0.1", "port" to server.port, "transportCronet" to false, "authority" to "",
            "userAgent" to "example-host/1.0", "idleTimeout" to 30, "TLSEnable" to false, "retryEnable" to false,
        ))
        call(1, 0, "hello")
        // Waits for the call's close event, the one result that call() does not count.
        awaitResults(1)
        call(2, 1, "stream this")
        awaitResults(1)
        call(3, 2, "first", "second")
        // Ends the sending side, so the echo server closes the bidi call and its close event
        // arrives.
        GrpcBridge.closeCall(3)
        awaitResults(1)
        GrpcBridge.shutdownChannel(mapOf("channelId" to 1))
        server.stop()
    }
}
