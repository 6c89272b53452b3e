/*
 * Names the kinds of anchor point the route data refers to.
 */
package fun.lzy1.c1.data;

public enum AnchorKind {
    SPAWN,
    VILLAGE,
    STATION,
    PILLAGER_OUTPOST,
    WOODLAND_MANSION,
    TRACK_CONNECTION
}
