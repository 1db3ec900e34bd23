package dev.zenrorio;

/**
 * Receives the opponent shots that OpponentShotDetector infers from energy drops.
 */
interface ShotReceiver extends RobotComponent {
    /**
     * Delivered on the tick after the scan that revealed the shot.
     */
    void onOpponentShot(OpponentShotEvent e);
}
