/*
 * Paints the positions that LocationHistory.recent returns, so the trail covers ticks measured
 * back from the newest record rather than from the current time.
 */
package dev.zenrorio;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draws a robot's trail over its last ticks ticks, one dot per recorded position.
 */
class RobotHistoryDrawer implements DebugDraw {

    private final LocationHistory history;
    private final long ticks;

    RobotHistoryDrawer(LocationHistory history, long ticks) {
        this.history = history;
        this.ticks = ticks;
    }

    @Override
    public void draw(Graphics2D g) {
        g.setColor(Color.ORANGE);
        for (LocationHistory.LocationHistoryRecord record : history.recent(ticks)) {
            // Subtracting 2 centres the 4-pixel dot on the recorded position.
            g.fillOval((int) record.x - 2, (int) record.y - 2, 4, 4);
        }
    }
}
