package app.grpc.bridge

/** Hands each call's results on to the host, through the listener that the host sets here. */
object CallResultDispatcher {

    interface Listener {
        fun onHeaders(callId: Int, headers: Map<String, String>)
        fun onMessage(callId: Int, message: ByteArray)
        fun onClose(callId: Int, trailers: Map<String, String>, statusCode: Int, statusMessage: String)
    }

    /**
     * Volatile so a listener set on one thread is seen by the threads that deliver results.
     */
    @Volatile
    var listener: Listener? = null

    /**
     * With no listener set, the result is dropped and null is returned.
     */
    fun onHeaders(callId: Int, headers: Map<String, String>) = listener?.onHeaders(callId, headers)

    fun onMessage(callId: Int, message: ByteArray) = listener?.onMessage(callId, message)

    fun onClose(callId: Int, trailers: Map<String, String>, statusCode: Int, statusMessage: String) =
        listener?.onClose(callId, trailers, statusCode, statusMessage)
}
