/*
 * Stand-in for Cronet's native engine, which runs only on a device; CronetEngine.Builder finds this
 * provider by its class name. Its streams fail at start, as there is no network stack here.
 */
package org.chromium.net.impl

import android.content.Context
import java.net.URL
import java.nio.ByteBuffer
import java.util.Date
import java.util.concurrent.Executor
import org.chromium.net.*

class NativeCronetProvider(context: Context) : CronetProvider(context) {
    override fun createBuilder() = CronetEngine.Builder(EngineBuilder())
    override fun getName() = "Stand-in"
    override fun getVersion() = "0"
    override fun isEnabled() = true
}

private fun absent(): Nothing = throw UnsupportedOperationException("not in the Cronet stand-in")

private class EngineBuilder : ICronetEngineBuilder() {
    // Every builder setting is ignored, where Cronet's builder applies it to the engine it builds.
    override fun addPublicKeyPins(host: String, pins: Set<ByteArray>, subdomains: Boolean, expiration: Date) = this
    override fun addQuicHint(host: String, port: Int, alternatePort: Int) = this
    override fun enableHttp2(value: Boolean) = this
    override fun enableHttpCache(mode: Int, maxSize: Long) = this
    override fun enablePublicKeyPinningBypassForLocalTrustAnchors(value: Boolean) = this
    override fun enableQuic(value: Boolean) = this
    override fun enableSdch(value: Boolean) = this
    override fun setExperimentalOptions(options: String) = this
    override fun setLibraryLoader(loader: CronetEngine.Builder.LibraryLoader) = this
    override fun setStoragePath(path: String) = this
    override fun setUserAgent(userAgent: String) = this
    override fun getDefaultUserAgent() = "Cronet stand-in"
    override fun build(): ExperimentalCronetEngine = Engine()
}

private class Engine : ExperimentalCronetEngine() {
    override fun newBidirectionalStreamBuilder(url: String, callback: BidirectionalStream.Callback, executor: Executor) =
        StreamBuilder(callback, executor)
    override fun newUrlRequestBuilder(url: String, callback: UrlRequest.Callback, executor: Executor) = absent()
    override fun getVersionString() = "Cronet stand-in"
    override fun shutdown() {}
    override fun startNetLogToFile(fileName: String, logAll: Boolean) {}
    override fun stopNetLog() {}
    override fun getGlobalMetricsDeltas() = ByteArray(0)
    override fun openConnection(url: URL) = absent()
    override fun createURLStreamHandlerFactory() = absent()
}

private class StreamBuilder(val callback: BidirectionalStream.Callback, val executor: Executor) : ExperimentalBidirectionalStream.Builder() {
    override fun setHttpMethod(method: String) = this
    override fun addHeader(header: String, value: String) = this
    override fun setPriority(priority: Int) = this
    override fun delayRequestHeadersUntilFirstFlush(delay: Boolean) = this
    override fun build(): ExperimentalBidirectionalStream = Stream(callback, executor)
}

private class Stream(val callback: BidirectionalStream.Callback, val executor: Executor) : ExperimentalBidirectionalStream() {
    @Volatile private var done = false
    /**
     * Fails every stream at once on the executor instead of sending the request as Cronet does.
     */
    override fun start() = executor.execute {
        done = true
        callback.onFailed(this, null, object : CronetException("there is no network stack here", null) {})
    }
    override fun read(buffer: ByteBuffer) {}
    /**
     * Reads, writes, flushes and cancels are no-ops, so none of Cronet's onReadCompleted,
     * onWriteCompleted or onCanceled callbacks ever comes.
     */
    override fun write(buffer: ByteBuffer, endOfStream: Boolean) {}
    override fun flush() {}
    override fun cancel() {}
    override fun isDone() = done
}
