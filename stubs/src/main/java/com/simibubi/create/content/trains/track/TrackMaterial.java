// Stand-in for the track mod's API (com.simibubi.create.content.trains.track.TrackMaterial): what a track (and its curves) is made of.
package com.simibubi.create.content.trains.track;

/** A track material, known by id. */
public final class TrackMaterial {
    public static final TrackMaterial ANDESITE = new TrackMaterial("andesite");

    private final String id;

    private TrackMaterial(String id) {
        this.id = id;
    }

    /** The material with the id; only andesite exists here. */
    public static TrackMaterial fromId(String id) {
        if (!ANDESITE.id.equals(id)) {
            throw new IllegalArgumentException("unknown track material " + id);
        }
        return ANDESITE;
    }

    @Override
    public String toString() {
        return id;
    }
}
