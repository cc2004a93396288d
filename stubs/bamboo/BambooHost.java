// Stand-in for Bamboo, the host that creates the plug-in's components and calls them, which cannot
// be had here. It creates KsmSourceClientImpl as Bamboo's container would, checks the connection and
// resolves one secret. Arguments: <vault file | KSM config> <title> [discriminator]. A vault file
// starts the Keeper server stand-in on it; anything else is taken as a KSM config.
package bamboo;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.source.KsmSource;
import io.raldavio.smb.models.domain.source.SourceResponse;
import io.raldavio.smb.models.external.SecretValue;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.Translator;
import io.raldavio.smb.sources.KsmSourceClient;
import io.raldavio.smb.sources.impl.KsmSourceClientImpl;

import java.nio.file.Files;
import java.nio.file.Path;

import keeper.KeeperServer;

public final class BambooHost {

    public static void main(final String[] args) throws Exception {
        final boolean isVault = Files.isRegularFile(Path.of(args[0]));
        try (KeeperServer server = isVault ? new KeeperServer(Path.of(args[0])) : null) {
            final KsmSourceClient client = new KsmSourceClientImpl(new Serializer(), new Translator());
            final KsmSource source = new KsmSource(isVault ? server.config : args[0]);

            final ConnectionHealth health = client.getConnectionHealth(source);
            System.out.println("healthy: " + health.healthy + ", message: " + health.message);

            final SourceResponse<SecretValue> response = client.getSecret(source, null, args[1],
                    args.length > 2 ? args[2] : null);
            System.out.println(response.isSuccess() ? "value: " + response.value.value : "error: " + response.error);
        }
    }
}
