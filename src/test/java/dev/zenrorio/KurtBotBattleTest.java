/*
 * Runs KurtBot through Battle with system properties and judges each setting only by results:
 * score, bullet damage, mean distance and warnings printed to the console. The two genome strings
 * each change one gene of the seed, so that with the gp gun the robot either never fires or always
 * shoots a quarter turn off, and the property's effect shows as zero damage.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * KurtBot and its settings in real battles against Debian's sample robots.
 */
class KurtBotBattleTest {

    // The seed genome (11 cells, CSV-only form) with its fire cell, the first, read from the
    // constant 0 instead of 1: the fire output is never positive.
    private static final String NEVER_FIRES = "kurtbot.gp.config=v11:"
            + "0,34,34,0,34,34,0,41,34,0,34,34,0,34,34,0,35,34,0,34,34,0,34,34,0,34,34,0,34,34,0,34,34";
    // The seed genome with its gun cell, the fourth, reading the constant 0.5: the program's gun
    // offset is half a turn, pi / 2 off the opponent.
    private static final String AIMS_AWAY = "kurtbot.gp.config=v11:"
            + "0,35,34,0,34,34,0,41,34,0,38,34,0,34,34,0,35,34,0,34,34,0,34,34,0,34,34,0,34,34,0,34,34";

    @Test
    void defaultKurtBotBeatsSittingDuckWithBullets() {
        Battle battle = Battle.run("sample.SittingDuck", 3);
        // Robocode ranks by total score.
        assertTrue(battle.kurtBot.getScore() > battle.opponent.getScore());
        assertTrue(battle.kurtBot.getBulletDamage() > 0);
    }

    @Test
    void gunModeGpAimsWithTheProgramAndDcWithTheGuessGun() {
        // With the gp gun the off-target genome lands nothing; the second battle keeps the default
        // gun, so the same genome no longer aims and damage appears, while the unparsable
        // firePower must only print a warning.
        assertEquals(0, Battle.run("sample.SittingDuck", 1, AIMS_AWAY, "kurtbot.gp.gun=gp")
                .kurtBot.getBulletDamage());

        Battle dc = Battle.run("sample.SittingDuck", 1, AIMS_AWAY, "kurtbot.gp.firePower=abc");
        assertTrue(dc.kurtBot.getBulletDamage() > 0);
        assertTrue(dc.console.toString().contains("WARNING: ignoring invalid kurtbot.gp.firePower='abc'"));
    }

    @Test
    void movementModeSurfOrbitsAtTheSurfDistanceWhileGpDrivesToTheProgramsTarget() {
        // Battles start 200 apart. The seed program's orbit target is about 168 from the opponent.
        assertEquals(250, Battle.run("sample.SittingDuck", 1, "kurtbot.gp.surfDistance=250")
                .meanDistance(), 20);
        assertEquals(168, Battle.run("sample.SittingDuck", 1, "kurtbot.gp.movement=gp")
                .meanDistance(), 10);
    }

    @Test
    void genomePropertyReplacesTheSeedUnlessInvalid() {
        assertEquals(0, Battle.run("sample.SittingDuck", 1, NEVER_FIRES, "kurtbot.gp.gun=gp")
                .kurtBot.getBulletDamage());

        // A config with the wrong version must be rejected with a warning, leaving the seed
        // genome, which does hit.
        Battle invalid = Battle.run("sample.SittingDuck", 1, "kurtbot.gp.config=v10:1,2,3",
                "kurtbot.gp.gun=gp");
        assertTrue(invalid.kurtBot.getBulletDamage() > 0);
        assertTrue(invalid.console.toString().contains("WARNING: ignoring invalid kurtbot.gp.config: "));
    }
}
