package com.draribex.plugin.utils;

import android.text.TextUtils;

import org.checkerframework.dataflow.qual.Pure;

/**
 * Methods to verify that inputs are present and valid in your program.
 *
 * <p>Use methods of this class only at the beginning of your own methods, to verify that arguments
 * passed to your methods comply with what's expected.
 */
public final class Assertions {

    /**
     * Checks that the boolean passed to the method is true.
     *
     * @param expression The boolean to check.
     * @throws IllegalArgumentException If the boolean passed to the method is false.
     */
    public static void checkArgument(boolean expression) {
        // Thrown with no message; use the two-argument overload when the cause must be readable.
        if (!(expression)) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Checks that the string passed to the method is not null or empty.
     *
     * @param string The string to check.
     * @return The string if it is not null or empty.
     * @throws IllegalArgumentException If the string passed to the method is null or empty.
     */
    public static String checkNotEmpty(String string) {
        // Null and "" both throw, but a string of spaces passes.
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException();
        }
        // Returning the argument lets a caller check and assign in one expression.
        return string;
    }

    /**
     * Checks that the object passed to the method is not null.
     *
     * @param reference The reference object to check.
     * @return The object if it is not null.
     * @throws NullPointerException If the object passed to the method is null.
     */
    public static <T> T checkNotNull(T reference) {
        // Throws NullPointerException, which blames the caller's argument; checkStateNotNull
        // reports the same null as a bad object state instead.
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * Checks that the boolean passed to the method is true.
     *
     * @param expression The boolean expression to check.
     * @throws IllegalStateException If the boolean passed to the method is false.
     */
    public static void checkState(boolean expression) {
        if (!(expression)) {
            throw new IllegalStateException();
        }
    }

    /**
     * Checks that the object passed to the method is not null.
     *
     * @param reference The reference object to check.
     * @return The object if it is not null.
     * @throws IllegalStateException If the object passed to the method is null.
     */
    public static <T> T checkStateNotNull(T reference) {
        // Same null test as checkNotNull, but the IllegalStateException points at the object's own
        // state rather than an argument.
        if (reference == null) {
            throw new IllegalStateException();
        }
        return reference;
    }

    /**
     * Checks that the boolean passed to the method is true.
     *
     * <p>Used to check that a method parameter is well-formed.
     *
     * @param expression The boolean expression to check.
     * @param errorMessage Error message passed to the exception constructor, converted with
     *     {@link String#valueOf(Object)}.
     * @throws IllegalArgumentException If the boolean passed to the method is false.
     */
    @Pure
    public static void checkArgument(boolean expression, Object errorMessage) {
        // The message is converted only on failure; a null errorMessage becomes the text "null"
        // instead of causing a second exception.
        if (!(expression)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Checks that the boolean passed to the method is true.
     *
     * <p>Used to check that the state of an object is appropriate to execute a method.
     *
     * @param expression The boolean expression to check.
     * @param errorMessage Error message passed to the exception constructor, converted with
     *     {@link String#valueOf(Object)}.
     * @throws IllegalStateException If the boolean passed to the method is false.
     */
    public static void checkState(boolean expression, Object errorMessage) {
        // Same conversion as checkArgument: nothing is built unless the check fails.
        if (!(expression)) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Checks that the object passed to the method is not null, the same as {@link #checkStateNotNull(Object)}
     * but allows specifying the error message.
     *
     * @param reference The reference object to check.
     * @param errorMessage Error message passed to the exception constructor, converted with
     *     {@link String#valueOf(Object)}.
     * @return The object if it is not null.
     * @throws IllegalStateException If the object passed to the method is null.
     */
    public static <T> T checkStateNotNull(T reference, Object errorMessage) {
        // A null errorMessage still yields an exception, with the message "null".
        if (reference == null) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * Checks that the string passed to the method is not null or empty, the same as {@link
     * #checkNotEmpty(String)} but allows specifying the error message.
     *
     * <p>Used to check that a method parameter is well-formed.
     *
     * @param string The string to check.
     * @param errorMessage Error message passed to the exception constructor, converted with
     *     {@link String#valueOf(Object)}.
     * @return The string if it is not null or empty.
     * @throws IllegalArgumentException If the string passed to the method is null or empty.
     */
    public static String checkNotEmpty(
            String string, Object errorMessage) {
        // Whitespace-only strings pass, as in the one-argument form.
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return string;
    }
}
