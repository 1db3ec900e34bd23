package dev.zenrorio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * A real 800x600 battle in Debian's Robocode engine, in-process: KurtBot, as Robocode loads it
 * from target/classes, against Debian's sample robots. Keeps the results and KurtBot's console.
 */
final class Battle extends BattleAdaptor {

    private static final String KURTBOT = "dev.zenrorio.KurtBot*";
    private static RobocodeEngine engine;

    BattleResults kurtBot;
    final StringBuilder console = new StringBuilder();

    /**
     * Sets each "key=value" system property for the battle only, so KurtBot reads it on load.
     */
    static Battle run(String opponents, int rounds, String... properties) {
        Battle battle = new Battle();
        for (String property : properties) {
            String[] keyValue = property.split("=", 2);
            System.setProperty(keyValue[0], keyValue[1]);
        }
        try {
            RobocodeEngine engine = engine();
            engine.addBattleListener(battle);
            engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                    engine.getLocalRepository(KURTBOT + "," + opponents)), true);
            engine.removeBattleListener(battle);
        } finally {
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
            System.setProperty("ROBOTPATH", new File("target/classes").getAbsolutePath());
            engine = new RobocodeEngine(home);
            engine.setVisible(false);
        }
        return engine;
    }

    @Override
    public void onTurnEnded(TurnEndedEvent event) {
        for (IRobotSnapshot robot : event.getTurnSnapshot().getRobots()) {
            if (robot.getName().startsWith(KURTBOT)) console.append(robot.getOutputStreamSnapshot());
        }
    }

    @Override
    public void onBattleCompleted(BattleCompletedEvent event) {
        for (BattleResults results : event.getIndexedResults()) {
            if (results.getTeamLeaderName().startsWith(KURTBOT)) kurtBot = results;
        }
    }

    @Override
    public void onBattleError(BattleErrorEvent event) {
        System.err.println("battle error: " + event.getError());
    }
}
