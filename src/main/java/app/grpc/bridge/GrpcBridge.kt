/*
 * Bridges a host layer, which passes settings as untyped maps, to grpc-java channels and calls
 * whose requests and replies are raw byte arrays. Channels are kept by channelId, and calls by
 * callId in one of three maps picked by call type, with per-call bookkeeping in callInfos. All
 * these maps are shared by the public entry points and the CallListener callbacks. A caller
 * creates a channel, starts a call on it, writes request bytes, and then closes or cancels it;
 * headers, messages and the final status come back through CallListener to CallResultDispatcher.
 */
package app.grpc.bridge

import android.content.Context
import android.util.Log
import com.google.common.io.BaseEncoding
import io.grpc.ClientCall
import io.grpc.InsecureChannelCredentials
import io.grpc.ManagedChannel
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status
import io.grpc.cronet.CronetChannelBuilder
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.okhttp.SslSocketFactoryChannelCredentials
import java.io.InputStream
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import org.chromium.net.ExperimentalCronetEngine
import ssl.SslContextHelper

object GrpcBridge {

    /**
     * Holds only built channels. Because createChannel returns early for a known id, a second
     * create with the same id keeps the first channel even if its options differ.
     */
    private val channels = HashMap<Int, ManagedChannel?>()
    /**
     * startCall puts a call into exactly one of these three maps by callType, and that map decides
     * how writeData, closeCall and onMessage treat it.
     */
    private val unaryCalls = HashMap<Int, ClientCall<ByteArray, ByteArray>?>()
    private val serverStreamCalls = HashMap<Int, ClientCall<ByteArray, ByteArray>?>()
    private val bidiCalls = HashMap<Int, ClientCall<ByteArray, ByteArray>?>()
    /**
     * An entry is dropped by whichever of closeCall, cancelCall or CallListener.onClose runs first
     * for that callId, so later callbacks find no info and log the "not right" fallback text.
     */
    private val callInfos = HashMap<Int, CallInfo?>()
    /**
     * initCronet must run before createChannel is called with transportCronet true, or reading
     * this property throws UninitializedPropertyAccessException.
     */
    private lateinit var cronetEngine: ExperimentalCronetEngine

    fun initCronet(applicationContext: Context) {
        cronetEngine = ExperimentalCronetEngine.Builder(applicationContext)
            .enableHttp2(true)
            .enableQuic(true)
            .build()
    }

    /**
     * shutdown lets calls in flight finish but refuses new ones. The map entry is dropped at once,
     * so createChannel can reuse the id. A missing or non-Int channelId is logged and swallowed.
     */
    fun shutdownChannel(options: Map<*, *>) {
        try {
            val channelId = options["channelId"] as Int
            channels[channelId]?.let {
                it.shutdown()
                channels.remove(channelId)
            }
            Log.i("GrpcCall", "shutdown channelId: $channelId")
        } catch (e: Exception) {
            Log.e("GrpcCall", "shutdown channelId error", e)
        }
    }

    /**
     * shutdownNow cancels calls in flight, then waits up to one second; the wait's result is
     * ignored and the entry is removed either way.
     */
    fun terminateChannel(options: Map<*, *>) {
        try {
            val channelId = options["channelId"] as Int
            channels[channelId]?.let {
                it.shutdownNow().awaitTermination(1, TimeUnit.SECONDS)
                channels.remove(channelId)
            }
            Log.i("GrpcCall", "terminate channelId: $channelId")
        } catch (e: Exception) {
            Log.e("GrpcCall", "terminate channelId: ", e)
        }
    }

    /**
     * Returns true both for an existing id and for a new channel. There is no try here, so a
     * missing or wrongly typed option throws to the caller instead of returning false.
     */
    fun createChannel(options: Map<*, *>): Boolean {
        val channelId = options["channelId"] as Int
        if (channels.containsKey(channelId)) {
            return true
        }

        val host = options["host"] as String
        val port = options["port"] as Int
        val transportCronet = options["transportCronet"] as Boolean
        val authority = options["authority"] as String
        val userAgent = options["userAgent"] as String
        val idleTimeout = options["idleTimeout"] as Int
        val tlsEnable = options["TLSEnable"] as Boolean

        // The credentials and the TLS socket factory are built whenever TLSEnable is true, even on
        // the Cronet path, which never uses them.
        val channelCredentials = if (tlsEnable) SslSocketFactoryChannelCredentials.create(buildSslSocketFactory(options)) else InsecureChannelCredentials.create()
        val channelBuilder = if (transportCronet) CronetChannelBuilder.forAddress(host, port, cronetEngine)
        else OkHttpChannelBuilder.forAddress(host, port, channelCredentials)
        // Empty strings and an idleTimeout of zero or less leave the builder's defaults in place.
        if (authority.isNotEmpty()) {
            channelBuilder.overrideAuthority(authority)
        }
        if (userAgent.isNotEmpty()) {
            channelBuilder.userAgent(userAgent)
        }
        if (idleTimeout > 0) {
            channelBuilder.idleTimeout(idleTimeout.toLong(), TimeUnit.SECONDS)
        }

        val retryEnable = options["retryEnable"] as Boolean
        // maxAttempts is read as Number so any numeric type is accepted, and it is used only in
        // the log line below.
        var maxAttempts: Number = 0
        if (retryEnable) {
            maxAttempts = options["maxAttempts"] as Number
            channelBuilder.defaultServiceConfig(OptionsFactory.retryPolicy(options)).enableRetry()
        } else {
            channelBuilder.disableRetry()
        }

        val channel = channelBuilder.build()
        channels[channelId] = channel

        Log.i("GrpcCall", "create channelId: $channelId, host: $host, port: $port, retryEnable: $retryEnable, maxAttempts: $maxAttempts, transportCronet: $transportCronet")
        return true
    }

    /**
     * A client certificate is used only when both the key and the chain bytes are given; otherwise
     * the platform's default socket factory is returned.
     */
    private fun buildSslSocketFactory(options: Map<*, *>): SSLSocketFactory {
        val key = options["credentialsKey"] as ByteArray?
        val chain = options["certificatesChain"] as ByteArray?
        return if (key != null && chain != null) {
            SslContextHelper.buildSslContext(null, chain.inputStream(), key.inputStream()).socketFactory
        } else {
            SSLSocketFactory.getDefault() as SSLSocketFactory
        }
    }


    /**
     * callType 0 is unary, 1 is server streaming, 2 is bidi, and any other value is treated as
     * unary. Returns false for an unknown channelId or any exception, after clearing the callId
     * from every map.
     */
    fun startCall(options: Map<*, *>, callType: Int): Boolean {
        val channelId = options["channelId"] as Int
        val callId = options["callId"] as Int
        try {
            val channel = channels[channelId] ?: return false
            // gRPC full method names carry no leading slash, so "/pkg.Svc/Get" becomes
            // "pkg.Svc/Get".
            val path = (options["path"] as String).removePrefix("/")
            val metadata = options["metadata"] as Map<String, String>
            val timeout = options["timeout"] as Int

            val tempMetadata = Metadata()
            for (key in metadata.keys) {
                // Every value is sent with the ASCII marshaller; grpc-java rejects a key ending in
                // "-bin" with that marshaller, which lands in the catch and makes startCall return
                // false.
                tempMetadata.put(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER), metadata[key])
            }

            val methodType: MethodDescriptor.MethodType = when (callType) {
                1 -> MethodDescriptor.MethodType.SERVER_STREAMING
                2 -> MethodDescriptor.MethodType.BIDI_STREAMING
                0 -> MethodDescriptor.MethodType.UNARY
                else -> {
                    MethodDescriptor.MethodType.UNARY
                }
            }
            val method = MethodDescriptor.newBuilder<ByteArray, ByteArray>().setType(methodType)
                .setFullMethodName(path)
                .setRequestMarshaller(ByteArrayMarshaller)
                .setResponseMarshaller(ByteArrayMarshaller).build()
            // Kept before start, as a call may close at once.
            callInfos[callId] = CallInfo(channelId, path, callId, Calendar.getInstance().time, method.type, timeout)
            val streaming = callType == 1 || callType == 2
            val listener = CallListener(path, callId, streaming)
            val clientCall = channel.newCall(method, OptionsFactory.callOptions(options))
            clientCall.start(listener, tempMetadata)
            // Streaming calls ask for one message and onMessage asks for the next, so at most one
            // reply is pending at a time. A unary call asks for two up front and never asks again.
            if (callType == 1) {
                clientCall.request(1)
                serverStreamCalls[callId] = clientCall
            } else if (callType == 2) {
                clientCall.request(1)
                bidiCalls[callId] = clientCall
            } else {
                clientCall.request(2)
                unaryCalls[callId] = clientCall
            }
            return true
        } catch (e: Exception) {
            Log.e("GrpcCall", "start call channelId: $channelId, callId: $callId error: ", e)
            unaryCalls.remove(callId)
            serverStreamCalls.remove(callId)
            bidiCalls.remove(callId)
            callInfos.remove(callId)
            return false
        }
    }

    /**
     * Cancelling a started call makes grpc report a CANCELLED close to CallListener.onClose. The
     * finally block removes the call even when cancel throws.
     */
    fun cancelCall(callId: Int) {
        try {
            unaryCalls[callId]?.cancel("Cancelled by client.", null)
            serverStreamCalls[callId]?.cancel("Cancelled by client.", null)
            bidiCalls[callId]?.cancel("Cancelled by client.", null)
        } catch (e: Exception) {
            Log.e("GrpcCall", "cancel callId: $callId error: ", e)
        } finally {
            unaryCalls.remove(callId)
            serverStreamCalls.remove(callId)
            bidiCalls.remove(callId)
            callInfos[callId]?.markEnded()
            Log.i("GrpcCall", callInfos[callId]?.cancelDescription() ?: "cancelCall callId: $callId not right")
            callInfos.remove(callId)
        }
    }

    /**
     * Sent bytes are counted before sending, even if the send fails. A unary call is half-closed
     * and dropped after one write, so later writes to it reach no call. A server-streaming call is
     * half-closed but kept so onMessage can keep requesting. A bidi call stays open until
     * closeCall.
     */
    fun writeData(callId: Int, data: ByteArray) {
        try {
            callInfos[callId]?.addSentBytes(data.size)
            if (unaryCalls.containsKey(callId)) {
                val call = unaryCalls[callId]
                call?.sendMessage(data)
                call?.halfClose()
                unaryCalls.remove(callId)
            } else if (serverStreamCalls.containsKey(callId)) {
                val call = serverStreamCalls[callId]
                call?.sendMessage(data)
                call?.halfClose()
            } else if (bidiCalls.containsKey(callId)) {
                val call = bidiCalls[callId]
                call?.sendMessage(data)
            }
        } catch (e: Exception) {
            Log.e("GrpcCall", "writeData callId: $callId, error: ", e)
        }
    }

    /**
     * A unary or server-streaming call is half-closed only when isReady() is true; otherwise it is
     * just dropped from its map. Once dropped, onMessage stops requesting more for it, which is
     * why the bidi branch requests everything left.
     */
    fun closeCall(callId: Int) {
        try {
            // A bidi call is always half-closed, and asks for its remaining replies.
            if (unaryCalls[callId]?.isReady() == true) {
                unaryCalls[callId]?.halfClose()
            } else if (serverStreamCalls[callId]?.isReady() == true) {
                serverStreamCalls[callId]?.halfClose()
            } else if (bidiCalls.containsKey(callId)) {
                bidiCalls[callId]?.run { halfClose(); request(Int.MAX_VALUE) }
            }
        } catch (e: Exception) {
            Log.e("GrpcCall", "close callId: $callId error: ", e)
        } finally {
            unaryCalls.remove(callId)
            serverStreamCalls.remove(callId)
            bidiCalls.remove(callId)
            callInfos[callId]?.markEnded()
            Log.i("GrpcCall", callInfos[callId]?.closeDescription() ?: "close callId: $callId not right")
            callInfos.remove(callId)
        }
    }

    /**
     * Passes bytes through unchanged; a null stream parses to an empty array.
     */
    object ByteArrayMarshaller : MethodDescriptor.Marshaller<ByteArray> {
        override fun stream(value: ByteArray): InputStream {
            return value.inputStream()
        }

        override fun parse(stream: InputStream?): ByteArray {
            return stream?.readBytes() ?: byteArrayOf()
        }
    }

    class CallListener(val path: String, val callId: Int, val streaming: Boolean) : ClientCall.Listener<ByteArray>() {
        override fun onClose(status: Status?, trailers: Metadata?) {
            val metaMap = HashMap<String, String>()
            if (trailers != null) {
                for (key in trailers.keys()) {
                    try {
                        // For example, the trailer bytes 0x01 0x02 reach the dispatcher as "AQI=".
                        // A key that fails to decode is logged and left out of the map.
                        if (key!!.endsWith("-bin")) {
                            // binary metadata values are passed on as encoded text
                            metaMap[key] = BaseEncoding.base64().encode(trailers[Metadata.Key.of(key, Metadata.BINARY_BYTE_MARSHALLER)] as ByteArray) ?: ""
                        } else {
                            metaMap[key] = trailers[Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER)] ?: ""
                        }
                    } catch (e: Exception) {
                        Log.w("GrpcCall", "call response onClose warning path: $path , callId: $callId , error: $e")
                    }
                }
            }
            // A null status reports code 0, the same value as OK, with an empty message.
            val statusCode = status?.code?.value() ?: 0
            val statusMessage = status?.description ?: ""
            // The dispatcher is told before callInfos records the close, and the info is removed
            // afterwards.
            CallResultDispatcher.onClose(callId, metaMap, statusCode, statusMessage)
            callInfos[callId]?.onClose(status, trailers)
            Log.i("GrpcCall", callInfos[callId]?.resultDescription() ?: "onClose callId: $callId not right")
            callInfos.remove(callId)
        }

        override fun onHeaders(metadata: Metadata?) {
            val metaMap = HashMap<String, String>()
            if (metadata != null) {
                for (key in metadata.keys()) {
                    try {
                        if (key!!.endsWith("-bin")) {
                            metaMap[key] = BaseEncoding.base64().encode(metadata[Metadata.Key.of(key, Metadata.BINARY_BYTE_MARSHALLER)] as ByteArray) ?: ""
                        } else {
                            metaMap[key] = metadata[Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER)] ?: ""
                        }
                    } catch (e: Exception) {
                        Log.w("GrpcCall", "call response headers warning path: $path , callId: $callId , error: $e")
                    }
                }
            }
            // Unlike onClose, callInfos is updated here before the dispatcher sees the headers.
            callInfos[callId]?.onHeaders(metadata)
            CallResultDispatcher.onHeaders(callId, metaMap)
        }

        /**
         * A null message is forwarded as an empty array and counted as zero bytes. Requesting one
         * more only reaches calls still in a streaming map; for unary calls and calls already
         * removed it does nothing.
         */
        override fun onMessage(message: ByteArray?) {
            CallResultDispatcher.onMessage(callId, message ?: byteArrayOf())
            callInfos[callId]?.addReceivedBytes(message?.size ?: 0)
            serverStreamCalls[callId]?.request(1)
            bidiCalls[callId]?.request(1)
        }
    }
}
