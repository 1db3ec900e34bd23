/*
 * Feeds OpponentShotDetector scripted scans and hit events at fixed ticks and collects the shots
 * it dispatches through the registry it shares with a recording ShotReceiver. Each scan is
 * followed by the detector's tick, because shots are delivered from the tick.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.ScannedRobotEvent;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

class OpponentShotDetectorTest {

    private final IAdvancedRobotPeer peer = mock(IAdvancedRobotPeer.class);
    private final List<OpponentShotEvent> shots = new ArrayList<>();
    private final OpponentShotDetector detector;

    OpponentShotDetectorTest() {
        AdvancedRobot robot = new AdvancedRobot();
        robot.setPeer(peer);
        when(peer.getX()).thenReturn(400.0);
        when(peer.getY()).thenReturn(300.0);
        // As KurtBot joins it: the detector dispatches through the registry it is registered in.
        ComponentRegistry registry = new ComponentRegistry();
        detector = new OpponentShotDetector(robot, registry);
        registry.register(detector);
        registry.register((ShotReceiver) shots::add);
    }

    /** The opponent seen 200 due north of us at tick, then the tick that reads the scan. */
    private void scanAt(long tick, String name, double energy) {
        when(peer.getTime()).thenReturn(tick);
        detector.onScannedRobot(new ScannedRobotEvent(name, energy, 0, 200, 0, 0, false));
        detector.tick();
    }

    @Test
    void dropCorrectedForOurHitAndTheirBonusIsAShot() {
        // Without a shot the opponent would read 100 - 4 + 3 = 99; it reads 97, so a drop of 2 is
        // attributed to firing.
        scanAt(10, "enemy", 100);
        // Our power-1 bullet does 4 damage; their power-1 hit on us gives them 3 back.
        detector.onBulletHit(new BulletHitEvent("enemy", 96, new Bullet(0, 400, 500, 1, "us", "enemy", false, 1)));
        detector.onHitByBullet(new HitByBulletEvent(0, new Bullet(Math.PI, 400, 300, 1, "enemy", "us", false, 2)));
        scanAt(11, "enemy", 97);

        assertEquals(1, shots.size());
        OpponentShotEvent shot = shots.get(0);
        assertEquals(2.0, shot.energyDrop(), 1e-9);
        assertEquals(11, shot.tick());
        // The shot starts at the opponent's position 200 north of us, (400, 500), and points back
        // due south, pi in magnitude.
        assertEquals(400, shot.opponentX(), 1e-9);
        assertEquals(500, shot.opponentY(), 1e-9);
        assertEquals(Math.PI, Math.abs(shot.bearingToUs()), 1e-9);
    }

    @Test
    void dropsOutsideTheFirePowerRangeAndReseedsAreNoShots() {
        scanAt(10, "enemy", 100);
        // Drops of 0.05 and then 4.95 both fall outside Robocode's fire power range of 0.1 to 3,
        // so neither counts.
        scanAt(11, "enemy", 99.95);
        scanAt(12, "enemy", 95);
        // A new opponent, then a new round: the first scan after each only sets the baseline.
        scanAt(13, "other", 93);
        // Round 1 restarts time at tick 1 with energy 91, which must not be compared with round
        // 0's 93.
        when(peer.getRoundNum()).thenReturn(1);
        scanAt(1, "other", 91);

        assertTrue(shots.isEmpty());
    }
}
