// Stand-in for the Bukkit/Spigot API (org.bukkit.plugin.Plugin) for the HorseRacing project:
// a loaded plug-in (the HorseRacing JavaPlugin, or the stand-in "Vault").
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    Logger getLogger();

    boolean isEnabled();
}
