package kotlin.streams.jdk8

import java.util.concurrent.CompletableFuture

/**
 * Static forwarders to ClassValue.get and the CompletableFuture constructor.
 */
object `StreamsKt$$ExternalSyntheticApiModelOutline3` {
    @JvmStatic
    fun m(o: ClassValue<*>, c: Class<*>): Any? = o.get(c)

    /**
     * Returns a new, incomplete future on every call.
     */
    @JvmStatic
    fun m(): CompletableFuture<Any?> = CompletableFuture()
}
