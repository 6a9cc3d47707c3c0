/*
 * An unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package com.milatro.exception;

/**
 * Thrown when a call is used in a way it does not allow.
 */
public class MilatroException extends RuntimeException {

    public MilatroException(String message) {
        super(message);
    }
}
