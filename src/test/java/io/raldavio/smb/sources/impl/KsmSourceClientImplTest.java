package io.raldavio.smb.sources.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.source.KsmSource;
import io.raldavio.smb.models.domain.source.SourceResponse;
import io.raldavio.smb.models.external.SecretValue;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.Translator;
import io.raldavio.smb.sources.KsmSourceClient;

import java.nio.file.Path;

import keeper.KeeperServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class KsmSourceClientImplTest {

    /**
     * Shared with the client so expected error texts are formatted from the same bundle as the
     * actual ones.
     */
    private static final Translator TRANSLATOR = new Translator();
    private static final KsmSourceClient CLIENT = new KsmSourceClientImpl(new Serializer(), TRANSLATOR);

    private static KeeperServer server;
    private static KsmSource source;

    @BeforeAll
    static void startKeeper() throws Exception {
        // Starting the server also sets the SDK's transmission key stub and the JVM's default
        // HTTPS socket factory, so it must precede every client call.
        server = new KeeperServer(Path.of("stubs/vault.json"));
        source = new KsmSource(server.config);
    }

    @AfterAll
    static void stopKeeper() {
        server.close();
    }

    @Test
    void getSecretReturnsTheFieldOfTheRecordWithTheTitle() {
        final SourceResponse<SecretValue> response = CLIENT.getSecret(source, null, "Web Login", "login");
        assertTrue(response.isSuccess());
        assertEquals("alice", response.value.value);
    }

    @Test
    void connectionIsHealthyOnlyForAKsmConfig() {
        assertTrue(CLIENT.getConnectionHealth(source).healthy);

        final ConnectionHealth health = CLIENT.getConnectionHealth(new KsmSource("not-a-config"));
        assertFalse(health.healthy);
        assertNotNull(health.message);
    }

    /**
     * An empty unquoted CSV cell arrives as null, so the first row passes no discriminator and
     * expects the password; quoted '' is an empty string, so the Twin Labels url row expects an
     * empty value.
     */
    @ParameterizedTest
    @CsvSource({
        "Orders DB,, db-pass",
        "Orders DB, Type, postgresql",
        "Orders DB, HostName, db.example",
        "Deploy Note, note, Rotate keys monthly",
        "Deploy Note, SecureNote, Rotate keys monthly",
        "Deploy Note, date, 1767225600000",
        "Web Login, OneTimeCode, otpauth://totp/Web?secret=JBFHX9CSUMMI2IFV",
        "Build Server, PORT, 22",
        "Deploy Key, passphrase, key-pass",
        "Deploy Key, PublicKey, ssh-ed25519 AAAAC3Nz",
        "Twin Labels, url, ''",
        "Web Login, Region, eu",
        "Office, Floor, 3",
    })
    void resolvesTheValueForTheDiscriminator(final String title, final String discriminator, final String expected) {
        final SourceResponse<SecretValue> response = CLIENT.getSecret(source, null, title, discriminator);
        // Passing response.error as the message shows the failure text when a row unexpectedly
        // fails.
        assertTrue(response.isSuccess(), response.error);
        assertEquals(expected, response.value.value);
    }

    /**
     * The fourth column is the argument formatted into the expected text, null where empty; Web
     * Login resolves Region above but fails on region here, so that lookup depends on case.
     */
    @ParameterizedTest
    @CsvSource({
        "Missing,, error.secret_not_found, Missing",
        "Shared,, error.multiple_secrets,",
        "Deploy Note,, error.ksm_no_password,",
        "Web Login, region, error.ksm_invalid_discriminator, region",
        "Twin Labels, Token, error.ksm_multiple_identical_labels, Token",
    })
    void failsWithTheTextForEachError(final String title, final String discriminator, final String key,
            final String argument) {
        final SourceResponse<SecretValue> response = CLIENT.getSecret(source, null, title, discriminator);
        assertFalse(response.isSuccess());
        // Both sides are built by the same Translator, so the check compares keys and arguments
        // rather than literal wording.
        assertEquals(TRANSLATOR.get(key, argument), response.error);
    }
}
