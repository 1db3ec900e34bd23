/*
 * Infers enemy shots from the drop in enemy energy between two consumed scans. Changes caused by
 * our bullet and ram damage, and by the bonus the enemy gains when it hits us, are removed first.
 * A scan only records a snapshot, and tick() consumes at most one snapshot per turn. When the
 * corrected drop lies in the legal power range, tick() sends an OpponentShotEvent to the
 * ShotReceivers. The hit callbacks add to accumulators that tick() clears after each comparison.
 */
package dev.zenrorio;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;

class OpponentShotDetector implements Tick, ScanReceiver, BulletHitReceiver, HitByBulletReceiver, HitRobotReceiver {

    private static final double EPS = 1e-6;

    private final AdvancedRobot robot;
    private final ComponentRegistry registry;

    private int    lastRound    = -1;
    private String opponentName = null;
    private double lastEnergy   = Double.NaN;
    private double ourDamage    = 0;   // damage we dealt to the opponent this gap (bullets and rams)
    private double theirCredit  = 0;   // energy the opponent regained from hitting us this gap
    // Most recent scan, consumed on the next tick.
    private boolean hasScan;
    /**
     * Only the last scan of a turn survives, because a later scan in the same tick overwrites this
     * snapshot.
     */
    private long   scanTick;
    private double scanEnergy, scanX, scanY, scanBearingToUs;

    OpponentShotDetector(AdvancedRobot robot, ComponentRegistry registry) {
        this.robot = robot;
        this.registry = registry;
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        if (e.isSentryRobot()) return;
        if (robot.getRoundNum() != lastRound) {
            lastRound    = robot.getRoundNum();
            opponentName = null;        // force reseed on round boundary
        }
        if (!e.getName().equals(opponentName)) {
            opponentName = e.getName();
            lastEnergy   = Double.NaN;  // reseed on opponent change
            ourDamage = theirCredit = 0;
        }
        double absBearing = robot.getHeadingRadians() + e.getBearingRadians();
        scanX = robot.getX() + e.getDistance() * Math.sin(absBearing);
        scanY = robot.getY() + e.getDistance() * Math.cos(absBearing);
        // This is the bearing from the enemy to us in Robocode's convention (0 = north,
        // clockwise), which is why x comes first in atan2.
        scanBearingToUs = Math.atan2(robot.getX() - scanX, robot.getY() - scanY);
        scanTick = robot.getTime();
        scanEnergy = e.getEnergy();
        hasScan = true;
    }

    @Override
    public void onBulletHit(BulletHitEvent e) {
        // Before the first scan opponentName is null, so no hit is counted. For example, a 2.0
        // bullet counts 4*2 + 2*(2-1) = 10.
        if (e.getName().equals(opponentName))
            ourDamage += Rules.getBulletDamage(e.getBullet().getPower());
    }

    @Override
    public void onHitByBullet(HitByBulletEvent e) {
        // The enemy regains three times the power of a bullet that hits us, so a 1.0 hit adds 3
        // back to the drop.
        if (e.getName().equals(opponentName))
            theirCredit += Rules.getBulletHitBonus(e.getPower());
    }

    @Override
    public void onHitRobot(HitRobotEvent e) {
        if (e.getName().equals(opponentName)) ourDamage += 0.6;   // ram damage to the opponent
    }

    @Override
    public void tick() {
        if (!hasScan) return;
        hasScan = false;

        // Right after a reseed there is no baseline to compare with, so this scan only sets the
        // baseline and discards damage counted before it.
        if (Double.isNaN(lastEnergy)) {
            lastEnergy  = scanEnergy;
            ourDamage   = 0;
            theirCredit = 0;
            return;
        }
        double rawDrop = lastEnergy - scanEnergy;
        // For example, energy 100 then 88 after our 2.0 bullet hit gives rawDrop 12 - 10 = 2.0,
        // which is reported. Unchanged energy gives 0, which is not reported.
        double drop = rawDrop - ourDamage + theirCredit;
        lastEnergy  = scanEnergy;
        ourDamage   = 0;
        theirCredit = 0;

        // only drops in the legal fire power range (0.1..3.0) count as shots
        if (drop < 0.1 - EPS || drop > 3.0 + EPS) return;

        registry.dispatch(ShotReceiver.class,
                r -> r.onOpponentShot(new OpponentShotEvent(
                        scanTick, opponentName, drop, scanX, scanY, scanBearingToUs)));
    }
}
