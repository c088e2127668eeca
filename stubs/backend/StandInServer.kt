/*
 * Stand-in for the app's own gRPC backend: a server on a free port of 127.0.0.1 that answers any
 * path. EchoHandler echoes custom metadata (as headers and trailers) and each message, and ends OK.
 */
package backend

import app.grpc.bridge.GrpcBridge.ByteArrayMarshaller
import io.grpc.HandlerRegistry
import io.grpc.InsecureServerCredentials
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerCredentials
import io.grpc.ServerMethodDefinition
import io.grpc.Status
import io.grpc.okhttp.OkHttpServerBuilder
import java.net.InetSocketAddress

class StandInServer(
    credentials: ServerCredentials = InsecureServerCredentials.create(),
    handler: ServerCallHandler<ByteArray, ByteArray> = EchoHandler(),
) {
    private val server = OkHttpServerBuilder.forPort(InetSocketAddress("127.0.0.1", 0), credentials)
        .fallbackHandlerRegistry(object : HandlerRegistry() {
            override fun lookupMethod(methodName: String, authority: String?): ServerMethodDefinition<*, *> {
                val method = MethodDescriptor.newBuilder(ByteArrayMarshaller, ByteArrayMarshaller)
                    .setType(MethodDescriptor.MethodType.BIDI_STREAMING).setFullMethodName(methodName).build()
                return ServerMethodDefinition.create(method, handler)
            }
        })
        .build()
        .start()

    val port: Int get() = server.port

    fun stop() {
        server.shutdownNow()
    }
}

open class EchoHandler : ServerCallHandler<ByteArray, ByteArray> {

    override fun startCall(call: ServerCall<ByteArray, ByteArray>, headers: Metadata): ServerCall.Listener<ByteArray> {
        call.sendHeaders(customMetadata(headers))
        call.request(1)
        return object : ServerCall.Listener<ByteArray>() {
            override fun onMessage(message: ByteArray) {
                reply(call, message)
                call.request(1)
            }

            override fun onHalfClose() {
                call.close(Status.OK, customMetadata(headers))
            }
        }
    }

    open fun reply(call: ServerCall<ByteArray, ByteArray>, message: ByteArray) {
        call.sendMessage(message)
    }

    /** A copy of the request headers less those that gRPC and HTTP/2 reserve. */
    open fun customMetadata(headers: Metadata): Metadata {
        val custom = Metadata().apply { merge(headers) }
        headers.keys().filter { it.startsWith("grpc-") || it in listOf("content-type", "te", "user-agent") }
            .forEach { custom.discardAll(Metadata.Key.of(it, Metadata.ASCII_STRING_MARSHALLER)) }
        return custom
    }
}
