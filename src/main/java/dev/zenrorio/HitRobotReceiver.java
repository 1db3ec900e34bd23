package dev.zenrorio;

import robocode.HitRobotEvent;

/**
 * Responds to a collision between us and another robot.
 */
interface HitRobotReceiver extends RobotComponent {
    /**
     * The event names the robot we collided with.
     */
    void onHitRobot(HitRobotEvent e);
}
