/*
 * Boots the mod through the loader as a dedicated server in a temporary game directory, then
 * checks what construction left behind. It looks for the startup log line, exactly one loaded mod,
 * a common config whose file was written, and no client config screen. It also checks the
 * direction of the two map payloads and a registered command. The loader call comes first because
 * every later check reads state it set up.
 */
package fun.lzy1.c1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import fun.lzy1.c1.network.RailwayMapPayload;
import fun.lzy1.c1.network.RailwayMapRequestPayload;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: the loader finds the mod through its mods file and constructs it as a dedicated server would. */
class AutomaticrailwaygenerationTest {
    @TempDir
    Path gameDir;

    @Test
    void loaderConstructsTheModWithItsConfigPayloadsAndServerHooks() {
        // Standard error is swapped for an in-memory buffer during loading so the initialisation
        // message can be searched afterwards.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        List<ModContainer> mods;
        try {
            mods = ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        } finally {
            System.setErr(stderr);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8)
                .contains("Initializing automaticrailwaygeneration with required dependency create"), log::toString);

        // Comparing the whole id list, not just checking membership, makes an extra loaded mod
        // fail here as well as a missing one.
        assertEquals(List.of(Automaticrailwaygeneration.MODID), mods.stream().map(ModContainer::getModId).toList());
        ModContainer mod = mods.getFirst();
        ModConfig config = mod.getConfigs().getFirst();
        assertEquals(ModConfig.Type.COMMON, config.getType());
        assertEquals(Config.SPEC, config.getSpec());
        assertTrue(Files.exists(gameDir.resolve("config/automaticrailwaygeneration-common.toml")));
        // The client-only entry class is not constructed on a dedicated server.
        assertTrue(mod.getCustomExtension(IConfigScreenFactory.class).isEmpty());

        // The request payload is registered as going to the server and the map payload is not, so
        // the map itself only travels server to client.
        assertTrue(NetworkRegistry.get(RailwayMapRequestPayload.TYPE.id()).toServer());
        assertFalse(NetworkRegistry.get(RailwayMapPayload.TYPE.id()).toServer());

        // A fresh dispatcher is handed to whatever command listeners the mod put on the game event
        // bus; afterwards its root must have a child named argrail.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        assertTrue(dispatcher.getRoot().getChildren().stream().anyMatch(node -> node.getName().equals("argrail")));
    }
}
