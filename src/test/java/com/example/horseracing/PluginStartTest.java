package com.example.horseracing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class PluginStartTest {

    @TempDir
    Path dir;

    @Test
    void startWritesDataFilesLinksVaultAndAnswersCommands() {
        StandInServer server = StandInServer.start(dir.toFile(), new File("target/classes"));
        File data = new File(dir.toFile(), "plugins/HorseRacing");
        for (String name : new String[] {"config.yml", "messages_ja.yml", "messages_en.yml", "ai-profiles/default.yml", "generator_settings.yml"}) {
            assertTrue(new File(data, name).isFile(), name);
        }
        HorseRacingPlugin plugin = (HorseRacingPlugin) server.plugin();
        assertTrue(plugin.getEconomyManager().isEnabled());
        assertTrue(server.console("/race list").contains("登録されているコースはありません。"));
        server.console("/race horse get");
        // horses.yml is checked only after stop, so the test expects the horse from /race horse
        // get to be saved by the time the server shuts down.
        server.stop();
        assertTrue(new File(data, "horses.yml").isFile());
    }
}
