/*
 * Single test on a value, usable as a lambda.
 */
package com.ur.util;

public interface Predicate<T> {

    boolean test(T t);
}
