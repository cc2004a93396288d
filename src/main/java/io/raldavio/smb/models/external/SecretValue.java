/*
 * Wraps one resolved secret string in a final public field.
 */
package io.raldavio.smb.models.external;

public class SecretValue {

    public final String value;

    public SecretValue(final String value) {
        this.value = value;
    }
}
