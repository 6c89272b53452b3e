// Stand-in for the track mod's API (com.simibubi.create.content.trains.graph.TrackGraph): one connected network of track.
package com.simibubi.create.content.trains.graph;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** A connected track network: its id and the end points (nodes) of all its track. */
public class TrackGraph {
    public final UUID id;
    private final Set<TrackNodeLocation> nodes = new HashSet<>();

    public TrackGraph(UUID id) {
        this.id = id;
    }

    public Set<TrackNodeLocation> getNodes() {
        return Collections.unmodifiableSet(nodes);
    }

    public void setNodes(Set<TrackNodeLocation> locations) {
        nodes.clear();
        nodes.addAll(locations);
    }

    @Override
    public String toString() {
        return "TrackGraph{" + id + ", nodes=" + nodes.size() + "}";
    }
}
