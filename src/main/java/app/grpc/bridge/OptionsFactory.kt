package app.grpc.bridge

import io.grpc.CallOptions
import java.util.concurrent.TimeUnit

object OptionsFactory {

    /** Every method is retried on UNAVAILABLE, up to options["maxAttempts"] attempts (as Double, for gRPC's parser). */
    fun retryPolicy(options: Map<*, *>): Map<String, Any> {
        // A missing or non-numeric maxAttempts fails the cast here.
        val retryPolicy = mapOf(
            "maxAttempts" to (options["maxAttempts"] as Number).toDouble(), "initialBackoff" to "0.2s", "maxBackoff" to "2s",
            "backoffMultiplier" to 2.0, "retryableStatusCodes" to listOf("UNAVAILABLE"),
        )
        // In gRPC's service config, a name entry that is an empty map matches every service and
        // method.
        return mapOf("methodConfig" to listOf(mapOf("name" to listOf(emptyMap<String, Any>()), "retryPolicy" to retryPolicy)))
    }

    /** The call's deadline is options["timeout"] seconds from now when that is above 0. */
    fun callOptions(options: Map<*, *>): CallOptions {
        // timeout must be an Int. Zero or below sets no deadline; 10 sets one 10 seconds from now.
        val timeout = options["timeout"] as Int
        return if (timeout > 0) CallOptions.DEFAULT.withDeadlineAfter(timeout.toLong(), TimeUnit.SECONDS) else CallOptions.DEFAULT
    }
}
