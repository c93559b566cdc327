/*
 * Exercises the two overloads on JDK types. The ClassValue overload is expected to return the
 * value computeValue built, the same object on a repeat call. The no-argument overload is expected
 * to give an unfinished CompletableFuture, a new one each time.
 */
package kotlin.streams.jdk8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;

public class ExternalSyntheticApiModelOutlineTest {
    @Test
    public void forwardsToClassValueAndMakesNewFutures() {
        ClassValue<StringBuilder> classValue = new ClassValue<StringBuilder>() {
            @Override
            protected StringBuilder computeValue(Class<?> type) {
                // ClassValue caches the value per class, so the assertSame below passes only if
                // the cached StringBuilder is returned again.
                return new StringBuilder(type.getSimpleName());
            }
        };
        Object value = StreamsKt$$ExternalSyntheticApiModelOutline3.m(classValue, String.class);
        assertEquals("String", value.toString());
        assertSame(value, StreamsKt$$ExternalSyntheticApiModelOutline3.m(classValue, String.class));

        CompletableFuture<Object> future = StreamsKt$$ExternalSyntheticApiModelOutline3.m();
        assertFalse(future.isDone());
        assertNotSame(future, StreamsKt$$ExternalSyntheticApiModelOutline3.m());
    }
}
