/*
 * Loads the mod once so it writes its default settings file, checks the exact text of two entries,
 * then edits the file and loads again. The edits mix one valid change per key with a value that is
 * refused, a value of the wrong type and a deleted line. The second load must keep the valid
 * values and put defaults back for the rest, both in memory and in the file on disk.
 */
package fun.lzy1.c1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2: the settings file is written with every value and read back on the next start. */
class ConfigTest {
    @TempDir
    Path gameDir;

    @Test
    void editedValuesAreUsedAndMissingOrBadOnesFallBackToTheirDefaults() throws IOException {
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        Path file = gameDir.resolve("config/automaticrailwaygeneration-common.toml");
        String written = Files.readString(file);
        // The expected text includes the newlines, so the comment, default and range lines must
        // sit in this order directly above the key.
        assertTrue(written.contains("#Initial planning radius around spawn or bootstrap center.\n#Default: 96\n"
                + "#Range: 1 ~ 4096\ninitialPlanningRadiusChunks = 96\n"), written);
        assertTrue(written.contains("#Default: false\ndebugLogging = false\n"), written);

        // Each replace only takes effect if the default text matches exactly; if a default
        // changes, the replace silently does nothing and the matching assertion below fails
        // instead.
        Files.writeString(file, written
                .replace("initialPlanningRadiusChunks = 96", "initialPlanningRadiusChunks = 3")
                .replace("villageStationProbability = 0.45", "villageStationProbability = 1.0")
                .replace("enableExplorationGeneration = true", "enableExplorationGeneration = false")
                .replace("curveRadius = 16", "curveRadius = 7")
                .replace("blockInitialGeneration = true", "blockInitialGeneration = \"no\"")
                .replace("maxBlocksPerTick = 8", ""));
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);

        assertEquals(3, Config.INITIAL_PLANNING_RADIUS_CHUNKS.get());
        assertEquals(1.0, Config.VILLAGE_STATION_PROBABILITY.get());
        assertFalse(Config.ENABLE_EXPLORATION_GENERATION.get());
        // The edited value 7 is not accepted, so the key reverts to its default 16.
        assertEquals(16, Config.CURVE_RADIUS.get());
        // A quoted string where a boolean belongs is rejected and the default true comes back.
        assertTrue(Config.BLOCK_INITIAL_GENERATION.get());
        // The deleted maxBlocksPerTick line is restored with its default 8.
        assertEquals(8, Config.MAX_BLOCKS_PER_TICK.get());
        // Reading the file again shows the corrected values were written back to disk, not only
        // applied in memory.
        String corrected = Files.readString(file);
        assertTrue(corrected.contains("curveRadius = 16") && corrected.contains("maxBlocksPerTick = 8")
                && corrected.contains("initialPlanningRadiusChunks = 3"), corrected);
    }
}
