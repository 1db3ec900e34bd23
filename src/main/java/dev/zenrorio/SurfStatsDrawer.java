/*
 * Draws the surfer's danger array as a ring of colored slices around the last scanned enemy
 * position, centred on the line from the enemy to us. Each scan updates that position and
 * direction. Each paint normalizes the shared stats array by its largest entry, fills one slice
 * per entry, then draws the axis line and the peak value.
 */
package dev.zenrorio;

import java.awt.Color;
import java.awt.Graphics2D;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;

/**
 * Minimal onscreen render of the wave surfer's danger bins: the fan is
 * anchored on the enemy firing line and color-coded by normalized danger weight.
 */
class SurfStatsDrawer implements DebugDraw, ScanReceiver {

    // Half-angle of the fan, radians. Display-only.
    private static final double FAN_HALF_SPAN = 0.4;
    private static final double FAN_INNER_RADIUS = 100.0, FAN_OUTER_RADIUS = 110.0;

    private final AdvancedRobot robot;
    /**
     * The constructor stores the array reference, so the owner's later writes show up here. Its
     * length sets the slice count.
     */
    private final double[] stats;
    private double enemyX = Double.NaN, enemyY = Double.NaN;
    private double fireLine = Double.NaN;

    SurfStatsDrawer(AdvancedRobot robot, double[] stats) {
        this.robot = robot;
        this.stats = stats;
    }

    public void onScannedRobot(ScannedRobotEvent event) {
        if (event.isSentryRobot()) return;
        double absBearing = robot.getHeadingRadians() + event.getBearingRadians();
        enemyX = robot.getX() + event.getDistance() * Math.sin(absBearing);
        enemyY = robot.getY() + event.getDistance() * Math.cos(absBearing);
        // Adding pi reverses our bearing to the enemy, which gives the direction from the enemy
        // toward us.
        fireLine = absBearing + Math.PI;   // from the enemy, toward us
    }

    public void draw(Graphics2D g) {
        double max = 0;
        for (double v : stats) max = Math.max(max, v);
        // Nothing is drawn before the first scan or when no entry is positive, including an empty
        // array where max stays 0. This also keeps the division below away from a zero max.
        if (Double.isNaN(fireLine) || max <= 0) return;

        final double axis = fireLine;
        final int n = stats.length;

        for (int i = 0; i < n; i++) {
            // The slices split [-0.4, 0.4] radians evenly. For n = 4 the edges are -0.4, -0.2, 0,
            // 0.2 and 0.4, so a0 < a1 always holds.
            double a0 = axis + sliceOffset(i, n);
            double a1 = axis + sliceOffset(i + 1, n);
            // x uses sin and y uses cos because Robocode angles start at north and turn clockwise.
            // Each quad is the ring segment between radius 100 and 110.
            int[] xs = {
                    (int) (enemyX + FAN_INNER_RADIUS * Math.sin(a0)),
                    (int) (enemyX + FAN_OUTER_RADIUS * Math.sin(a0)),
                    (int) (enemyX + FAN_OUTER_RADIUS * Math.sin(a1)),
                    (int) (enemyX + FAN_INNER_RADIUS * Math.sin(a1)) };
            int[] ys = {
                    (int) (enemyY + FAN_INNER_RADIUS * Math.cos(a0)),
                    (int) (enemyY + FAN_OUTER_RADIUS * Math.cos(a0)),
                    (int) (enemyY + FAN_OUTER_RADIUS * Math.cos(a1)),
                    (int) (enemyY + FAN_INNER_RADIUS * Math.cos(a1)) };
            g.setColor(dangerColor(stats[i] / max));
            g.fillPolygon(xs, ys, 4);
        }

        g.setColor(Color.WHITE);
        g.drawLine((int) enemyX, (int) enemyY,
                (int) (enemyX + FAN_OUTER_RADIUS * Math.sin(axis)),
                (int) (enemyY + FAN_OUTER_RADIUS * Math.cos(axis)));
        g.drawString(String.format("surfStats peak=%.1f", max), (int) enemyX + 6, (int) enemyY - 6);
    }

    private static double sliceOffset(int i, int n) {
        return -FAN_HALF_SPAN + (2.0 * FAN_HALF_SPAN) * i / n;
    }

    // heatmap: red = most dangerous bin, green = safest
    private static Color dangerColor(double weight) {
        double w = Math.max(0, Math.min(1, weight));
        // The hue 0.33*(1-w) runs from green at w = 0 to red at w = 1, and alpha runs from 60 to
        // 220. For example, w = 0.5 gives hue 0.165 and alpha 140.
        Color c = Color.getHSBColor(0.33f * (float) (1.0 - w), 1.0f, 1.0f);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), 60 + (int) (160 * w));
    }
}
