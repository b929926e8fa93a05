/*
 * Unchecked, so methods can throw it without declaring it in their signatures.
 */
package com.milatro.exception;

/**
 * Thrown when the library is used in a way its state does not allow.
 */
public class MilatroException extends RuntimeException {
    public MilatroException(String message) {
        super(message);
    }
}
