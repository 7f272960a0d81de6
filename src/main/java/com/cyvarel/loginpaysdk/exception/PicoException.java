package com.cyvarel.loginpaysdk.exception;

/**
 * Unchecked error of the SDK; its message is what the callers pass on to the game.
 */
public class PicoException extends RuntimeException {

    /**
     * Unchecked, so code that throws it needs no throws clause on the way up.
     */
    public PicoException(String message) {
        super(message);
    }
}
