package dev.zenrorio;

import robocode.BattleEndedEvent;

/**
 * Battle-lifecycle callback, invoked when the battle ends.
 */
interface BattleEndedReceiver extends RobotComponent {
    /**
     * Receives the battle-ended event that Robocode delivers once the whole battle is over.
     */
    void onBattleEnded(BattleEndedEvent e);
}
