/*
 * Holder where absence is a null inside. of rejects null with NullPointerException, empty holds
 * null, and get throws NoSuchElementException when absent.
 */
package com.ur.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Optional<T> {

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        if (value == null)
            throw new NullPointerException();
        return new Optional<T>(value);
    }

    public static <T> Optional<T> empty() {
        // Each call makes a new instance, so test with isPresent rather than by identity.
        return new Optional<T>(null);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null)
            throw new NoSuchElementException();
        return value;
    }
}
