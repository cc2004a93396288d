/*
 * Fetches one value from a Keeper Secrets Manager vault. Each call builds an in-memory SDK
 * configuration from the source's stored config, fetches the secrets and narrows them to exactly
 * one record by title. With no discriminator the record's password is returned. Otherwise the
 * record type selects a switch that maps the lower-cased discriminator to a standard field, and if
 * that fails, a custom text field whose label equals the discriminator is tried. SDK exceptions
 * become failed SourceResponse values instead of propagating.
 */
package io.raldavio.smb.sources.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.google.common.base.Strings;
import com.keepersecurity.secretsManager.core.Date;
import com.keepersecurity.secretsManager.core.Host;
import com.keepersecurity.secretsManager.core.Hosts;
import com.keepersecurity.secretsManager.core.InMemoryStorage;
import com.keepersecurity.secretsManager.core.KeeperRecord;
import com.keepersecurity.secretsManager.core.KeeperRecordField;
import com.keepersecurity.secretsManager.core.KeeperSecrets;
import com.keepersecurity.secretsManager.core.KeyPair;
import com.keepersecurity.secretsManager.core.KeyPairs;
import com.keepersecurity.secretsManager.core.Login;
import com.keepersecurity.secretsManager.core.OneTimeCode;
import com.keepersecurity.secretsManager.core.Password;
import com.keepersecurity.secretsManager.core.SecretsManager;
import com.keepersecurity.secretsManager.core.SecretsManagerOptions;
import com.keepersecurity.secretsManager.core.SecureNote;
import com.keepersecurity.secretsManager.core.Text;
import com.keepersecurity.secretsManager.core.Url;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.source.KsmSource;
import io.raldavio.smb.models.domain.source.SourceResponse;
import io.raldavio.smb.models.external.SecretValue;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.Translator;
import io.raldavio.smb.sources.KsmSourceClient;
import io.raldavio.smb.sources.base.BaseSourceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a Bamboo component named "ksmSourceClient"; no connection or storage is kept
 * between calls, so each method builds its own from the source's config.
 */
@BambooComponent("ksmSourceClient")
public class KsmSourceClientImpl extends BaseSourceClient implements KsmSourceClient {

    /**
     * Compared exactly, case-sensitively, against KeeperRecord.getType() in getRecordField; any
     * other type string fails there.
     */
    private static final String RECORD_TYPE_DATABASE = "databaseCredentials";
    private static final String RECORD_TYPE_SECURE_NOTE = "encryptedNotes";
    private static final String RECORD_TYPE_LOGIN = "login";
    private static final String RECORD_TYPE_SERVER = "serverCredentials";
    private static final String RECORD_TYPE_SSH_KEY = "sshKeys";

    /**
     * Discriminator names are kept lower case because getRecordField lower-cases the caller's
     * discriminator before any switch, so "Password" and "PASSWORD" both match
     * FIELD_TYPE_PASSWORD.
     */
    private static final String FIELD_TYPE_TYPE = "type";
    private static final String FIELD_TYPE_LOGIN = "login";
    private static final String FIELD_TYPE_PASSWORD = "password";
    private static final String FIELD_TYPE_PASSPHRASE = "passphrase";
    private static final String FIELD_TYPE_URL = "url";
    private static final String FIELD_TYPE_OTC = "onetimecode";
    private static final String FIELD_TYPE_HOSTNAME = "hostname";
    private static final String FIELD_TYPE_PORT = "port";
    private static final String FIELD_TYPE_PUBLIC_KEY = "publickey";
    private static final String FIELD_TYPE_PRIVATE_KEY = "privatekey";

    /**
     * Translation key used by every per-type switch and by the custom-label fallback, so an
     * unknown field name always produces the same kind of message with the name as its argument.
     */
    private static final String ERR_DISCRIMINATOR = "error.ksm_invalid_discriminator";

    /**
     * Turns message keys plus arguments into the error text carried by failed responses.
     */
    private final Translator translator;

    @Autowired
    public KsmSourceClientImpl(final Serializer serializer, final Translator translator) {
        // The serializer is only handed to the base class; nothing in this class uses it.
        super(serializer);
        this.translator = translator;
    }

    @Override
    public SourceResponse<SecretValue> getSecret(final KsmSource source, final String secretPath,
            final String secretName, final String secretDiscriminator) {
        // Any exception from the SDK is caught at the end and returned as a failure carrying the
        // exception's own message, which is not translated.
        try {
            final InMemoryStorage storage = new InMemoryStorage(source.config);
            final SecretsManagerOptions options = new SecretsManagerOptions(storage);
            final KeeperSecrets secrets = SecretsManager.getSecrets(options);
            // Titles are not unique in the vault, so this can return zero, one or several records;
            // the two checks below reduce that to exactly one.
            final List<KeeperRecord> records = secrets.getSecretsByTitle(secretName);

            if (records.isEmpty()) {
                return SourceResponse.failure(translator.get("error.secret_not_found", secretName));
            }

            // With several records sharing the title, the call fails rather than choosing one,
            // since picking the first would depend on vault order.
            if (records.size() > 1) {
                return SourceResponse.failure(translator.get("error.multiple_secrets"));
            }

            final KeeperRecord secretRecord = records.get(0);
            // A null or empty discriminator means "the password". KeeperRecord.getPassword() is
            // used here, not the type-specific switch, so any record type works.
            if (Strings.isNullOrEmpty(secretDiscriminator)) {
                return getPasswordField(secretRecord);
            } else {
                final SourceResponse<SecretValue> response = getRecordField(secretRecord, secretDiscriminator);
                // A success may still carry an empty string when the record's type is known but
                // the field is absent; in that case the custom fallback is never reached. For
                // example, "url" on a login record with no Url field returns "" as a success.
                if (response.isSuccess()) {
                    return response;
                }
                // Fall back to a custom text field carrying the discriminator as its label
                return getCustomTextByLabel(secretRecord, secretDiscriminator);
            }
        } catch (final Exception ex) {
            return SourceResponse.failure(ex.getMessage());
        }
    }

    /**
     * Healthy only means getSecrets finished without throwing; the returned records are not
     * inspected, so an empty vault still reports healthy.
     */
    @Override
    public ConnectionHealth getConnectionHealth(final KsmSource source) {
        try {
            final InMemoryStorage storage = new InMemoryStorage(source.config);
            final SecretsManagerOptions options = new SecretsManagerOptions(storage);
            SecretsManager.getSecrets(options);

        } catch (final Exception ex) {
            return new ConnectionHealth(false, ex.getMessage());
        }
        return new ConnectionHealth(true, null);
    }

    private SourceResponse<SecretValue> getPasswordField(final KeeperRecord secretRecord) {
        try {
            // Any exception from getPassword() is reported with the ksm_no_password key, not the
            // SDK message.
            return SourceResponse.success(new SecretValue(secretRecord.getPassword()));
        } catch (final Exception ex) {
            return SourceResponse.failure(translator.get("error.ksm_no_password"));
        }
    }

    private SourceResponse<SecretValue> getRecordField(final KeeperRecord secretRecord, final String discriminator) {
        final String recordType = secretRecord.getType();
        // The discriminator is lower-cased once here, so each per-type method compares against
        // lower-case constants; the record type itself is not case-folded.
        final String fieldName = discriminator.toLowerCase();

        switch (recordType) {
            case RECORD_TYPE_DATABASE:
                return getDatabaseCredentials(secretRecord, fieldName);
            case RECORD_TYPE_SECURE_NOTE:
                return getEncryptedNotes(secretRecord, fieldName);
            case RECORD_TYPE_LOGIN:
                return getLogin(secretRecord, fieldName);
            case RECORD_TYPE_SERVER:
                return getServerCredentials(secretRecord, fieldName);
            case RECORD_TYPE_SSH_KEY:
                return getSshKey(secretRecord, fieldName);
            default:
                // This failure also triggers the custom-label fallback in getSecret, so records of
                // other types can still be read through custom text fields.
                return SourceResponse.failure(translator.get("error.ksm_invalid_record_type", recordType));
        }
    }

    /**
     * Supports "type", "hostname", "port", "login" and "password"; a supported name whose field is
     * missing yields a successful empty string.
     */
    private SourceResponse<SecretValue> getDatabaseCredentials(final KeeperRecord secretRecord, final String discriminator) {
        String value = "";

        switch (discriminator) {
            case FIELD_TYPE_TYPE:
                value = getType(secretRecord);
                break;
            case FIELD_TYPE_HOSTNAME:
                value = getHostname(secretRecord);
                break;
            case FIELD_TYPE_PORT:
                value = getPort(secretRecord);
                break;
            case FIELD_TYPE_LOGIN:
                value = getLoginValue(secretRecord);
                break;
            case FIELD_TYPE_PASSWORD:
                value = getPasswordValue(secretRecord);
                break;
            default:
                return SourceResponse.failure(translator.get(ERR_DISCRIMINATOR, discriminator));
        }

        return SourceResponse.success(new SecretValue(value));
    }

    /**
     * "securenote" and "note" are aliases for the same field; "date" returns the first Date value
     * rendered with toString.
     */
    private SourceResponse<SecretValue> getEncryptedNotes(final KeeperRecord secretRecord, final String discriminator) {
        String value = "";

        switch (discriminator) {
            case "securenote":
            case "note":
                value = getSecureNote(secretRecord);
                break;
            case "date":
                value = getDate(secretRecord);
                break;
            default:
                return SourceResponse.failure(translator.get(ERR_DISCRIMINATOR, discriminator));
        }

        return SourceResponse.success(new SecretValue(value));
    }

    /**
     * Maps "login", "password", "url" and "onetimecode" to the first stored value of the matching
     * standard field.
     */
    private SourceResponse<SecretValue> getLogin(final KeeperRecord secretRecord, final String discriminator) {
        String value = "";

        switch (discriminator) {
            case FIELD_TYPE_LOGIN:
                value = getLoginValue(secretRecord);
                break;
            case FIELD_TYPE_PASSWORD:
                value = getPasswordValue(secretRecord);
                break;
            case FIELD_TYPE_URL:
                value = getUrlValue(secretRecord);
                break;
            case FIELD_TYPE_OTC:
                value = getOneTimeCode(secretRecord);
                break;
            default:
                return SourceResponse.failure(translator.get(ERR_DISCRIMINATOR, discriminator));
        }

        return SourceResponse.success(new SecretValue(value));
    }

    /**
     * Same names as database credentials except "type"; hostname and port both come from the first
     * entry of the Hosts field.
     */
    private SourceResponse<SecretValue> getServerCredentials(final KeeperRecord secretRecord, final String discriminator) {
        String value = "";
        switch (discriminator) {
            case FIELD_TYPE_HOSTNAME:
                value = getHostname(secretRecord);
                break;
            case FIELD_TYPE_PORT:
                value = getPort(secretRecord);
                break;
            case FIELD_TYPE_LOGIN:
                value = getLoginValue(secretRecord);
                break;
            case FIELD_TYPE_PASSWORD:
                value = getPasswordValue(secretRecord);
                break;
            default:
                return SourceResponse.failure(translator.get(ERR_DISCRIMINATOR, discriminator));
        }

        return SourceResponse.success(new SecretValue(value));
    }

    /**
     * No initial value is needed because every non-default branch assigns it; "password" and
     * "passphrase" both read the record's Password field.
     */
    private SourceResponse<SecretValue> getSshKey(final KeeperRecord secretRecord, final String discriminator) {
        String value;
        switch (discriminator) {
            case FIELD_TYPE_LOGIN:
                value = getLoginValue(secretRecord);
                break;
            case FIELD_TYPE_PASSWORD:
            case FIELD_TYPE_PASSPHRASE:
                value = getPasswordValue(secretRecord);
                break;
            case FIELD_TYPE_HOSTNAME:
                value = getHostname(secretRecord);
                break;
            case FIELD_TYPE_PORT:
                value = getPort(secretRecord);
                break;
            case FIELD_TYPE_PUBLIC_KEY:
                value = getPublicKey(secretRecord);
                break;
            case FIELD_TYPE_PRIVATE_KEY:
                value = getPrivateKey(secretRecord);
                break;
            default:
                return SourceResponse.failure(translator.get(ERR_DISCRIMINATOR, discriminator));
        }

        return SourceResponse.success(new SecretValue(value));
    }

    /**
     * Searches only the record's custom fields, matching the label exactly and case-sensitively.
     * Two or more custom text fields with that label fail as ambiguous.
     */
    private SourceResponse<SecretValue> getCustomTextByLabel(final KeeperRecord secretRecord, final String label) {
        final List<Text> results = tryGetText(secretRecord, label, true);

        if (results.size() > 1) {
            return SourceResponse.failure(translator.get("error.ksm_multiple_identical_labels", label));
        }

        // A single match whose value list is empty is treated like no match and falls through to
        // the invalid-discriminator failure below.
        if (!results.isEmpty() && results.get(0) != null && !results.get(0).getValue().isEmpty()) {
            return SourceResponse.success(new SecretValue(results.get(0).getValue().get(0)));
        }

        return SourceResponse.failure(translator.get(ERR_DISCRIMINATOR, label));
    }

    /**
     * Reads the record's standard SecureNote field; when the field is absent or has no values, ""
     * is returned instead of null, which makes missing fields successful empty results upstream.
     */
    private String getSecureNote(final KeeperRecord secretRecord) {
        final SecureNote note = (SecureNote) secretRecord.getData().getField(SecureNote.class);
        return (note != null && !note.getValue().isEmpty()) ? note.getValue().get(0) : "";
    }

    private String getDate(final KeeperRecord secretRecord) {
        final Date date = (Date) secretRecord.getData().getField(Date.class);
        return (date != null && !date.getValue().isEmpty()) ? date.getValue().get(0).toString() : "";
    }

    private String getType(final KeeperRecord secretRecord) {
        // The "type" value is a standard-field text entry found by label, case-insensitively. Only
        // the first match is used, so duplicates here are not reported as ambiguous, unlike the
        // custom-label path.
        final List<Text> typeText = tryGetText(secretRecord, FIELD_TYPE_TYPE);
        return (!typeText.isEmpty() && !typeText.get(0).getValue().isEmpty()) ? typeText.get(0).getValue().get(0) : "";
    }

    private String getHostname(final KeeperRecord secretRecord) {
        // Hostname and port each call tryGetHost separately; both read the first host, so they
        // always describe the same entry.
        final Host host = tryGetHost(secretRecord);
        return (host != null) ? host.getHostName() : "";
    }

    private String getPort(final KeeperRecord secretRecord) {
        final Host host = tryGetHost(secretRecord);
        return (host != null) ? host.getPort() : "";
    }

    private String getPublicKey(final KeeperRecord secretRecord) {
        // Public and private key both come from the first KeyPair; further pairs on the record are
        // never read.
        final KeyPair key = tryGetKeyPair(secretRecord);
        return (key != null) ? key.getPublicKey() : "";
    }

    private String getPrivateKey(final KeeperRecord secretRecord) {
        final KeyPair key = tryGetKeyPair(secretRecord);
        return (key != null) ? key.getPrivateKey() : "";
    }

    private String getLoginValue(final KeeperRecord secretRecord) {
        final Login login = (Login) secretRecord.getData().getField(Login.class);
        return (login != null && !login.getValue().isEmpty()) ? login.getValue().get(0) : "";
    }

    private String getPasswordValue(final KeeperRecord secretRecord) {
        final Password password = (Password) secretRecord.getData().getField(Password.class);
        return (password != null && !password.getValue().isEmpty()) ? password.getValue().get(0) : "";
    }

    private String getUrlValue(final KeeperRecord secretRecord) {
        final Url url = (Url) secretRecord.getData().getField(Url.class);
        return (url != null && !url.getValue().isEmpty()) ? url.getValue().get(0) : "";
    }

    private String getOneTimeCode(final KeeperRecord secretRecord) {
        final OneTimeCode oneTimeCode = (OneTimeCode) secretRecord.getData().getField(OneTimeCode.class);
        return (oneTimeCode != null && !oneTimeCode.getValue().isEmpty()) ? oneTimeCode.getValue().get(0) : "";
    }

    /**
     * Returns null rather than throwing when the Hosts field is missing or empty, so callers only
     * need a null check.
     */
    private Host tryGetHost(final KeeperRecord secretRecord) {
        final Hosts hosts = (Hosts) secretRecord.getData().getField(Hosts.class);
        if (hosts == null) {
            return null;
        }

        final List<Host> hostList = hosts.getValue();
        if (hostList.isEmpty()) {
            return null;
        }
        return hostList.get(0);
    }

    /**
     * Same null contract as tryGetHost, applied to the KeyPairs field.
     */
    private KeyPair tryGetKeyPair(final KeeperRecord secretRecord) {
        final KeyPairs keys = (KeyPairs) secretRecord.getData().getField(KeyPairs.class);
        if (keys == null) {
            return null;
        }

        final List<KeyPair> keyList = keys.getValue();
        if (keyList.isEmpty()) {
            return null;
        }
        return keyList.get(0);
    }

    /**
     * Defaults to the standard fields with case-insensitive label matching.
     */
    private List<Text> tryGetText(final KeeperRecord secretRecord, final String fieldLabel) {
        return tryGetText(secretRecord, fieldLabel, false);
    }

    /**
     * Collects every Text field whose label matches, in field order. Custom fields compare the
     * label exactly; standard fields compare both sides lower-cased, so "Type" matches "type" only
     * there.
     */
    private List<Text> tryGetText(final KeeperRecord secretRecord, final String fieldLabel, final boolean isCustom) {
        final List<KeeperRecordField> fields;
        final String label;

        if (isCustom) {
            fields = secretRecord.getData().getCustom();
            label = fieldLabel;
        } else {
            fields = secretRecord.getData().getFields();
            label = fieldLabel.toLowerCase();
        }

        if (fields == null || fields.isEmpty()) {
            // An empty list, never null, lets callers check size() and isEmpty() directly.
            return new ArrayList<>();
        }

        final List<Text> matches = new ArrayList<>();
        for (final KeeperRecordField field : fields) {
            final String labelToMatch;

            if (isCustom) {
                labelToMatch = field.getLabel();
            } else {
                // A null label becomes "" so toLowerCase() cannot throw; the empty-label check
                // below then rejects it.
                labelToMatch = (field.getLabel() != null) ? field.getLabel().toLowerCase() : "";
            }

            // Fields with a null or empty label never match, even when the searched label is
            // itself empty.
            final boolean isLabelMatch = !Strings.isNullOrEmpty(labelToMatch) && Objects.equals(labelToMatch, label);
            // getClass().equals requires exactly Text, so fields whose class merely extends Text
            // are skipped; this also guarantees the cast below succeeds.
            final boolean isTextClass = field.getClass().equals(Text.class);
            if (isLabelMatch && isTextClass) {
                matches.add((Text) field);
            }
        }

        return matches;
    }
}
