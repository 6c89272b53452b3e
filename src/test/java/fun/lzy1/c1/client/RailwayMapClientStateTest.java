/*
 * Feeds map payloads straight into the client map state and checks which ones it keeps. Within one
 * session, only a revision higher than the stored one replaces it. A different session is ignored
 * until clear is called. After clear, the revision reads -1 and a payload from any session is
 * accepted, even at revision 0.
 */
package fun.lzy1.c1.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fun.lzy1.c1.network.RailwayMapPayload;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RailwayMapClientStateTest {
    private static RailwayMapPayload payload(UUID session, long revision) {
        return new RailwayMapPayload(session, revision, List.of(), List.of());
    }

    @Test
    void keepsNewerRevisionsOfOneSessionUntilCleared() {
        UUID session = UUID.randomUUID();
        // The state is static and shared across tests, so it is cleared first to start from
        // nothing.
        RailwayMapClientState.clear();
        RailwayMapClientState.receive(payload(session, 5));
        // A repeat of the same revision and an older revision 3 both leave 5 in place.
        RailwayMapClientState.receive(payload(session, 5));
        RailwayMapClientState.receive(payload(session, 3));
        assertEquals(5, RailwayMapClientState.revision());
        RailwayMapClientState.receive(payload(session, 6));
        assertEquals(6, RailwayMapClientState.revision());
        // Revision 60 from another session is ignored, so newer numbers only count within the
        // stored session.
        RailwayMapClientState.receive(payload(UUID.randomUUID(), 60));
        assertEquals(session, RailwayMapClientState.latest().sessionId());

        RailwayMapClientState.clear();
        assertEquals(-1, RailwayMapClientState.revision());
        UUID next = UUID.randomUUID();
        RailwayMapClientState.receive(payload(next, 0));
        assertEquals(next, RailwayMapClientState.latest().sessionId());
    }
}
