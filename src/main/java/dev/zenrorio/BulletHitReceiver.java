package dev.zenrorio;

import robocode.BulletHitEvent;

/**
 * Responds to one of our bullets hitting another robot.
 */
interface BulletHitReceiver extends RobotComponent {
    /**
     * The event carries our bullet and the name of the robot it hit.
     */
    void onBulletHit(BulletHitEvent e);
}
