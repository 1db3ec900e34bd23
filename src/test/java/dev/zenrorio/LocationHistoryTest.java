/*
 * Checks LocationHistory's lookup rules through SelfLocationHistory with capacity 3, stamping each
 * record's x with its tick so a returned record shows which tick answered.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;

import robocode.AdvancedRobot;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

class LocationHistoryTest {

    private final IAdvancedRobotPeer peer = mock(IAdvancedRobotPeer.class);
    private final SelfLocationHistory history;

    LocationHistoryTest() {
        AdvancedRobot robot = new AdvancedRobot();
        robot.setPeer(peer);
        history = new SelfLocationHistory(robot, 3);
    }

    /** Records our position at tick, with x standing for the tick it was taken at. */
    private void recordAt(long tick) {
        when(peer.getTime()).thenReturn(tick);
        when(peer.getX()).thenReturn((double) tick);
        history.tick();
    }

    @Test
    void getAtTickTakesTheExactOrNewestEarlierRecordWithinTheTolerance() {
        recordAt(9);
        recordAt(10);
        recordAt(12);
        recordAt(13);

        assertEquals(12, history.getAtTick(12, 0).get().x);
        // Tick 11 has no record, and 10 is one tick older, within tolerance 1; tick 16 finds 13,
        // three ticks older than tolerance 2 allows.
        assertEquals(10, history.getAtTick(11, 1).get().x);
        assertEquals(13, history.getAtTick(15, 2).get().x);
        assertTrue(history.getAtTick(16, 2).isEmpty());
        // Beyond the capacity of 3, the oldest record is gone.
        assertTrue(history.getAtTick(9, 5).isEmpty());
    }

    @Test
    void recordsOfAnEarlierRoundNeverAnswer() {
        recordAt(40);
        // The mocked round moves from 0 to 1 with no new record, so the lookup itself must discard
        // tick 40.
        when(peer.getRoundNum()).thenReturn(1);

        assertTrue(history.getAtTick(40, 0).isEmpty());
        recordAt(5);
        assertEquals(5, history.getAtTick(45, 40).get().x);
    }
}
