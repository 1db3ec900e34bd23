package dev.zenrorio;

import robocode.HitByBulletEvent;

/**
 * Responds to an opponent bullet hitting us.
 */
interface HitByBulletReceiver extends RobotComponent {
    /**
     * The event carries the opponent's bullet, its power and the shooter's name.
     */
    void onHitByBullet(HitByBulletEvent e);
}
