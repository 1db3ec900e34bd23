package dev.zenrorio;

import java.awt.Color;
import java.awt.Graphics2D;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.ScannedRobotEvent;

/**
 * Onscreen render of the GuessGun's current bin weights: a fan around our
 * position, anchored on the current enemy bearing and oriented by the gun's
 * direction, color-coded by weight with the peak bin drawn white.
 */
class GunStatsDrawer implements DebugDraw, ScanReceiver {

    // Angular half span of the fan (radians, ~28 deg each side).
    private static final double FAN_HALF_SPAN = Math.asin(8.0 / Rules.getBulletSpeed(1.0));
    private static final double FAN_INNER_RADIUS = 100.0, FAN_OUTER_RADIUS = 110.0;

    private final AdvancedRobot robot;
    private final GuessGun gun;
    /**
     * NaN until the first non-sentry scan; draw() shows nothing while it is NaN.
     */
    private double enemyBearing = Double.NaN;

    GunStatsDrawer(AdvancedRobot robot, GuessGun gun) {
        this.robot = robot;
        this.gun = gun;
    }

    public void onScannedRobot(ScannedRobotEvent event) {
        if (event.isSentryRobot()) return;
        enemyBearing = robot.getHeadingRadians() + event.getBearingRadians();
    }

    public void draw(Graphics2D g) {
        int[] stats = gun.currentStats();
        int max = 0;
        for (int v : stats) max = Math.max(max, v);
        // Returns before drawing if there has been no scan yet, or if stats is empty or has no
        // positive bin. This also keeps the division by max below from dividing by zero.
        if (Double.isNaN(enemyBearing) || max <= 0) return;

        final double selfX = robot.getX(), selfY = robot.getY();
        final double aim = enemyBearing;                 // center line of the fan
        final int n = stats.length;
        // the gun's direction flips the order of the bins across the center line
        final double dir = gun.direction;
        int peak = 0;
        // Ties keep the lowest index.
        for (int i = 1; i < n; i++) if (stats[i] > stats[peak]) peak = i;

        for (int i = 0; i < n; i++) {
            // The bins split 2 * FAN_HALF_SPAN (about 0.98 rad) evenly. With 31 bins, each slice
            // is about 0.032 rad.
            double a1 = aim + dir * sliceOffset(i, n);
            double a2 = aim + dir * sliceOffset(i + 1, n);
            // A negative dir makes a1 larger than a2. Sorting them keeps the four vertices in the
            // same winding order either way.
            double lo = Math.min(a1, a2), hi = Math.max(a1, a2);
            // each quad spans the angular range of bin i
            int[] xs = {
                    (int) (selfX + FAN_INNER_RADIUS * Math.sin(lo)),
                    (int) (selfX + FAN_OUTER_RADIUS * Math.sin(lo)),
                    (int) (selfX + FAN_OUTER_RADIUS * Math.sin(hi)),
                    (int) (selfX + FAN_INNER_RADIUS * Math.sin(hi)) };
            int[] ys = {
                    (int) (selfY + FAN_INNER_RADIUS * Math.cos(lo)),
                    (int) (selfY + FAN_OUTER_RADIUS * Math.cos(lo)),
                    (int) (selfY + FAN_OUTER_RADIUS * Math.cos(hi)),
                    (int) (selfY + FAN_INNER_RADIUS * Math.cos(hi)) };
            g.setColor(i == peak ? Color.WHITE : weightColor(stats[i] / (double) max));
            g.fillPolygon(xs, ys, 4);
        }

        // center line toward the enemy bearing
        g.setColor(Color.GRAY);
        g.drawLine((int) selfX, (int) selfY,
                (int) (selfX + FAN_OUTER_RADIUS * Math.sin(aim)),
                (int) (selfY + FAN_OUTER_RADIUS * Math.cos(aim)));
        // "peak" prints the largest weight and "bin" prints its index.
        g.drawString(String.format("gunStats peak=%d bin=%d", max, peak), (int) selfX + 6, (int) selfY - 6);
    }

    // Map bin index to a signed angular offset from the center line.
    private static double sliceOffset(int i, int n) {
        // i = 0 gives -FAN_HALF_SPAN and i = n gives +FAN_HALF_SPAN, so bin n - 1 closes the fan
        // at its upper edge.
        return -FAN_HALF_SPAN + (2.0 * FAN_HALF_SPAN) * i / n;
    }

    // heatmap: green = low weight, red = high weight, semi-transparent
    private static Color weightColor(double weight) {
        // Clamping keeps the hue within 0..0.33 and the alpha within 60..220.
        double w = Math.max(0, Math.min(1, weight));
        Color c = Color.getHSBColor(0.33f * (float) (1.0 - w), 1.0f, 1.0f); // hue 0.0=red .. 0.33=green
        int alpha = 60 + (int) (160 * w);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }
}
