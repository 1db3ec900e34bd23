/*
 * Drives KurtBot's real run loop against a mocked peer so its histories, statistics and trails
 * fill up, then paints onto a mocked Graphics2D and checks which drawing calls were made. Each
 * execute call advances the mocked clock and delivers one scripted scan, and throwing TurnsOver is
 * the only way out of run.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.Color;
import java.awt.Graphics2D;

import org.junit.jupiter.api.Test;

import robocode.ScannedRobotEvent;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

class KurtBotPaintTest {

    /** Ends KurtBot's run loop once the scripted turns are over. */
    private static final class TurnsOver extends RuntimeException {
    }

    @Test
    void paintShowsTheTrailTheGunFanAndTheSurfFan() {
        Graphics2D g = paintAfterTurns();

        verify(g, atLeastOnce()).fillOval(anyInt(), anyInt(), anyInt(), anyInt());
        verify(g).drawString(startsWith("gunStats peak="), anyInt(), anyInt());
        verify(g).drawString(startsWith("surfStats peak="), anyInt(), anyInt());
    }

    @Test
    void gpMovementAlsoPaintsThePilotsTargetAndGunLines() {
        // Set before paintAfterTurns builds and runs KurtBot, and cleared in finally so the other
        // test keeps the default movement.
        System.setProperty("kurtbot.gp.movement", "gp");
        try {
            Graphics2D g = paintAfterTurns();

            verify(g).setColor(Color.RED);
            verify(g).setColor(Color.YELLOW);
        } finally {
            System.clearProperty("kurtbot.gp.movement");
        }
    }

    /**
     * Runs KurtBot, given a mocked peer, for 70 turns at (400, 300), then paints it. Each turn the
     * opponent, 250 away, circles us at speed 6; at turn 60 its energy drops by a shot of power 2.
     */
    private static Graphics2D paintAfterTurns() {
        KurtBot bot = new KurtBot();
        IAdvancedRobotPeer peer = mock(IAdvancedRobotPeer.class);
        bot.setPeer(peer);
        long[] time = {0};
        when(peer.getTime()).thenAnswer(call -> time[0]);
        when(peer.getX()).thenReturn(400.0);
        when(peer.getY()).thenReturn(300.0);
        when(peer.getEnergy()).thenReturn(100.0);
        when(peer.getBattleFieldWidth()).thenReturn(800.0);
        when(peer.getBattleFieldHeight()).thenReturn(600.0);
        doAnswer(call -> {
            // Stops bot.run after 70 turns; the assertThrows below expects exactly this exception.
            if (++time[0] > 70) throw new TurnsOver();
            // Bearing grows by 6 / 250 rad a turn, an arc of 6 at radius 250, and the opponent's
            // heading is that bearing plus pi / 2, tangent to the circle; our mocked heading is 0,
            // so relative bearings are absolute.
            double bearing = time[0] * 6 / 250.0;
            // Energy stays 100 before turn 60 and reads 98 from then on, one drop of 2 for the
            // shot detection to see.
            bot.onScannedRobot(new ScannedRobotEvent("enemy", time[0] < 60 ? 100 : 98, bearing, 250,
                    bearing + Math.PI / 2, 6, false));
            return null;
        }).when(peer).execute();
        assertThrows(TurnsOver.class, bot::run);

        Graphics2D g = mock(Graphics2D.class);
        // Painting runs after the loop has ended, on the state left by the last scripted turn.
        bot.onPaint(g);
        return g;
    }
}
