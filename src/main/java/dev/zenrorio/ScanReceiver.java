package dev.zenrorio;

import robocode.ScannedRobotEvent;

/**
 * Receives every robot our radar scans.
 */
interface ScanReceiver extends RobotComponent {
    /**
     * Sentry robots are delivered too; each receiver decides whether to ignore them.
     */
    void onScannedRobot(ScannedRobotEvent e);
}
