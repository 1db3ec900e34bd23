package dev.zenrorio;

import robocode.RoundEndedEvent;

/**
 * Round-lifecycle callback, invoked when a round ends.
 */
interface RoundEndReceiver extends RobotComponent {
    /**
     * Receives the round-ended event that Robocode delivers at the end of every round.
     */
    void onRoundEnded(RoundEndedEvent e);
}
