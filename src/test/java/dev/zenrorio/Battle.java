/*
 * Runs a complete battle synchronously and keeps what the tests assert on. run sets the requested
 * system properties, starts KurtBot and the opponents at fixed positions in one lazily built
 * engine shared by all battles, and clears the properties in a finally block. During the battle
 * the engine calls onTurnEnded every turn to collect console output and distance, and
 * onBattleCompleted once to keep both robots' results.
 */
package dev.zenrorio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSetup;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * A real 800x600 battle in Debian's Robocode engine, in-process: KurtBot, as Robocode loads it
 * from target/classes, against Debian's sample robots. KurtBot starts at (400, 100), its opponent
 * at (400, 300). Keeps the results, KurtBot's console and the mean distance between the two.
 */
final class Battle extends BattleAdaptor {

    private static final String KURTBOT = "dev.zenrorio.KurtBot*";
    private static RobocodeEngine engine;

    BattleResults kurtBot, opponent;
    final StringBuilder console = new StringBuilder();
    private double distanceSum;
    private int turns;

    /**
     * Sets each "key=value" system property for the battle only, so KurtBot reads it on load.
     */
    static Battle run(String opponents, int rounds, String... properties) {
        Battle battle = new Battle();
        for (String property : properties) {
            String[] keyValue = property.split("=", 2);
            // Limit 2 keeps any later '=' inside the value, so a property value may itself contain
            // '='.
            System.setProperty(keyValue[0], keyValue[1]);
        }
        try {
            RobocodeEngine engine = engine();
            // The listener is attached per battle and removed afterwards, so an earlier Battle
            // stops collecting turns from the shared engine.
            engine.addBattleListener(battle);
            RobotSetup[] start = {new RobotSetup(400.0, 100.0, 0.0), new RobotSetup(400.0, 300.0, 0.0)};
            // The final true makes runBattle block until the battle ends, so the results and
            // totals are filled when run returns; KurtBot is listed first, which every index-0
            // read relies on.
            engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), rounds,
                    450, 0.1, 100, false, engine.getLocalRepository(KURTBOT + "," + opponents), start),
                    true);
            engine.removeBattleListener(battle);
        } finally {
            // Clears each key even when the battle throws, so a setting cannot leak into later
            // tests.
            for (String property : properties) System.clearProperty(property.split("=", 2)[0]);
        }
        return battle;
    }

    private static synchronized RobocodeEngine engine() {
        if (engine == null) {
            File home = new File("target/robocode-test").getAbsoluteFile();
            try {
                Files.createDirectories(home.toPath().resolve("config"));
                Files.writeString(home.toPath().resolve("config/robocode.properties"),
                        "robocode.options.development.path=/usr/share/games/robocode/robots\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set before the engine is constructed, so it can load KurtBot's compiled classes; the
            // config written above points the development path at the directory holding the sample
            // opponents.
            System.setProperty("ROBOTPATH", new File("target/classes").getAbsolutePath());
            engine = new RobocodeEngine(home);
            engine.setVisible(false);
        }
        return engine;
    }

    @Override
    public void onTurnEnded(TurnEndedEvent event) {
        // KurtBot is the first robot of every battle.
        IRobotSnapshot[] robots = event.getTurnSnapshot().getRobots();
        console.append(robots[0].getOutputStreamSnapshot());
        distanceSum += Math.hypot(robots[0].getX() - robots[1].getX(), robots[0].getY() - robots[1].getY());
        turns++;
    }

    /**
     * The mean distance between KurtBot and its one opponent over all turns of the battle.
     */
    double meanDistance() {
        // With no turns ended this is 0 / 0 and returns NaN.
        return distanceSum / turns;
    }

    @Override
    public void onBattleCompleted(BattleCompletedEvent event) {
        kurtBot = event.getIndexedResults()[0];
        opponent = event.getIndexedResults()[1];
    }

    @Override
    public void onBattleError(BattleErrorEvent event) {
        // Errors are only printed; run still returns, and kurtBot and opponent stay null if the
        // battle never completes.
        System.err.println("battle error: " + event.getError());
    }
}
