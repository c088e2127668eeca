/*
 * Collects one call's byte counts and times, then renders them as the log line a call ends with:
 * cancel, close, or result, which adds the gRPC status.
 */
package app.grpc.bridge

import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status
import java.util.Date

/** What is known of one call, for its line in the GrpcCall log. */
class CallInfo(
    val channelId: Int,
    val path: String,
    val callId: Int,
    val startTime: Date,
    val methodType: MethodDescriptor.MethodType,
    val timeout: Int,
) {
    private var sentBytes = 0L
    private var receivedBytes = 0L
    /**
     * Null until onClose or markEnded, and while it is null description() measures the duration up
     * to now.
     */
    private var endTime: Date? = null
    private var status: Status? = null

    fun addSentBytes(size: Int) { sentBytes += size }

    fun addReceivedBytes(size: Int) { receivedBytes += size }

    fun onHeaders(headers: Metadata?) {}

    fun onClose(status: Status?, trailers: Metadata?) {
        this.status = status
        markEnded()
    }

    fun markEnded() { endTime = Date() }

    fun cancelDescription(): String = "cancel ${description()}"

    fun closeDescription(): String = "close ${description()}"

    /**
     * With no status yet, the code prints as 0 and the message as empty.
     */
    fun resultDescription(): String =
        "result ${description()}, status: ${status?.code?.value() ?: 0}, message: ${status?.description ?: ""}"

    private fun description(): String {
        // Example: a start at 1000 ms and an end at 1250 ms give duration: 250ms.
        val end = (endTime ?: Date()).time
        return "channelId: $channelId, callId: $callId, path: $path, type: $methodType, timeout: ${timeout}s, " +
            "sent: $sentBytes bytes, received: $receivedBytes bytes, duration: ${end - startTime.time}ms"
    }
}
