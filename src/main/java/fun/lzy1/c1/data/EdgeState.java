/*
 * Names the states a RailEdge stores, which its reset and failure methods switch between.
 */
package fun.lzy1.c1.data;

public enum EdgeState {
    DISCOVERED,
    STATION_PLANNED,
    STATION_PLACED,
    ROUTE_DRAFTED,
    ROUTE_SOLVED,
    CHUNK_PENDING,
    PLANNED,
    SOLVED,
    BLOCKS_PENDING,
    GRAPH_PENDING,
    DONE,
    FAILED_RETRYABLE,
    FAILED_FATAL
}
