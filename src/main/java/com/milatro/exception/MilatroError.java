/*
 * An immutable pair of a numeric code and a text. The message-only constructor uses code -1, and
 * toString prints "code: message", for example "-1: text".
 */
package com.milatro.exception;

/**
 * An error reported to a listener: a code and a message.
 */
public class MilatroError {
    private final int code;
    private final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public MilatroError(String message) {
        this(-1, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
