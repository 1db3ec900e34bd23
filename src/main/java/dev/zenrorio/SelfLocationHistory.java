/*
 * Samples our own state on each tick call, giving one record per turn up to the history's
 * capacity, each stamped with the current time.
 */
package dev.zenrorio;

import robocode.AdvancedRobot;

/**
 * Records our own position, heading and velocity every tick.
 */
class SelfLocationHistory extends LocationHistory implements Tick {

    SelfLocationHistory(AdvancedRobot robot, int capacity) {
        super(robot, capacity);
    }

    @Override
    public void tick() {
        record(robot.getX(), robot.getY(), robot.getHeadingRadians(), robot.getVelocity());
    }
}
