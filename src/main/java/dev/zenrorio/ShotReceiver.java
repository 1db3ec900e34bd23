package dev.zenrorio;

/**
 * Receives the opponent shots that OpponentShotDetector infers from energy drops.
 */
interface ShotReceiver extends RobotComponent {
    /**
     * Delivered from the detector's tick, in the turn of the scan that revealed the shot.
     */
    void onOpponentShot(OpponentShotEvent e);
}
