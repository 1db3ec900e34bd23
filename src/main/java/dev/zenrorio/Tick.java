package dev.zenrorio;

/**
 * Per-turn callback, run once every turn before the robot's actions are executed.
 */
interface Tick extends RobotComponent {
    /**
     * Runs before execute(), so set* calls made here take effect in the same turn.
     */
    void tick();
}
