/*
 * Two static helpers: one reads a ClassValue's value for a class, the other creates a new,
 * incomplete CompletableFuture.
 */
package kotlin.streams.jdk8

import java.util.concurrent.CompletableFuture

object `StreamsKt$$ExternalSyntheticApiModelOutline3` {
    @JvmStatic
    fun m(classValue: ClassValue<*>, type: Class<*>): Any? = classValue.get(type)

    @JvmStatic
    fun m(): CompletableFuture<Any?> = CompletableFuture()
}
