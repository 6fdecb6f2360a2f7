package evroren;

import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.internal.util.ExceptionHelper;

import java.util.concurrent.Flow;

import org.reactivestreams.Subscriber;

public abstract class RxHelpers {
    // The throwing helpers below always raise a NullPointerException.

    public static void throwObject(Object o) {
        throw null;
    }

    public static void throwNpe() {
        throw null;
    }

    public static void rethrow(Throwable ex) {
        throw null;
    }

    public static void failSubscription(Flow.Subscription s) {
        throw null;
    }

    public static void failSubscriber(Flow.Subscriber<?> subscriber) {
        throw null;
    }

    /**
     * This appends to the caller's builder, so repeated calls accumulate. With a builder holding
     * "a", text "b" and c ',', the result is "ab,".
     */
    public static String appendChar(StringBuilder builder, String text, char c) {
        builder.append(text);
        builder.append(c);
        return builder.toString();
    }

    /**
     * The long is appended in decimal, for example ("id", 42) gives "id42".
     */
    public static String appendLong(String prefix, long value) {
        return new StringBuilder(prefix)
                .append(value)
                .toString();
    }

    /**
     * Only the throwable taken from npe through terminate is sent downstream. The errors argument
     * is not read.
     */
    public static void emitError(AtomicThrowable errors, AtomicThrowable npe, Subscriber<?> downstream) {
        downstream.onError(ExceptionHelper.terminate(npe));
    }
}
