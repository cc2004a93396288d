/*
 * Holds the outcome of a connection check: a healthy flag and its accompanying message, both final
 * and public.
 */
package io.raldavio.smb.models.common;

public class ConnectionHealth {

    public final boolean healthy;
    public final String message;

    public ConnectionHealth(final boolean healthy, final String message) {
        this.healthy = healthy;
        this.message = message;
    }
}
