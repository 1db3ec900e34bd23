/*
 * Turns a desired absolute heading into one body turn and one move, both queued through set* calls
 * that take effect on the robot's next execute.
 */
package dev.zenrorio;

import robocode.AdvancedRobot;
import robocode.util.Utils;

/**
 * Movement helper shared by the pilot and the wave surfer.
 */
final class Movement {

    private Movement() {
    }

    /**
     * Turns toward the absolute heading angle (radians, clockwise from north) and goes distance
     * ahead. A heading more than 90 degrees off is reached by driving backwards, so the turn never
     * exceeds a quarter circle.
     */
    static void moveTowards(AdvancedRobot robot, double angle, double distance) {
        double turn = Utils.normalRelativeAngle(angle - robot.getHeadingRadians());
        if (Math.abs(turn) > Math.PI / 2) {
            // Adding pi aims the robot's rear at the target: a turn of 135 degrees becomes -45
            // degrees, and the negated distance drives backward along that line.
            robot.setTurnRightRadians(Utils.normalRelativeAngle(turn + Math.PI));
            robot.setAhead(-distance);
        } else {
            robot.setTurnRightRadians(turn);
            robot.setAhead(distance);
        }
    }
}
