/*
 * Calls moveTowards on a robot whose mocked peer reports heading 0 and checks the body turn and
 * move it queues for a target ahead of the robot and one behind it.
 */
package dev.zenrorio;

import static org.mockito.ArgumentMatchers.doubleThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import org.junit.jupiter.api.Test;

import robocode.AdvancedRobot;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

class MovementTest {

    @Test
    void headingsMoreThanAQuarterTurnOffAreDrivenBackwards() {
        IAdvancedRobotPeer peer = mock(IAdvancedRobotPeer.class);
        AdvancedRobot robot = new AdvancedRobot();
        robot.setPeer(peer);

        // Heading north: north-east is ahead, south-east behind.
        Movement.moveTowards(robot, Math.PI / 4, 100);
        verify(peer).setTurnBody(doubleThat(turn -> Math.abs(turn - Math.PI / 4) < 1e-9));
        verify(peer).setMove(100);

        // 3pi / 4 is 135 degrees off, so the robot turns -pi / 4 and moves -100 rather than
        // turning 135 degrees.
        Movement.moveTowards(robot, 3 * Math.PI / 4, 100);
        verify(peer).setTurnBody(doubleThat(turn -> Math.abs(turn + Math.PI / 4) < 1e-9));
        verify(peer).setMove(-100);
    }
}
