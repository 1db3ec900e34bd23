/*
 * Turns detected enemy shots into waves, learns where those waves hit, and chooses orbit movement
 * against the next one or two waves. onOpponentShot builds a wave with eight features from
 * timeline records and builds its danger profile at once. Each tick() logs waves that have passed
 * into the flattener buffer, drops stale waves, refreshes the four cached danger inputs and then
 * surfs. Hit and bullet-collision events add hit samples and bump profileVersion, so cached wave
 * profiles rebuild lazily. The static buffers and counters last across rounds until
 * resetBattleState runs, while per-instance wave and self-tracking state is cleared each round.
 */
package dev.zenrorio;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.RoundEndedEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Bullet-wave tracking and wave-surfing movement with a K-nearest-neighbor danger predictor.
 *
 * <p>Each opponent shot becomes an enemy wave described by 8 features. When a wave hits us (or a
 * bullet collides with ours) the GuessFactor of the hit is stored in a hit buffer; every wave that
 * passes us is stored in a flattener buffer. Queries pool the GuessFactors of the K most similar
 * stored situations into a kernel-density danger profile. Surfing forward-simulates the incoming
 * wave along candidate orbit directions (and stopping), looking one wave ahead, and picks the
 * direction whose reachable GuessFactor interval carries the least danger.
 *
 * <p>Movement uses iterative wall smoothing.
 */
class WaveSurfer implements ShotReceiver, ScanReceiver, Tick, HitByBulletReceiver, BulletHitBulletReceiver, RoundEndReceiver, BattleEndedReceiver {
    /**
     * Bin b stands for GuessFactor -1 + 2b/46, so bin 23 is GF 0 and adjacent bins are about
     * 0.0435 apart.
     */
    static final int BINS = 47;
    private static final int NUM_FEATURES = 8;
    private static final int HIT_CAPACITY = 200;
    private static final int FLAT_CAPACITY = 300;
    private static final int HIT_K_MAX = 25;
    private static final int FLAT_K_MAX = 30;
    /**
     * Serves two purposes: a floor on the match distance in fillProfile, and the bullet-speed
     * tolerance when matching a bullet to a wave.
     */
    private static final double EPS = 0.05;
    /**
     * A wave is dropped once it is this far past our centre, and a bullet must lie within this gap
     * of a wave front to be matched to it.
     */
    private static final double DIST_TOLERANCE = 60;
    private static final long LOOKUP_WINDOW = 2;
    /**
     * Used as the wall margin and also as the robot's half-width, both when widening GuessFactors
     * and when deciding that a wave has passed.
     */
    private static final double WALL_SPACING = 18;
    /**
     * Length of the probe line that wallSmoothing keeps inside the shrunken field.
     */
    private static final double WALL_STICK = 160;
    private static final double DEFAULT_PREFERRED_DISTANCE = 620;
    // Per-wave hit-rate decay keeps the "enemy hits me" statistic responsive over the match.
    private static final double HIT_RATE_DECAY = 0.97;
    /**
     * Flattener weight is (hitRate - 0.08) / 0.12, capped at 0.65. For example, a hit rate of 0.14
     * gives 0.5, and any rate of about 0.158 or more gives the cap.
     */
    private static final double FLATTENER_THRESHOLD = 0.08;
    private static final double FLATTENER_MAX_WEIGHT = 0.65;
    // Discount applied to the 2nd upcoming wave when the surf sim looks one wave ahead.
    private static final double SECOND_WAVE_DISCOUNT = 0.55;
    // Feature weights in the match distance, ordered as: distance (bullet flight time), lateral
    // velocity, radial velocity, acceleration, time since velocity change, time since direction
    // change, wall distance forward, wall distance backward.
    private static final double[] FEATURE_WEIGHTS = {1.5, 3, 1, 1.5, 1, 1.5, 2, 0.8};

    /**
     * Fixed-capacity ring buffer of (features, GuessFactor, weight) samples. The newest sample
     * sits at writeIndex - 1, and once the buffer is full each add overwrites the oldest slot.
     */
    static final class SurfBuffer {
        private final int capacity;
        private final int kMax;
        private final double ageDecay;

        /**
         * Parallel arrays indexed by slot. Slot i of each array describes the same sample.
         */
        private final double[][] features;
        private final double[] guessFactors;
        private final double[] baseWeights;

        private int count = 0;
        private int writeIndex = 0;

        /**
         * Per-buffer scratch for the current top-K neighbours, overwritten by every fillProfile
         * call. Only outBins carries a result out of a query.
         */
        private final double[] topDist;
        private final double[] topGf;
        private final double[] topWeight;

        SurfBuffer(int capacity, int kMax, double ageDecay) {
            this.capacity = capacity;
            this.kMax = kMax;
            this.ageDecay = ageDecay;
            this.features = new double[capacity][NUM_FEATURES];
            this.guessFactors = new double[capacity];
            this.baseWeights = new double[capacity];
            this.topDist = new double[kMax];
            this.topGf = new double[kMax];
            this.topWeight = new double[kMax];
        }

        int size() { return count; }

        /**
         * Only the counters reset. Old slot contents remain but are unreachable, and later adds
         * overwrite them.
         */
        void clear() { count = 0; writeIndex = 0; }

        /**
         * Copies the feature values into the slot, so the caller's array is not kept. With
         * capacity 200, the 201st add lands in slot 0 and count stays at 200.
         */
        void add(double[] situation, double gf, double weight) {
            System.arraycopy(situation, 0, features[writeIndex], 0, NUM_FEATURES);
            guessFactors[writeIndex] = gf;
            baseWeights[writeIndex] = weight;
            writeIndex = (writeIndex + 1) % capacity;
            if (count < capacity) count++;
        }

        /**
         * Populate {@code outBins} with a normalized danger profile over the {@link #BINS} GuessFactor
         * buckets by kernel-density-weighted lookup of the K nearest stored samples to {@code query}.
         * Returns {@code true} if any densities were recorded (i.e. the buffer contained neighbors).
         */
        boolean fillProfile(double[] query, double bandwidth, double[] outBins) {
            // Zeroed before the empty check, so an empty buffer leaves an all-zero profile and
            // returns false.
            Arrays.fill(outBins, 0);
            if (count == 0) return false;

            int k = Math.min(count, kMax);
            int found = 0;
            int worstIndex = 0;
            double worstDist = -1;

            // Walks from newest to oldest so that age is the number of samples added since this
            // one.
            for (int age = 0; age < count; age++) {
                // Wraps backwards. With writeIndex 0, age 0 maps to index -1, which becomes
                // capacity - 1, the newest slot.
                int idx = writeIndex - 1 - age;
                if (idx < 0) idx += capacity;

                double[] f = features[idx];
                double d0 = f[0] - query[0];
                double d1 = f[1] - query[1];
                double d2 = f[2] - query[2];
                double d3 = f[3] - query[3];
                double d4 = f[4] - query[4];
                double d5 = f[5] - query[5];
                double d6 = f[6] - query[6];
                double d7 = f[7] - query[7];
                // Weighted squared Euclidean distance between the stored features and the query,
                // using FEATURE_WEIGHTS.
                double dist = FEATURE_WEIGHTS[0] * d0 * d0 + FEATURE_WEIGHTS[1] * d1 * d1 +
                              FEATURE_WEIGHTS[2] * d2 * d2 + FEATURE_WEIGHTS[3] * d3 * d3 +
                              FEATURE_WEIGHTS[4] * d4 * d4 + FEATURE_WEIGHTS[5] * d5 * d5 +
                              FEATURE_WEIGHTS[6] * d6 * d6 + FEATURE_WEIGHTS[7] * d7 * d7;

                // Recency decay: age 0 (most recent) factor=1.0; older samples fade hyperbolically.
                double recency = 1.0 / (1.0 + ageDecay * age);
                // Closer and newer samples weigh more. An exact match gets 20 times baseWeight
                // times recency. In the hit buffer (decay 0.05), a sample at age 20 has a recency
                // of 0.5.
                double matchWeight = baseWeights[idx] * recency / (dist + EPS);

                // The first k samples fill the slots directly. After that, a sample replaces the
                // current worst only if it is strictly closer.
                if (found < k) {
                    topDist[found] = dist;
                    topGf[found] = guessFactors[idx];
                    topWeight[found] = matchWeight;
                    if (dist > worstDist) { worstDist = dist; worstIndex = found; }
                    found++;
                } else if (dist < worstDist) {
                    topDist[worstIndex] = dist;
                    topGf[worstIndex] = guessFactors[idx];
                    topWeight[worstIndex] = matchWeight;
                    // After a replacement the worst is found again by a linear scan of all k
                    // slots.
                    worstDist = topDist[0];
                    worstIndex = 0;
                    for (int j = 1; j < k; j++) if (topDist[j] > worstDist) { worstDist = topDist[j]; worstIndex = j; }
                }
            }

            // Bandwidth is floored at 0.06 so the kernel never becomes narrower than that, and it
            // never divides by zero.
            double invBw = 1.0 / Math.max(0.06, bandwidth);
            double total = 0;
            for (int b = 0; b < BINS; b++) {
                // Centre of bin b on the [-1, 1] GuessFactor scale.
                double gf = -1.0 + 2.0 * b / (BINS - 1);
                double sum = 0;
                for (int j = 0; j < found; j++) {
                    double u = (gf - topGf[j]) * invBw;
                    // Cauchy-shaped kernel 1/(1+u²). Its heavy tails let every neighbour add a
                    // little to every bin.
                    sum += topWeight[j] / (1.0 + u * u);
                }
                outBins[b] = sum;
                total += sum;
            }

            // Normalises the bins to sum to 1. Returns false if every weight underflowed, which
            // leaves unnormalised near-zero bins.
            if (total > 1e-12) {
                double invTotal = 1.0 / total;
                for (int b = 0; b < BINS; b++) outBins[b] *= invTotal;
                return true;
            }
            return false;
        }
    }

    /**
     * One enemy shot expanding from fireOrigin at a constant bullet speed from fireTime onward.
     */
    static final class EnemyWave {
        final Point2D.Double fireOrigin;
        final long fireTime;
        final double power;
        final double velocity;
        final double damage;
        final double directAngle;
        final double maxEscapeAngle;
        /**
         * Sign applied in getFactor, so a positive GuessFactor means the lateral direction we were
         * moving when the enemy aimed.
         */
        final int surfDirection;
        final double[] features;

        /**
         * Cached danger profile. It is valid only while builtVersion equals the static
         * profileVersion, and ensureProfile rebuilds it otherwise.
         */
        final double[] dangerBins = new double[BINS];
        int builtVersion = -1;
        /**
         * Set once the wave has been counted, either as passed or as a hit, so the hit-rate
         * counters count it only once.
         */
        boolean loggedPass = false;

        EnemyWave(Point2D.Double fireOrigin, long fireTime, double power, double directAngle, int surfDirection, double[] features) {
            this.fireOrigin = fireOrigin;
            this.fireTime = fireTime;
            this.power = power;
            this.velocity = Rules.getBulletSpeed(power);
            this.damage = Rules.getBulletDamage(power);
            this.directAngle = directAngle;
            // For power 3 the bullet speed is 11, so the escape angle is asin(8/11), about 0.815
            // rad. The min guards the asin domain.
            this.maxEscapeAngle = Math.asin(Math.min(1.0, 8.0 / velocity));
            this.surfDirection = surfDirection;
            this.features = features;
        }

        /**
         * Zero at fireTime, and it grows by velocity each tick.
         */
        double distanceTraveled(long tick) { return (tick - fireTime) * velocity; }
    }

    private static final class SimState {
        double x;
        double y;
        double heading;
        double velocity;
        long tick;

        SimState(double x, double y, double heading, double velocity, long tick) {
            this.x = x;
            this.y = y;
            this.heading = heading;
            this.velocity = velocity;
            this.tick = tick;
        }
    }

    private static final class SimResult {
        final SimState endState;
        final double danger;

        SimResult(SimState endState, double danger) {
            this.endState = endState;
            this.danger = danger;
        }
    }

    // GuessFactor danger profile of the wave currently being surfed.
    static final double[] surfStats = new double[BINS];

    // hitBuffer holds only hit samples (where the enemy's bullets reached us); flattenerBuffer holds
    // every wave that passed us (for movement-predictability detection).
    private static final SurfBuffer hitBuffer = new SurfBuffer(HIT_CAPACITY, HIT_K_MAX, 0.05);
    /**
     * The flattener buffer ages more slowly (0.02 against 0.05) and holds more samples.
     */
    private static final SurfBuffer flattenerBuffer = new SurfBuffer(FLAT_CAPACITY, FLAT_K_MAX, 0.02);

    // Scalar wave-level counters gate the flattener weight; cleared with the battle state.
    private static double enemyHitWaves = 0;
    /**
     * Exponentially decayed counts. Each logged wave multiplies both by 0.97 before adding, so the
     * hit rate favours recent waves.
     */
    private static double enemyTotalWaves = 0;

    // profileVersion invalidates EnemyWave.dangerBins whenever the hit-buffer changes.
    private static int profileVersion = 0;

    // Battle-start detection: WaveSurfer detects a new battle from the round number and a
    // timestamp regression.
    private static int lastSeenRound = -1;
    /**
     * Because of this starting value, the first round-0 scan after a reset also calls
     * resetBattleState.
     */
    private static long lastSeenTime = Long.MAX_VALUE;

    private final AdvancedRobot robot;
    private final PositionTimeline timeline;
    private final boolean surfEnabled;
    private final boolean fullSurf;
    private final double surfWindow;
    private double preferredDistance;

    /**
     * Kept in creation order. Incoming order is recomputed when needed by activeIncomingWaves.
     */
    private final ArrayList<EnemyWave> enemyWaves = new ArrayList<>();

    // Scratch arrays reused by fillProfile to avoid per-frame allocation.
    private final double[] scratchHit = new double[BINS];
    private final double[] scratchFlat = new double[BINS];

    private boolean surfing = false;
    /**
     * Only ever set to -1 or 1. A choice to stop (0) leaves it unchanged.
     */
    private int lastOrbitDir = 1;

    // Self-state tracking across scans, used to compute velocity/direction-change timestamps.
    private int lastSelfSurfDir = 1;
    private double lastSelfAbsLatVel = 0;
    private long lastSelfVelChangeTick = 0;
    private long lastSelfDirChangeTick = 0;

    // Last known enemy position.
    private boolean hasEnemy = false;
    private double enemyX;
    private double enemyY;

    // Danger-map inputs, recomputed in tick().
    private double cachedDangerLeft = 0;
    private double cachedDangerRight = 0;
    private double cachedUrgency = 0;
    private double cachedBearing = 0;

    WaveSurfer(AdvancedRobot robot, PositionTimeline timeline, boolean surfEnabled, boolean fullSurf) {
        this.robot = robot;
        this.timeline = timeline;
        this.surfEnabled = surfEnabled;
        this.fullSurf = fullSurf;
        // A system property can override the surf window; blank or unparseable values fall back to
        // 100 ticks for full surf and 40 otherwise, and the result is at least 1.
        this.surfWindow = Math.max(1, doubleProperty("kurtbot.gp.surfWindow", fullSurf ? 100.0 : 40.0));
        // The property value is floored at 200 here, while later updates through
        // setPreferredDistance are clamped to 240..660.
        this.preferredDistance = Math.max(200, doubleProperty("kurtbot.gp.surfDistance", DEFAULT_PREFERRED_DISTANCE));
    }

    boolean isSurfing() { return surfing; }
    boolean isFullSurf() { return fullSurf; }

    void setPreferredDistance(double distance) {
        if (!Double.isFinite(distance)) return;
        // NaN and infinite values are ignored, so the current distance is kept.
        preferredDistance = clamp(distance, 240, 660);
    }

    /** Normalized danger (0..1) of orbiting in direction -1 against the soonest wave. */
    double dangerLeft() { return cachedDangerLeft; }
    /** Normalized danger (0..1) of orbiting in direction +1 against the soonest wave. */
    double dangerRight() { return cachedDangerRight; }
    /** Wave urgency in [0..1]; 1 = imminent, 0 = far/none. */
    double waveUrgency() { return cachedUrgency; }
    /** Relative bearing of the soonest wave's origin from our heading, normalised to [-1..1]. */
    double waveBearingRelative() { return cachedBearing; }

    static void resetBattleState() {
        hitBuffer.clear();
        flattenerBuffer.clear();
        Arrays.fill(surfStats, 0);
        enemyHitWaves = 0;
        enemyTotalWaves = 0;
        // Bumping the version forces every live wave to rebuild its profile against the now-empty
        // buffers.
        profileVersion++;
        lastSeenRound = -1;
        lastSeenTime = Long.MAX_VALUE;
    }

    /**
     * Returns the fallback when the property is missing, blank or not a number.
     */
    private static double doubleProperty(String key, double fallback) {
        String raw = System.getProperty(key);
        if (raw == null || raw.trim().isEmpty()) return fallback;
        try { return Double.parseDouble(raw.trim()); } catch (NumberFormatException ignored) { return fallback; }
    }

    // --- ScanReceiver ---

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        // Sentry robots are skipped entirely, so they neither move enemyX/enemyY nor trigger
        // battle detection.
        if (event.isSentryRobot()) return;

        long now = robot.getTime();
        int round = robot.getRoundNum();
        // A scan in round 0 after a later round was seen, or with time running backwards,
        // means a new battle has started.
        if (round == 0 && (lastSeenRound > 0 || now < lastSeenTime)) {
            resetBattleState();
        }
        // Updated on every non-sentry scan, so the next comparison is made against this tick.
        lastSeenRound = round;
        lastSeenTime = now;

        // Uses Robocode's angle convention: 0 is north and angles grow clockwise, so x uses sin
        // and y uses cos.
        double absBearing = robot.getHeadingRadians() + event.getBearingRadians();
        enemyX = robot.getX() + Math.sin(absBearing) * event.getDistance();
        enemyY = robot.getY() + Math.cos(absBearing) * event.getDistance();
        hasEnemy = true;

        // Track self-state changes for the two timing features.
        double bearingFromEnemy = Math.atan2(robot.getX() - enemyX, robot.getY() - enemyY);
        // Component of our velocity perpendicular to the line from the enemy to us. Its sign gives
        // our orbit direction around the enemy.
        double myLatVel = robot.getVelocity() * Math.sin(robot.getHeadingRadians() - bearingFromEnemy);
        double absLat = Math.abs(myLatVel);
        int prevDir = lastSelfSurfDir;
        // Below 0.1 the previous direction is kept, so a nearly stopped robot does not flip
        // direction on noise.
        if (absLat > 0.1) {
            lastSelfSurfDir = (myLatVel >= 0 ? 1 : -1);
        }
        // A direction flip resets both timers. Otherwise the velocity timer resets only when
        // |lateral velocity| changes by more than 0.5 since the last scan.
        if (lastSelfSurfDir != prevDir) {
            lastSelfDirChangeTick = now;
            lastSelfVelChangeTick = now;
        } else if (Math.abs(absLat - lastSelfAbsLatVel) > 0.5) {
            lastSelfVelChangeTick = now;
        }
        lastSelfAbsLatVel = absLat;
    }

    // --- ShotReceiver ---

    /**
     * Track an enemy bullet wave fired by the opponent, using the timeline to reconstruct
     * where they were, where we were, and where we were last tick.
     */
    @Override
    public void onOpponentShot(OpponentShotEvent event) {
        // Three lookups are needed: our position when the enemy aimed, the enemy's position at aim
        // time for the angle and distance, and the enemy's position at fire time for the wave
        // origin.
        Optional<LocationHistory.LocationHistoryRecord> selfOpt = timeline.absoluteSelf(event.aimTick(), LOOKUP_WINDOW);
        Optional<LocationHistory.LocationHistoryRecord> oppAimOpt = timeline.absoluteOpponent(event.aimTick(), LOOKUP_WINDOW);
        Optional<LocationHistory.LocationHistoryRecord> originOpt = timeline.absoluteOpponent(event.fireTick(), LOOKUP_WINDOW);
        // The shot is dropped without a wave if any of the three records is missing.
        if (!selfOpt.isPresent() || !oppAimOpt.isPresent() || !originOpt.isPresent()) return;

        LocationHistory.LocationHistoryRecord self = selfOpt.get();
        LocationHistory.LocationHistoryRecord oppAim = oppAimOpt.get();
        LocationHistory.LocationHistoryRecord origin = originOpt.get();

        // The energy drop is clamped into the legal bullet power range 0.1..3.0.
        double power = clamp(event.energyDrop(), 0.1, 3.0);
        double bulletSpeed = Rules.getBulletSpeed(power);
        double maxEscapeAngle = Math.asin(Math.min(1.0, 8.0 / bulletSpeed));

        // Head-on angle from the enemy's aim-time position to us. GuessFactor 0 lies on this line.
        double directAngle = Math.atan2(self.x - oppAim.x, self.y - oppAim.y);
        double distance = Math.hypot(self.x - oppAim.x, self.y - oppAim.y);
        double myLatVel = self.velocity * Math.sin(self.orientation - directAngle);
        double myRadVel = self.velocity * Math.cos(self.orientation - directAngle);

        // Self-surf direction at aim tick (sign of current lateral velocity, fallback to last known).
        int surfDir = Math.abs(myLatVel) > 0.1 ? (myLatVel >= 0 ? 1 : -1) : lastSelfSurfDir;

        // Acceleration: half the change in |lat vel| from the tick before the aim tick to the aim tick.
        double accel = 0;
        Optional<LocationHistory.LocationHistoryRecord> prevSelfOpt = timeline.absoluteSelf(event.aimTick() - 1, LOOKUP_WINDOW);
        if (prevSelfOpt.isPresent()) {
            LocationHistory.LocationHistoryRecord prev = prevSelfOpt.get();
            double prevLat = Math.abs(prev.velocity * Math.sin(prev.orientation - directAngle));
            // For example, |lat vel| going from 6 to 8 gives (8 - 6) / 2 = 1.0. Results are
            // clamped to [-1, 1].
            accel = clamp((Math.abs(myLatVel) - prevLat) / 2.0, -1.0, 1.0);
        }
        // Floored at 1 so the time-since features below always divide by a positive value.
        double bftTicks = Math.max(1, distance / bulletSpeed);

        double fieldWidth = robot.getBattleFieldWidth();
        double fieldHeight = robot.getBattleFieldHeight();

        double[] features = new double[NUM_FEATURES];
        // Flight time over 80 ticks, capped at 1.5. At distance 400 with speed 14 that is about
        // 28.6 ticks, giving 0.357. ensureProfile later reverses this scaling.
        features[0] = clamp(bftTicks / 80.0, 0.0, 1.5);
        features[1] = clamp(Math.abs(myLatVel) / 8.0, 0.0, 1.0);
        features[2] = clamp(myRadVel / 8.0, -1.0, 1.0);
        features[3] = accel;
        // Ticks since the last change as a fraction of bullet flight time, clamped to [0, 1].
        features[4] = clamp(Math.max(0, event.aimTick() - lastSelfVelChangeTick) / bftTicks, 0.0, 1.0);
        features[5] = clamp(Math.max(0, event.aimTick() - lastSelfDirChangeTick) / bftTicks, 0.0, 1.0);
        // Uses the fire-time origin but the aim-time distance and angle. Feature 6 probes our
        // current surf direction and feature 7 the opposite one.
        features[6] = orbitalWallDistance(origin.x, origin.y, distance, directAngle, surfDir, maxEscapeAngle, fieldWidth, fieldHeight);
        features[7] = orbitalWallDistance(origin.x, origin.y, distance, directAngle, -surfDir, maxEscapeAngle, fieldWidth, fieldHeight);

        EnemyWave wave = new EnemyWave(new Point2D.Double(origin.x, origin.y), event.fireTick(), power, directAngle, surfDir, features);

        // Built before the wave is stored, so the wave has a profile before its first tick.
        ensureProfile(wave);
        enemyWaves.add(wave);
    }

    // --- Tick ---

    @Override
    public void tick() {
        long now = robot.getTime();
        Point2D.Double me = new Point2D.Double(robot.getX(), robot.getY());

        Iterator<EnemyWave> it = enemyWaves.iterator();
        while (it.hasNext()) {
            EnemyWave wave = it.next();

            double distToOrigin = me.distance(wave.fireOrigin);
            double traveled = wave.distanceTraveled(now);

            // Counted once, when the wave front is 18 past our centre. The GuessFactor is taken
            // from our current position; the total count grows while the hit count only decays.
            if (!wave.loggedPass && traveled > distToOrigin + WALL_SPACING) {
                double gf = getFactor(wave, me);
                flattenerBuffer.add(wave.features, gf, 1.0);
                enemyTotalWaves = enemyTotalWaves * HIT_RATE_DECAY + 1.0;
                enemyHitWaves *= HIT_RATE_DECAY;
                wave.loggedPass = true;
            }

            // Between 18 and 60 past us the wave is kept but has negative ticksToImpact, so
            // surfing ignores it.
            if (traveled > distToOrigin + DIST_TOLERANCE) it.remove();
        }

        // Runs after the cleanup so that the danger inputs and surfing never use removed waves.
        updateDangerInputs();
        if (surfEnabled) {
            doSurf();
        } else {
            surfing = false;
        }
    }

    // --- HitByBulletReceiver ---

    @Override
    public void onHitByBullet(HitByBulletEvent event) {
        // A bullet that hit us weighs 1.0. A bullet stopped by one of ours weighs 0.75 and does
        // not count toward the hit rate.
        recordBulletHit(event.getBullet(), 1.0, true);
    }

    // --- BulletHitBulletReceiver ---

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        recordBulletHit(event.getHitBullet(), 0.75, false);
    }

    private void recordBulletHit(Bullet enemyBullet, double sampleWeight, boolean hitUs) {
        if (enemyBullet == null) return;
        long now = robot.getTime();
        double bulletVelocity = Rules.getBulletSpeed(enemyBullet.getPower());
        double bx = enemyBullet.getX();
        double by = enemyBullet.getY();

        EnemyWave hitWave = null;
        // Starting at the tolerance means only waves whose front is within 60 of the bullet
        // qualify, and the closest one wins.
        double bestGap = DIST_TOLERANCE;
        for (EnemyWave wave : enemyWaves) {
            // Speed must match within EPS, which stands in for matching bullet power.
            if (Math.abs(wave.velocity - bulletVelocity) > EPS) continue;
            double gap = Math.abs(Math.hypot(bx - wave.fireOrigin.x, by - wave.fireOrigin.y) - wave.distanceTraveled(now));
            if (gap < bestGap) { bestGap = gap; hitWave = wave; }
        }

        if (hitWave != null) {
            // The GuessFactor comes from the bullet's own position, not from ours.
            double hitGf = getFactor(hitWave, new Point2D.Double(bx, by));
            hitBuffer.add(hitWave.features, hitGf, sampleWeight);
            // If the wave was already logged as passed, it is not counted again. Either way it is
            // removed below.
            if (hitUs && !hitWave.loggedPass) {
                enemyHitWaves = enemyHitWaves * HIT_RATE_DECAY + 1.0;
                enemyTotalWaves = enemyTotalWaves * HIT_RATE_DECAY + 1.0;
                hitWave.loggedPass = true;
            }
            enemyWaves.remove(hitWave);
            // Only hit-buffer changes bump the version. Flattener adds in tick() do not, so cached
            // profiles can lag behind the flattener buffer.
            profileVersion++;
        }
    }

    // --- Wave helpers ---

    private void ensureProfile(EnemyWave wave) {
        if (wave.builtVersion == profileVersion) return;

        // Rebuilds the distance from feature 0 as ticks × 80 × speed. It is floored at 100, and
        // because feature 0 is capped at 1.5 the estimate is too.
        double dist = Math.max(100.0, wave.features[0] * 80.0 * wave.velocity);
        // Angular half-width of the robot, in GuessFactor units. At distance 400 with an escape
        // angle of 0.815, atan(18/400)/0.815 is about 0.055; times 1.5 gives a bandwidth of about
        // 0.083.
        double botHalfGf = Math.atan2(WALL_SPACING, dist) / wave.maxEscapeAngle;
        double bandwidth = clamp(botHalfGf * 1.5, 0.08, 0.25);

        boolean hasHits = hitBuffer.fillProfile(wave.features, bandwidth, scratchHit);
        double flattenerWeight = currentFlattenerWeight();
        // Short-circuits, so the flattener buffer is queried only when its weight is positive.
        boolean hasFlat = flattenerWeight > 0 && flattenerBuffer.fillProfile(wave.features, bandwidth, scratchFlat);

        // Prior danger around head-on (GF 0) and linear (GF from lateral velocity) targeting.
        // Real hit/flat buffer profiles dominate once the hit buffer fills.
        double priorWeight = 0.20 / (1.0 + 0.15 * hitBuffer.size());
        // Feature 1 is |lat vel|/8, and GuessFactors are oriented by surfDirection, so this
        // linear-aim estimate is always in [0, 1].
        double linearGf = clamp(wave.features[1], 0.0, 1.0);
        for (int b = 0; b < BINS; b++) {
            double gf = -1.0 + 2.0 * b / (BINS - 1);
            double dHot = (gf - 0.0) / 0.12;
            double dLin = (gf - linearGf) / 0.14;
            // Two Cauchy bumps, at GF 0 (width 0.12) and at the linear GF (width 0.14, scaled by
            // 0.8). The sum is not renormalised, so the bins can exceed 1 in total.
            double danger = priorWeight * ((1.0 / (1.0 + dHot * dHot)) + (0.8 / (1.0 + dLin * dLin)));
            if (hasHits) danger += scratchHit[b];
            if (hasFlat) danger += flattenerWeight * scratchFlat[b];
            wave.dangerBins[b] = danger;
        }
        wave.builtVersion = profileVersion;
    }

    private double currentFlattenerWeight() {
        // The flattener stays off until at least 12 decayed waves and 15 flattener samples exist.
        if (enemyTotalWaves < 12.0 || flattenerBuffer.size() < 15) return 0.0;
        double hitRate = enemyHitWaves / enemyTotalWaves;
        if (hitRate <= FLATTENER_THRESHOLD) return 0.0;
        return clamp((hitRate - FLATTENER_THRESHOLD) / 0.12, 0.0, FLATTENER_MAX_WEIGHT);
    }

    /**
     * Waves more than one tick from reaching our centre, sorted soonest first. Waves already
     * passing are left out.
     */
    private List<EnemyWave> activeIncomingWaves() {
        List<EnemyWave> incoming = new ArrayList<>();
        for (EnemyWave wave : enemyWaves) {
            if (ticksToImpact(wave) > 1) incoming.add(wave);
        }
        incoming.sort(Comparator.comparingDouble(this::ticksToImpact));
        return incoming;
    }

    /**
     * Ticks until the wave front reaches our current centre. It becomes negative once the front is
     * past us.
     */
    double ticksToImpact(EnemyWave wave) {
        double gap = Math.hypot(robot.getX() - wave.fireOrigin.x, robot.getY() - wave.fireOrigin.y) - wave.distanceTraveled(robot.getTime());
        return gap / wave.velocity;
    }

    /**
     * Recompute the four danger inputs from the soonest upcoming enemy wave.
     */
    private void updateDangerInputs() {
        List<EnemyWave> incoming = activeIncomingWaves();
        if (incoming.isEmpty()) {
            clearDangerInputs();
            return;
        }
        EnemyWave soonest = incoming.get(0);
        double ticks = ticksToImpact(soonest);
        // Waves more than 50 ticks away produce no inputs.
        if (ticks > 50) {
            clearDangerInputs();
            return;
        }

        ensureProfile(soonest);
        System.arraycopy(soonest.dangerBins, 0, surfStats, 0, BINS);

        // Linear ramp, so a wave 25 ticks away gives 0.5 and one at 50 ticks gives 0.
        cachedUrgency = clamp(1.0 - (ticks / 50.0), 0.0, 1.0);

        Point2D.Double me = new Point2D.Double(robot.getX(), robot.getY());
        double bearing = absoluteBearing(me, soonest.fireOrigin);
        // Dividing by π maps the relative angle from [-π, π] to [-1, 1].
        cachedBearing = Utils.normalRelativeAngle(bearing - robot.getHeadingRadians()) / Math.PI;

        SimState nowState = currentSimState();
        double dLeft = simulateWave(nowState, soonest, -1).danger;
        double dRight = simulateWave(nowState, soonest, 1).danger;
        // 1 - exp(-2d) squashes danger from [0, ∞) into [0, 1). For example, d = 0.35 gives about
        // 0.50.
        cachedDangerLeft = 1.0 - Math.exp(-dLeft * 2.0);
        cachedDangerRight = 1.0 - Math.exp(-dRight * 2.0);
    }

    private void clearDangerInputs() {
        cachedDangerLeft = 0;
        cachedDangerRight = 0;
        cachedUrgency = 0;
        cachedBearing = 0;
    }

    private SimState currentSimState() {
        return new SimState(robot.getX(), robot.getY(), robot.getHeadingRadians(), robot.getVelocity(), robot.getTime());
    }

    private void doSurf() {
        // Stays false unless one of the branches below actually drives the robot.
        surfing = false;

        List<EnemyWave> incoming = activeIncomingWaves();
        EnemyWave wave1 = null;
        EnemyWave wave2 = null;
        // In non-full mode, surfing only engages when the soonest wave is within surfWindow ticks.
        if (!incoming.isEmpty() && (fullSurf || ticksToImpact(incoming.get(0)) <= surfWindow)) {
            wave1 = incoming.get(0);
            if (incoming.size() > 1) wave2 = incoming.get(1);
        }
        if (wave1 == null) {
            if (fullSurf && hasEnemy) {
                // Between waves, keep orbiting the enemy at the preferred distance.
                driveOrbitDistanced(new Point2D.Double(enemyX, enemyY), lastOrbitDir);
                surfing = true;
            }
            return;
        }

        ensureProfile(wave1);
        System.arraycopy(wave1.dangerBins, 0, surfStats, 0, BINS);
        if (wave2 != null) ensureProfile(wave2);

        SimState start = currentSimState();
        // -1 and 1 are the orbit directions and 0 means stop.
        final int[] dirs = {-1, 0, 1};
        int bestDir = lastOrbitDir;
        double bestDanger = Double.POSITIVE_INFINITY;
        // Each of the 3 first-wave choices also tries 3 second-wave replies, which is up to 12
        // simulations per tick.
        for (int d1 : dirs) {
            SimResult r1 = simulateWave(start, wave1, d1);
            double totalDanger = r1.danger;
            if (wave2 != null) {
                // Safest direction against the second wave, starting where the first one leaves us.
                double bestD2 = Double.POSITIVE_INFINITY;
                for (int d2 : dirs) {
                    SimResult r2 = simulateWave(r1.endState, wave2, d2);
                    if (r2.danger < bestD2) bestD2 = r2.danger;
                }
                // Only the best reply to the second wave counts, discounted by 0.55.
                totalDanger += SECOND_WAVE_DISCOUNT * bestD2;
            }
            if (d1 == lastOrbitDir) totalDanger *= 0.985; // tiny hysteresis against flip-flop
            if (totalDanger < bestDanger) { bestDanger = totalDanger; bestDir = d1; }
        }

        // Stopping sets no turn and leaves lastOrbitDir unchanged, so the next orbit resumes the
        // previous direction.
        if (bestDir == 0) {
            robot.setAhead(0);
            robot.setTurnRightRadians(0);
        } else {
            lastOrbitDir = bestDir;
            driveOrbitDistanced(wave1.fireOrigin, bestDir);
        }
        surfing = true;
    }

    /**
     * Drive toward the tangent point blended by distance error: close in when we're far from the
     * preferred range, lengthen the orbit radius when we're too close. The angle is shared with
     * the sim so we score the same angle we drive.
     */
    private void driveOrbitDistanced(Point2D.Double orbitCenter, int dir) {
        Point2D.Double me = new Point2D.Double(robot.getX(), robot.getY());
        double goAngle = distancedOrbitAngle(me, orbitCenter, dir);
        Movement.moveTowards(robot, goAngle, 100);
    }

    private double distancedOrbitAngle(Point2D.Double pos, Point2D.Double orbitCenter, int dir) {
        double dist = pos.distance(orbitCenter);
        // For example, with a preferred distance of 620 at distance 310, distRatio is 0.5 and the
        // attack angle is 0.225 rad.
        double distRatio = (preferredDistance - dist) / preferredDistance; // + = too close, - = too far
        // A positive attack angle turns the heading outward from the tangent, and a negative one
        // turns it inward. The inward limit -0.30 is reached beyond about 1.67 ×
        // preferredDistance.
        double attackAngle = clamp(distRatio * 0.45, -0.30, 0.45);
        double absBearing = absoluteBearing(orbitCenter, pos);
        return wallSmoothing(pos, absBearing + dir * (Math.PI / 2 - attackAngle), dir);
    }

    /**
     * Forward-simulate one enemy wave under "orbit toward preferred distance in direction dir"
     * (dir 0 = stop). The simulation approximates the real movement: turn-rate limited heading,
     * 1 u/t^2 acceleration, 2 u/t^2 deceleration, stopping at walls, and wall smoothing. Returns
     * the danger summed over the GuessFactor interval we cover when the wave passes, scaled by
     * bullet damage, closeness to the enemy and wall proximity.
     */
    private SimResult simulateWave(SimState start, EnemyWave wave, int dir) {
        double x = start.x, y = start.y, heading = start.heading, vel = start.velocity;
        long tick = start.tick;
        double fieldWidth = robot.getBattleFieldWidth();
        double fieldHeight = robot.getBattleFieldHeight();

        double minGf = Double.POSITIVE_INFINITY;
        double maxGf = Double.NEGATIVE_INFINITY;
        boolean intersected = false;
        Point2D.Double pos = new Point2D.Double(x, y);

        // Capped at 120 ticks. Waves that do not arrive by then fall back to the end position.
        for (int step = 0; step < 120; step++) {
            if (dir == 0) {
                // Stopping brakes by 2 per tick and keeps the heading.
                if (Math.abs(vel) <= 2) vel = 0;
                else vel -= Math.signum(vel) * 2;
            } else {
                pos.x = x;
                pos.y = y;
                double goAngle = distancedOrbitAngle(pos, wave.fireOrigin, dir);
                double turnAngle = Utils.normalRelativeAngle(goAngle - heading);
                double moveDir = 1;
                // Turns of more than 90° are replaced by driving backwards with the opposite turn.
                if (Math.abs(turnAngle) > Math.PI / 2) {
                    turnAngle = Utils.normalRelativeAngle(turnAngle + Math.PI);
                    moveDir = -1;
                }
                // Turn limit depends on the current speed, so a faster robot turns less.
                double maxTurn = Rules.getTurnRateRadians(vel);
                heading = Utils.normalAbsoluteAngle(heading + clamp(turnAngle, -maxTurn, maxTurn));
                // Braking against moveDir removes 2 per tick. Below 2 the speed crosses zero, so v
                // = -1 with moveDir 1 gives 0.5.
                if (vel * moveDir < 0) {
                    if (Math.abs(vel) >= 2) vel += 2 * moveDir;
                    else vel = moveDir * (1 - Math.abs(vel) / 2.0);
                } else {
                    // Otherwise it accelerates by 1 per tick, up to a speed of 8.
                    vel = clamp(vel + moveDir, -8, 8);
                }
            }

            x += Math.sin(heading) * vel;
            y += Math.cos(heading) * vel;
            // Leaving the inset field clamps the position and zeroes speed, like hitting a wall.
            if (x < WALL_SPACING || x > fieldWidth - WALL_SPACING
                || y < WALL_SPACING || y > fieldHeight - WALL_SPACING) {
                x = clamp(x, WALL_SPACING, fieldWidth - WALL_SPACING);
                y = clamp(y, WALL_SPACING, fieldHeight - WALL_SPACING);
                vel = 0;
            }
            tick++;

            double distFromOrigin = Math.hypot(x - wave.fireOrigin.x, y - wave.fireOrigin.y);
            double traveled = wave.distanceTraveled(tick);
            // While the front lies within ±18 of our centre, the wave overlaps the robot. Each
            // such tick widens the covered GuessFactor span by the robot's half-width.
            if (traveled >= distFromOrigin - WALL_SPACING) {
                pos.x = x;
                pos.y = y;
                double gf = getFactor(wave, pos);
                double botHalfGf = Math.atan2(WALL_SPACING, Math.max(1.0, distFromOrigin)) / wave.maxEscapeAngle;
                minGf = Math.min(minGf, gf - botHalfGf);
                maxGf = Math.max(maxGf, gf + botHalfGf);
                intersected = true;
            }
            // Stops once the front is 18 past us, so the ticks recorded are exactly the overlap
            // window.
            if (traveled > distFromOrigin + WALL_SPACING) break;
        }

        // If the wave never reached us within 120 steps, the end position alone, widened by the
        // robot's half-width, is used.
        if (!intersected) {
            pos.x = x;
            pos.y = y;
            double gf = getFactor(wave, pos);
            double distFromOrigin = Math.max(1.0, pos.distance(wave.fireOrigin));
            double botHalfGf = Math.atan2(WALL_SPACING, distFromOrigin) / wave.maxEscapeAngle;
            minGf = gf - botHalfGf;
            maxGf = gf + botHalfGf;
        }

        double binDanger = integrateDanger(wave.dangerBins, minGf, maxGf);
        // Uses the last scanned enemy position when known, otherwise the wave origin.
        double endDist = hasEnemy ? Math.hypot(x - enemyX, y - enemyY)
                : Math.hypot(x - wave.fireOrigin.x, y - wave.fireOrigin.y);
        // Ending closer is penalised: the factor is 2.8 at distance 100 or less and 1.5 at 360.
        double distFactor = 1.0 + 180.0 / Math.max(100.0, endDist);
        double wallDist = Math.min(Math.min(x, fieldWidth - x), Math.min(y, fieldHeight - y));
        // Adds 15% when ending within 36 of a wall.
        double cornerFactor = wallDist < WALL_SPACING * 2 ? 1.15 : 1.0;
        // The 1e-4 keeps damage, distance and corner factors effective when the covered bins hold
        // zero danger.
        double totalDanger = (binDanger + 1e-4) * wave.damage * distFactor * cornerFactor;
        return new SimResult(new SimState(x, y, heading, vel, tick), totalDanger);
    }

    /**
     * Sums the bins covering [minGf, maxGf], both ends included. The bounds are clamped to [-1, 1]
     * and swapped if reversed.
     */
    private static double integrateDanger(double[] bins, double minGf, double maxGf) {
        int lo = factorToBin(clamp(minGf, -1.0, 1.0));
        int hi = factorToBin(clamp(maxGf, -1.0, 1.0));
        if (lo > hi) { int tmp = lo; lo = hi; hi = tmp; }
        double sum = 0;
        for (int i = lo; i <= hi; i++) sum += bins[i];
        return sum;
    }

    /**
     * Offset angle from the head-on line as a fraction of the escape angle, signed by
     * surfDirection and clamped. For example, 0.4 rad with an escape angle of 0.815 and
     * surfDirection -1 gives about -0.49.
     */
    static double getFactor(EnemyWave wave, Point2D.Double targetLocation) {
        double offsetAngle = Utils.normalRelativeAngle(absoluteBearing(wave.fireOrigin, targetLocation) - wave.directAngle);
        return clamp(offsetAngle / wave.maxEscapeAngle * wave.surfDirection, -1.0, 1.0);
    }

    /**
     * Nearest bin, so GF -1 maps to 0, GF 0 to 23 and GF 1 to 46.
     */
    private static int factorToBin(double gf) {
        int idx = (int) Math.round((BINS - 1) / 2.0 * (gf + 1.0));
        return Math.max(0, Math.min(BINS - 1, idx));
    }

    /**
     * Rotates the angle in steps of 0.05 rad, in the orbit direction, until a 160-long probe ends
     * inside the field inset by 18. After 130 steps (6.5 rad) it returns whatever angle it
     * reached.
     */
    public double wallSmoothing(Point2D.Double botLocation, double angle, int orientation) {
        double fieldWidth = robot.getBattleFieldWidth();
        double fieldHeight = robot.getBattleFieldHeight();
        Rectangle2D.Double fieldRect = new Rectangle2D.Double(
            WALL_SPACING,
            WALL_SPACING,
            fieldWidth - (WALL_SPACING * 2),
            fieldHeight - (WALL_SPACING * 2)
        );
        int guard = 0;

        while (!fieldRect.contains(
            botLocation.x + Math.sin(angle) * WALL_STICK,
            botLocation.y + Math.cos(angle) * WALL_STICK
        ) && guard++ < 130) {
            angle += orientation * 0.05;
        }
        return angle;
    }

    // --- Feature helpers ---

    /**
     * Fraction (0..1) of the maximum escape angle, in direction {@code dir}, that can be orbited
     * at {@code distance} from the origin before leaving the field.
     */
    private static double orbitalWallDistance(double originX, double originY, double distance, double directAngle, int dir, double maxEscapeAngle, double fieldWidth, double fieldHeight) {
        // Samples 10 equal steps out to the full escape angle. If step i is the first to leave the
        // field, it returns (i - 1)/10; for example, a failure at i = 4 gives 0.3.
        double step = maxEscapeAngle / 10;
        for (int i = 1; i <= 10; i++) {
            double angle = directAngle + dir * i * step;
            double x = originX + Math.sin(angle) * distance;
            double y = originY + Math.cos(angle) * distance;
            if (x < WALL_SPACING || x > fieldWidth - WALL_SPACING || y < WALL_SPACING || y > fieldHeight - WALL_SPACING) return (i - 1) / 10.0;
        }
        return 1.0;
    }

    /**
     * Uses Robocode's convention, where 0 points north (+y) and angles grow clockwise.
     */
    public static double absoluteBearing(Point2D.Double source, Point2D.Double target) {
        return Math.atan2(target.x - source.x, target.y - source.y);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void onRoundEnded(RoundEndedEvent event) {
        // Only per-round state is cleared. The static buffers and hit-rate counters carry over,
        // and lastSelfSurfDir keeps its value.
        enemyWaves.clear();
        surfing = false;
        hasEnemy = false;
        lastSelfAbsLatVel = 0;
        lastSelfVelChangeTick = 0;
        lastSelfDirChangeTick = 0;
        clearDangerInputs();
    }

    @Override
    public void onBattleEnded(BattleEndedEvent event) {
        // Clears both the per-round waves and all static learned state, so the next battle starts
        // from nothing.
        enemyWaves.clear();
        resetBattleState();
        surfing = false;
        hasEnemy = false;
        clearDangerInputs();
    }
}
