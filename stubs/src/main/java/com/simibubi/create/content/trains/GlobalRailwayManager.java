// Stand-in for the track mod's API (com.simibubi.create.content.trains.GlobalRailwayManager): the track graphs of each level.
package com.simibubi.create.content.trains;

import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/** The track graphs of each level, found by node location (each location is in at most one graph). */
public class GlobalRailwayManager {
    private final Map<Level, Map<TrackNodeLocation, TrackGraph>> graphsByLocation = new WeakHashMap<>();

    /** The graphs that hold the location (none or one). */
    public Set<TrackGraph> getGraphs(Level level, TrackNodeLocation location) {
        TrackGraph graph = index(level).get(location);
        return graph == null ? Set.of() : Set.of(graph);
    }

    /**
     * Makes the given nodes one graph. Graphs holding any of them are replaced by it, which keeps
     * the id of the largest of them (a new id when there is none).
     */
    public TrackGraph putNetwork(Level level, Set<TrackNodeLocation> nodes) {
        Map<TrackNodeLocation, TrackGraph> index = index(level);
        Set<TrackGraph> touched = Collections.newSetFromMap(new IdentityHashMap<>());
        for (TrackNodeLocation node : nodes) {
            TrackGraph graph = index.get(node);
            if (graph != null) {
                touched.add(graph);
            }
        }
        TrackGraph kept = touched.stream()
                .max((a, b) -> Integer.compare(a.getNodes().size(), b.getNodes().size()))
                .orElseGet(() -> new TrackGraph(UUID.randomUUID()));
        for (TrackGraph graph : touched) {
            for (TrackNodeLocation node : graph.getNodes()) {
                index.remove(node, graph);
            }
        }
        kept.setNodes(nodes);
        for (TrackNodeLocation node : nodes) {
            index.put(node, kept);
        }
        return kept;
    }

    private Map<TrackNodeLocation, TrackGraph> index(Level level) {
        return graphsByLocation.computeIfAbsent(level, l -> new HashMap<>());
    }
}
