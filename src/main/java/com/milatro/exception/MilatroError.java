/*
 * Immutable pair of code and message; toString renders both, e.g. code 5 and message busy give
 * MilatroError{code=5, message=busy}.
 */
package com.milatro.exception;

/**
 * An error handed to a listener: a code and a message. It is a value, never thrown.
 */
public class MilatroError {

    private final int code;
    private final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MilatroError{code=" + code + ", message=" + message + "}";
    }
}
