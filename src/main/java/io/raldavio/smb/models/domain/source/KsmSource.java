package io.raldavio.smb.models.domain.source;

/**
 * A Keeper Secrets Manager source: its base64 KSM config.
 */
public class KsmSource {

    public final String config;

    public KsmSource(final String config) {
        this.config = config;
    }
}
