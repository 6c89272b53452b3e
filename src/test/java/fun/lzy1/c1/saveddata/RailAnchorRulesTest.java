/*
 * Checks how anchors get their ids and how saved data adds them. An id comes from the kind and the
 * x/z column only. Village reports near a known village merge into the nearest one, while other
 * kinds never merge by distance. Adding an anchor under a known id replaces the stored one only
 * when the kind matches.
 */
package fun.lzy1.c1.saveddata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.RailAnchor;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class RailAnchorRulesTest {
    @Test
    void idComesFromKindAndColumn() {
        RailAnchor village = RailAnchor.create(AnchorKind.VILLAGE, new BlockPos(100, 64, -40));
        // A height of 64 or 70 gives the same id, while a different kind or x gives a different
        // one. A save and load round trip must give back an equal anchor.
        assertEquals(village.id(), RailAnchor.create(AnchorKind.VILLAGE, new BlockPos(100, 70, -40)).id());
        assertNotEquals(village.id(), RailAnchor.create(AnchorKind.STATION, new BlockPos(100, 64, -40)).id());
        assertNotEquals(village.id(), RailAnchor.create(AnchorKind.VILLAGE, new BlockPos(101, 64, -40)).id());
        assertEquals(village, RailAnchor.load(village.save()));
    }

    @Test
    void nearbyVillageReportsMergeIntoTheNearestVillage() {
        RailwaySavedData data = new RailwaySavedData();
        RailAnchor first = data.addAnchor(RailAnchor.create(AnchorKind.VILLAGE, new BlockPos(0, 64, 0)));
        RailAnchor second = data.addAnchor(RailAnchor.create(AnchorKind.VILLAGE, new BlockPos(300, 64, 0)));
        // (200,30) is about 104 blocks from the village at 300 and about 202 from the one at 0, so
        // the existing second instance is returned.
        assertSame(second, data.addAnchor(RailAnchor.create(AnchorKind.VILLAGE, new BlockPos(200, 64, 30))));
        // (90,90) is about 127 from the first village and about 229 from the second, so the first
        // is returned. No new anchor is stored in either case.
        assertSame(first, data.addAnchor(RailAnchor.create(AnchorKind.VILLAGE, new BlockPos(90, 64, 90))));
        assertEquals(2, data.anchors().size());
        // Other kinds never merge by distance.
        data.addAnchor(RailAnchor.create(AnchorKind.TRACK_CONNECTION, new BlockPos(1, 64, 1)));
        assertEquals(3, data.anchors().size());
    }

    @Test
    void knownIdIsReplacedOnlyBySameKind() {
        RailwaySavedData data = new RailwaySavedData();
        RailAnchor low = data.addAnchor(RailAnchor.create(AnchorKind.TRACK_CONNECTION, new BlockPos(5, 60, 5)));
        // Same kind and column as low, so the id is the same; addAnchor returns the new anchor and
        // the stored position becomes y 72.
        RailAnchor high = RailAnchor.create(AnchorKind.TRACK_CONNECTION, new BlockPos(5, 72, 5));
        assertSame(high, data.addAnchor(high));
        assertEquals(new BlockPos(5, 72, 5), data.anchor(low.id()).orElseThrow().pos());

        // A STATION under the same id does not replace it: the stored TRACK_CONNECTION anchor is
        // returned and the count stays one.
        RailAnchor other = new RailAnchor(low.id(), AnchorKind.STATION, new BlockPos(9, 9, 9));
        assertSame(high, data.addAnchor(other));
        assertEquals(1, data.anchors().size());
    }
}
