/*
 * Keeps the newest map snapshot sent by the server, which the map screen reads each frame.
 */
package fun.lzy1.c1.client;

import fun.lzy1.c1.network.RailwayMapPayload;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * 客户端只保存服务端下发的最新快照.
 */
public final class RailwayMapClientState {

    private static final UUID EMPTY_SESSION = new UUID(0L, 0L);
    private static RailwayMapPayload latest = RailwayMapPayload.empty();

    private RailwayMapClientState() {
    }

    public static synchronized void receive(RailwayMapPayload payload) {
        Objects.requireNonNull(payload);
        // A snapshot is taken only while the held session equals EMPTY_SESSION, or for the same
        // session with a strictly higher revision. Holding revision 5 of one session, revisions 4
        // and 5 are ignored and 6 replaces it; other sessions wait for clear.
        if (latest.sessionId().equals(EMPTY_SESSION)
            || latest.sessionId().equals(payload.sessionId())) {
            if (latest.sessionId().equals(payload.sessionId())
                && payload.revision() <= latest.revision()) {
                return;
            }
            latest = payload;
        }
    }

    public static synchronized void clear() {
        latest = RailwayMapPayload.empty();
    }

    @Nonnull
    public static RailwayMapPayload latest() {
        return Objects.requireNonNull(latest);
    }

    public static long revision() {
        return latest.revision();
    }
}
