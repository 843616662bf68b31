/*
 * Checked exception that carries only a message; no cause is kept.
 */
package com.peltabex.android;

public class PeltabexException extends Exception {
    public PeltabexException(String message) {
        super(message);
    }
}
