package dev.zenrorio;

import robocode.BulletHitBulletEvent;

/**
 * Responds to one of our bullets colliding with an opponent bullet.
 */
interface BulletHitBulletReceiver extends RobotComponent {
    /**
     * Both bullets are destroyed in the collision. The event carries ours and the opponent's.
     */
    void onBulletHitBullet(BulletHitBulletEvent e);
}
