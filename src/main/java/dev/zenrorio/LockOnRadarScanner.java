package dev.zenrorio;

import java.util.logging.Level;
import java.util.logging.Logger;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Spins the radar until the opponent is seen, then keeps it swinging just past the opponent's
 * bearing on every scan.
 */
class LockOnRadarScanner implements Tick, ScanReceiver {

    private AdvancedRobot robot;

    private boolean hasSeenOpponent = false;
    long ticksSinceSeenOpponent = 0;

    public LockOnRadarScanner(AdvancedRobot robot) { this.robot = robot; }

    @Override
    public void tick() {
        // spin the radar until the opponent is found
        if (!hasSeenOpponent ) {
            // Re-issued every tick while searching, so the radar never stops spinning.
            robot.setTurnRadarLeft(360);
        } else {
            ticksSinceSeenOpponent++;

            // The lock counts as lost once three ticks pass without a scan. This return leaves the
            // spin to resume on the next tick.
            if (ticksSinceSeenOpponent > 2) {
                Logger logger = Logger.getLogger(LockOnRadarScanner.class.getName());
                logger.log(Level.WARNING, "lost opponent after {0} ticks", ticksSinceSeenOpponent);
                hasSeenOpponent = false;
                ticksSinceSeenOpponent = 0;
                return;
            }
        }
    }

    @Override
    public void onScannedRobot (ScannedRobotEvent event) {
        if (event.isSentryRobot()) return; // ignore sentry robots

        hasSeenOpponent = true;
        ticksSinceSeenOpponent = 0;

        // Two bots moving apart at full speed change their distance by at most 16 pixels per tick.
        double maxRelativeVelocity = 16.0;
        // min(1, ...) keeps the asin argument valid when the distance is under 16. At distance
        // 400, asin(0.04) is about 0.04 rad, and doubling gives about 0.08 rad.
        double maxMovementRadians = Math.asin(
            Math.min(1.0, maxRelativeVelocity / event.getDistance())
        );
        maxMovementRadians *= 2;

        // turn the radar past the opponent's bearing by the margin it could have moved
        double currentRadarHeading = robot.getRadarHeadingRadians();
        double absoluteBearing = robot.getHeadingRadians() + event.getBearingRadians();
        double radarOffset = Utils.normalRelativeAngle(absoluteBearing - currentRadarHeading);
        // A zero offset takes the left branch and turns by the margin only.
        if (radarOffset > 0) {
            robot.setTurnRadarRightRadians(radarOffset + maxMovementRadians);
        } else {
            robot.setTurnRadarLeftRadians(-radarOffset + maxMovementRadians);
        }
    }
}
