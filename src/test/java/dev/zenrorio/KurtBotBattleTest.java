package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KurtBotBattleTest {

    @Test
    void defaultKurtBotBeatsSittingDuckWithBullets() {
        Battle battle = Battle.run("sample.SittingDuck", 3);
        System.out.println(battle.console);
        assertEquals(1, battle.kurtBot.getRank());
        assertTrue(battle.kurtBot.getBulletDamage() > 0);
    }
}
