/*
 * Declares the two operations on a Keeper Secrets Manager source: resolving one secret and
 * checking the connection.
 */
package io.raldavio.smb.sources;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.source.KsmSource;
import io.raldavio.smb.models.domain.source.SourceResponse;
import io.raldavio.smb.models.external.SecretValue;

/**
 * Reads secrets from Keeper Secrets Manager.
 */
public interface KsmSourceClient {

    SourceResponse<SecretValue> getSecret(KsmSource source, String secretPath, String secretName,
            String secretDiscriminator);

    /**
     * The tests expect a non-KSM config string to give healthy false with a non-null message.
     */
    ConnectionHealth getConnectionHealth(KsmSource source);
}
