// Part of the stand-in Minecraft server for the HorseRacing project (not the Vault API):
// the plug-in named "Vault" that the stand-in server lists, owner of the registered Economy.
package standin.server;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

final class VaultPlugin implements Plugin {
    private final Logger logger;

    VaultPlugin(Server server) {
        this.logger = server.createLogger("[Vault] ");
    }

    @Override
    public String getName() {
        return "Vault";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Always true here, while the real Vault plug-in reports false once disabled.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }
}
