/*
 * Builds the robot out of small components and routes every Robocode callback to them. The
 * constructor creates one registry, the two location histories and a PositionTimeline over them,
 * then registers the radar, shot detector, optional gun, optional surfer, drawers, pilot and trail
 * drawer. System properties decide which gun and movement pieces exist. Each turn, run()
 * dispatches Tick to the Tick components before execute(). Each event handler forwards its event
 * to the components that implement the matching receiver interface.
 */
package dev.zenrorio;

import java.awt.Graphics2D;
import java.util.function.Consumer;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;

public class KurtBot extends AdvancedRobot {

    private final ComponentRegistry registry;
    // Shared (self + opponent) position timeline, built once and handed to
    // the components that read positions from it.
    private final PositionTimeline timeline;

    private void register(RobotComponent component) {
        registry.register(component);
    }

    private <T> void dispatch(Class<T> type, Consumer<T> action) {
        registry.dispatch(type, action);
    }

    PositionTimeline timeline() {
        return timeline;
    }

    public KurtBot() {
        registry = new ComponentRegistry();
        SelfLocationHistory selfLoc = new SelfLocationHistory(this, 100);
        OpponentLocationHistory enemyLoc = new OpponentLocationHistory(this, 100);
        this.timeline = new PositionTimeline(selfLoc, enemyLoc);

        // radar scanner + location histories
        register(new LockOnRadarScanner(this));
        register(selfLoc);
        register(enemyLoc);

        // outgoing shot detection (energy drop): OpponentShotEvent carries the
        // enemy position + bearing-to-us needed for wave math.
        register(new OpponentShotDetector(this, registry));

        // A null genome is allowed, because createProgram then falls back to the default layer
        // sizes and the seed config.
        GpGenome.Genome genome = GpGenome.fromSystemProperty();

        // Gun: guess-factor learner, armed only in "guessfactor" or "dc" gun mode.
        GuessGun guessGun = null;
        // The default is "dc", and matching is case-insensitive after trimming. Any other value
        // leaves guessGun null, and that null is passed to the pilot as is.
        String gunMode = System.getProperty("kurtbot.gp.gun", "dc").trim();
        if ("guessfactor".equalsIgnoreCase(gunMode) || "dc".equalsIgnoreCase(gunMode)) {
            guessGun = new GuessGun(this, timeline);
            register(guessGun);
            register(new GunStatsDrawer(this, guessGun));
        }

        // Movement: the wave surfer is needed for surf or hybrid movement, or
        // when wave inputs are enabled.
        String movementMode = System.getProperty("kurtbot.gp.movement", "surf").trim();
        // A single string can equal only one of the two words, so at most one of these flags is
        // true. Any other mode sets both to false.
        boolean waveSurf = "surf".equalsIgnoreCase(movementMode);
        boolean seededMove = "hybrid".equalsIgnoreCase(movementMode);
        boolean waveInputsEnabled = Boolean.parseBoolean(System.getProperty("kurtbot.gp.waveInputs", "false"));

        // For example, movement "none" with waveInputs=false gives surfer == null, so neither the
        // surfer nor its drawer is registered and the pilot receives null.
        WaveSurfer surfer = seededMove || waveInputsEnabled || waveSurf
                ? new WaveSurfer(this, timeline, waveSurf || seededMove, waveSurf) : null;
        if (surfer != null) register(surfer);
        // The drawer holds the static surfStats array itself, so each paint shows whatever values
        // that array holds at that moment.
        if (surfer != null) register(new SurfStatsDrawer(this, WaveSurfer.surfStats));
        register(new CartesianPilot(this, createProgram(genome), surfer, guessGun));

        // enemy trail drawer, 50 ticks long
        register(new RobotHistoryDrawer(enemyLoc, 50L));
    }

    /**
     * Layer sizes and genes come from the same source, so a supplied config is always paired with
     * its own layerSizes. Output pointers are always recomputed from the layer sizes.
     */
    private static CartesianGP.CartesianProgram createProgram(GpGenome.Genome genome) {
        int[] layerSizes = genome == null
                ? GpGenome.DEFAULT_LAYER_SIZES
                : genome.layerSizes;
        int[] genes = genome == null
                ? GpGenome.seedConfig(layerSizes)
                : genome.config;
        int[] outputPointers = GpGenome.outputPointers(layerSizes);
        CartesianGP.CartesianProgram program =
                new CartesianGP.CartesianProgram(layerSizes, outputPointers);
        program.setConfig(genes);
        return program;
    }

    public void run() {
        // These flags make the radar and gun turns independent of the body and gun turns, so each
        // component can set its own turn without compensating for the others.
        setAdjustRadarForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setAdjustGunForRobotTurn(true);

        // Each Tick component queues its set* commands and execute() then ends the turn. The next
        // turn's events are delivered during execute(), so each tick() sees the latest scan.
        while (true) {
            dispatch(Tick.class, Tick::tick);
            execute();
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        super.onScannedRobot(event);
        dispatch(ScanReceiver.class, r -> r.onScannedRobot(event));
    }

    @Override
    public void onBulletHit(BulletHitEvent bulletHitEvent) {
        super.onBulletHit(bulletHitEvent);
        dispatch(BulletHitReceiver.class, r -> r.onBulletHit(bulletHitEvent));
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        super.onBulletHitBullet(event);
        dispatch(BulletHitBulletReceiver.class, r -> r.onBulletHitBullet(event));
    }

    @Override
    public void onHitByBullet(HitByBulletEvent event) {
        super.onHitByBullet(event);
        dispatch(HitByBulletReceiver.class, r -> r.onHitByBullet(event));
    }

    @Override
    public void onHitRobot(HitRobotEvent event) {
        super.onHitRobot(event);
        dispatch(HitRobotReceiver.class, r -> r.onHitRobot(event));
    }

    @Override
    public void onPaint(Graphics2D g) {
        super.onPaint(g);
        // Robocode calls this only while painting is enabled for the robot, and every DebugDraw
        // paints into the same Graphics2D.
        dispatch(DebugDraw.class, d -> d.draw(g));
    }

    public void onRoundEnded (RoundEndedEvent e) {
        dispatch(RoundEndReceiver.class, r -> r.onRoundEnded(e));
    }
    public void onBattleEnded(BattleEndedEvent e) {
        dispatch(BattleEndedReceiver.class, r -> r.onBattleEnded(e));
    }
}
