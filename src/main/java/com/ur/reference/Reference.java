package com.ur.reference;

/**
 * A reference from an owner to a referenced entity.
 *
 * @param <T> the type of the referenced entity
 * @param <O> the type of the owner
 */
public interface Reference<T, O> {
}
