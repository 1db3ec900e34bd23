/*
 * Converts each non-sentry scan into the opponent's field position by adding the scan's relative
 * bearing to our heading and projecting the distance, then stores it at the current tick through
 * LocationHistory.record.
 */
package dev.zenrorio;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;

/**
 * Records the opponent's absolute position, heading and velocity on every scan.
 */
class OpponentLocationHistory extends LocationHistory implements ScanReceiver {

    OpponentLocationHistory(AdvancedRobot robot, int capacity) {
        super(robot, capacity);
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        if (e.isSentryRobot()) return;
        double absBearing = robot.getHeadingRadians() + e.getBearingRadians();
        record(robot.getX() + e.getDistance() * Math.sin(absBearing),
                robot.getY() + e.getDistance() * Math.cos(absBearing),
                e.getHeadingRadians(), e.getVelocity());
    }
}
