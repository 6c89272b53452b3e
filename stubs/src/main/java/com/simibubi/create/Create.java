// Stand-in for the track mod's API (com.simibubi.create.Create): the track mod's id and its global railway manager.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

public final class Create {
    public static final String ID = "create";
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();
}
