package dev.zenrorio;

import java.awt.Graphics2D;

/**
 * Debug overlay, painted when the robot's Paint button is on.
 */
interface DebugDraw extends RobotComponent {
    /**
     * Draws in battlefield coordinates, with y growing upward.
     */
    void draw(Graphics2D g);
}
