package io.raldavio.smb.sources.base;

import io.raldavio.smb.services.Serializer;

/**
 * Common base of the source clients.
 */
public abstract class BaseSourceClient {

    protected final Serializer serializer;

    protected BaseSourceClient(final Serializer serializer) {
        this.serializer = serializer;
    }
}
