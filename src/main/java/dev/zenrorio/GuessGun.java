/*
 * Aims and fires at one scanned enemy by predicting its guess factor: its angular offset from the
 * direct bearing when a wave reaches it, divided by the maximum escape angle and signed by its
 * lateral direction. onScannedRobot stores the enemy's state and resolves pending waves into
 * samples for two static SampleBuffer memories, which all instances share and which persist across
 * rounds. aimAndFire builds an eight-value query, picks the main memory, the real-bullet memory or
 * linear lead by decayed hit rates, turns the gun, may fire, and records a new wave. Waves are
 * recorded only in a tick whose scan onScannedRobot has already handled.
 */
package dev.zenrorio;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.RoundEndedEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

class GuessGun implements Tick, BulletHitReceiver, ScanReceiver, RoundEndReceiver, BattleEndedReceiver {
    /**
     * Guess-factor grid size: 31 points from -1 to 1 in steps of 2/30 (about 0.067), also the
     * length of the currentStats histogram.
     */
    static final int NUM_BINS = 31;

    private static final int NUM_FEATURES = 8;
    private static final int MAIN_CAPACITY = 1600;
    private static final int REAL_CAPACITY = 160;
    private static final int MAIN_K_MAX = 80;
    private static final int REAL_K_MAX = 16;
    /**
     * Until the main memory holds this many samples, aimAndFire skips the memories and aims with
     * linear lead.
     */
    private static final int COLD_START_SAMPLES = 10;
    private static final int REAL_BUFFER_MIN_SAMPLES = 15;
    private static final double WALL_MARGIN = 18.0;
    private static final double GUN_HEAT_EPS = 1e-9;
    private static final double MIN_FIRE_POWER = 0.1;
    private static final double MAX_FIRE_POWER = 3.0;
    /**
     * A real bullet's sample weighs 3.0 / 0.5 = 6 times a virtual one in the main memory.
     */
    private static final double VIRTUAL_WAVE_WEIGHT = 0.5;
    private static final double REAL_WAVE_WEIGHT = 3.0;
    /**
     * Each resolved real wave scales the hit and shot tallies by 0.94, so they reflect roughly the
     * last 1 / (1 - 0.94), about 17, shots.
     */
    private static final double VIRTUAL_SCORE_DECAY = 0.94;
    // Largest remaining gun turn at which a shot is still fired.
    private static final double MAX_FIRE_AIM_ERROR = 0.5;
    private static final double POINT_BLANK_DISTANCE = 100.0;
    /**
     * Multipliers on each squared feature difference in the kNN distance, indexed as in
     * buildFeatures; lateral speed (index 1) counts most.
     */
    private static final double[] FEATURE_WEIGHTS = {
            1.5, 3.0, 1.0, 1.5, 1.0, 1.5, 2.0, 0.8
    };

    /**
     * Ring buffer of situation features and guess factors, queried by weighted kNN
     * followed by a kernel density search over guess factors.
     */
    static final class SampleBuffer {
        private final int capacity;
        /**
         * The neighbour count k is sqrt(count) * kSqrtScale, clamped to [kMin, kMax] and then to
         * count.
         */
        private final int kMin;
        private final int kMax;
        private final double kSqrtScale;
        /**
         * Scales how fast a sample's weight falls with its age, counted in later samples.
         */
        private final double ageDecay;
        /**
         * Parallel arrays indexed by slot; slots are reused in ring order once the buffer is full.
         */
        private final double[][] features;
        private final double[] guessFactors;
        private final double[] baseWeights;
        private int count = 0;
        /**
         * Next slot to write; the slot just before it holds the newest sample.
         */
        private int writeIndex = 0;
        /**
         * Scratch arrays reused by every query to hold the current k nearest samples.
         */
        private final double[] topDist;
        private final double[] topGf;
        private final double[] topWeight;

        SampleBuffer(int capacity, int kMin, int kMax, double kSqrtScale, double ageDecay) {
            this.capacity = capacity;
            this.kMin = kMin;
            this.kMax = kMax;
            this.kSqrtScale = kSqrtScale;
            this.ageDecay = ageDecay;
            features = new double[capacity][NUM_FEATURES];
            guessFactors = new double[capacity];
            baseWeights = new double[capacity];
            topDist = new double[kMax];
            topGf = new double[kMax];
            topWeight = new double[kMax];
        }

        int size() {
            return count;
        }

        /**
         * Only the counters are reset; old slot contents are never read because every read is
         * bounded by count.
         */
        void clear() {
            count = 0;
            writeIndex = 0;
        }

        /**
         * Copies the features, so the caller may reuse its array. With capacity 160, the 161st add
         * lands in slot 0 and replaces the oldest sample while count stays at 160.
         */
        void add(double[] f, double gf, double weight) {
            System.arraycopy(f, 0, features[writeIndex], 0, NUM_FEATURES);
            guessFactors[writeIndex] = gf;
            baseWeights[writeIndex] = weight;
            writeIndex = (writeIndex + 1) % capacity;
            if (count < capacity) {
                count++;
            }
        }

        /**
         * Finds the k nearest samples, then returns the guess factor with the highest kernel
         * density, trying each neighbour's own value and the 31 grid points. If outHist is given,
         * it receives the grid densities scaled so the peak is 1000. An empty buffer returns 0 and
         * leaves outHist untouched.
         */
        double bestGuessFactor(double[] q, double baseBandwidth, int[] outHist) {
            if (count == 0) {
                return 0.0;
            }

            // Example: the main memory with 400 samples gives sqrt(400) * 3.0 = 60, inside [18,
            // 80]; with 10 samples, 9 is raised to 18 and then cut to the 10 available.
            int k = Math.min(count,
                    Math.min(kMax, Math.max(kMin, (int) (Math.sqrt(count) * kSqrtScale))));

            int found = 0;
            int maxIdx = 0;
            double maxDist = -1.0;

            // Walks from newest (age 0, at writeIndex - 1) to oldest, wrapping below index 0 to
            // the end of the ring.
            for (int age = 0; age < count; age++) {
                int idx = writeIndex - 1 - age;
                if (idx < 0) idx += capacity;

                double[] f = features[idx];
                double d0 = f[0] - q[0];
                double d1 = f[1] - q[1];
                double d2 = f[2] - q[2];
                double d3 = f[3] - q[3];
                double d4 = f[4] - q[4];
                double d5 = f[5] - q[5];
                double d6 = f[6] - q[6];
                double d7 = f[7] - q[7];
                // Weighted squared distance with no square root; only its ordering and its inverse
                // in the weight below matter.
                double dist = FEATURE_WEIGHTS[0] * d0 * d0
                        + FEATURE_WEIGHTS[1] * d1 * d1
                        + FEATURE_WEIGHTS[2] * d2 * d2
                        + FEATURE_WEIGHTS[3] * d3 * d3
                        + FEATURE_WEIGHTS[4] * d4 * d4
                        + FEATURE_WEIGHTS[5] * d5 * d5
                        + FEATURE_WEIGHTS[6] * d6 * d6
                        + FEATURE_WEIGHTS[7] * d7 * d7;

                // Example: with the main decay 0.002, a sample 500 adds old has half weight; with
                // the real decay 0.03, half weight comes after about 33 adds.
                double recency = 1.0 / (1.0 + ageDecay * age);
                // The 0.05 keeps exact matches finite: a distance of 0 gives 20 times the base
                // weight.
                double matchWeight = baseWeights[idx] * recency / (dist + 0.05);

                // The first k samples fill the slots while the farthest of them is tracked.
                if (found < k) {
                    topDist[found] = dist;
                    topGf[found] = guessFactors[idx];
                    topWeight[found] = matchWeight;
                    if (dist > maxDist) {
                        maxDist = dist;
                        maxIdx = found;
                    }
                    found++;
                } else if (dist < maxDist) {
                    topDist[maxIdx] = dist;
                    topGf[maxIdx] = guessFactors[idx];
                    topWeight[maxIdx] = matchWeight;

                    maxDist = topDist[0];
                    maxIdx = 0;
                    for (int j = 1; j < k; j++) {
                        if (topDist[j] > maxDist) {
                            maxDist = topDist[j];
                            maxIdx = j;
                        }
                    }
                }
            }

            // The kernel reaches 1.25 * bandwidth on each side; e.g. a bandwidth of 0.1 gives
            // neighbours influence within ±0.125 guess factor.
            double invSupport = 1.0 / (1.25 * baseBandwidth);

            double best = 0.0;
            double bestVal = -1.0;
            for (int b = 0; b < found; b++) {
                double candidate = topGf[b];
                double val = kernelDensity(candidate, found, invSupport);
                if (val > bestVal) {
                    bestVal = val;
                    best = candidate;
                }
            }

            double maxObservedVal = 0.0;
            double[] rawVal = (outHist != null) ? new double[NUM_BINS] : null;
            for (int b = 0; b < NUM_BINS; b++) {
                // Grid point b maps to -1 + b/15: b = 0 gives -1, b = 15 gives 0, b = 30 gives 1.
                // A grid point wins only with strictly higher density, so ties keep the neighbour
                // candidate.
                double candidate = -1.0 + 2.0 * b / (NUM_BINS - 1);
                double val = kernelDensity(candidate, found, invSupport);
                if (val > bestVal) {
                    bestVal = val;
                    best = candidate;
                }
                if (rawVal != null) {
                    rawVal[b] = val;
                    if (val > maxObservedVal) {
                        maxObservedVal = val;
                    }
                }
            }

            if (outHist != null && rawVal != null) {
                // With no neighbour inside any kernel, every density is 0 and the histogram is
                // zeroed.
                if (maxObservedVal > 0) {
                    double heatScale = 1000.0 / maxObservedVal;
                    for (int i = 0; i < NUM_BINS; i++) {
                        outHist[i] = (int) Math.round(rawVal[i] * heatScale);
                    }
                } else {
                    Arrays.fill(outHist, 0);
                }
            }

            return clamp(best, -1.0, 1.0);
        }

        /**
         * Biweight kernel: each neighbour adds weight * (1 - u²)², and nothing once |u| reaches 1;
         * e.g. u = 0.5 adds 0.5625 of its weight.
         */
        private double kernelDensity(double candidate, int found, double invSupport) {
            double val = 0.0;
            for (int b = 0; b < found; b++) {
                double u = (candidate - topGf[b]) * invSupport;
                if (u <= -1.0 || u >= 1.0) {
                    continue;
                }
                double t = 1.0 - u * u;
                val += topWeight[b] * t * t;
            }
            return val;
        }
    }

    /**
     * A real or virtual shot whose circle grows at velocity per tick from the fire-time origin
     * until it reaches the enemy. It also stores the query features and each gun's predicted guess
     * factor, used to score the guns.
     */
    private static final class Wave {
        final double originX;
        final double originY;
        final double directAngle;
        final double velocity;
        final double maxEscapeAngle;
        final int direction;
        final long fireTime;
        final boolean realBullet;
        final double[] features;
        final boolean hasMainPred;
        final double mainPredGf;
        final boolean hasRealPred;
        final double realPredGf;
        final double linearPredGf;

        Wave(double originX, double originY, double directAngle, double velocity,
             int direction, long fireTime, boolean realBullet, double[] features,
             boolean hasMainPred, double mainPredGf,
             boolean hasRealPred, double realPredGf, double linearPredGf) {
            this.originX = originX;
            this.originY = originY;
            this.directAngle = directAngle;
            this.velocity = velocity;
            // 8 is Robocode's top robot speed; e.g. power 3 gives bullet speed 11 and asin(8/11),
            // about 0.81 rad. The min keeps the asin argument at or below 1.
            this.maxEscapeAngle = Math.asin(Math.min(1.0, 8.0 / velocity));
            this.direction = direction;
            this.fireTime = fireTime;
            this.realBullet = realBullet;
            this.features = features;
            this.hasMainPred = hasMainPred;
            this.mainPredGf = mainPredGf;
            this.hasRealPred = hasRealPred;
            this.realPredGf = realPredGf;
            this.linearPredGf = linearPredGf;
        }
    }

    // All waves train the larger memory; real bullets also train a shorter one.
    private static final SampleBuffer mainBuffer =
            new SampleBuffer(MAIN_CAPACITY, 18, MAIN_K_MAX, 3.0, 0.002);
    /**
     * The real-bullet memory is smaller and favours recent samples more strongly, with 6 to 16
     * neighbours.
     */
    private static final SampleBuffer realBuffer =
            new SampleBuffer(REAL_CAPACITY, 6, REAL_K_MAX, 1.4, 0.03);

    // Only real bullets decide which gun is good. Virtual waves still feed the landing memory.
    private static double mainVirtualHits = 0.0;
    private static double mainVirtualShots = 0.0;
    private static double realVirtualHits = 0.0;
    private static double realVirtualShots = 0.0;
    private static double linearVirtualHits = 0.0;
    private static double linearVirtualShots = 0.0;

    /**
     * Static marks of the last scan's round and time, used to detect a new battle in the same
     * process.
     */
    private static int lastSeenRound = -1;
    private static long lastSeenTime = Long.MAX_VALUE;

    private final AdvancedRobot robot;
    private final List<Wave> waves = new ArrayList<>();
    /**
     * Histogram filled by the selected memory's query; it is not updated when linear lead is
     * selected or used.
     */
    private final int[] currentStats = new int[NUM_BINS];

    /**
     * Sign of the enemy's lateral velocity, kept unchanged while lateral speed is at most 0.1, so
     * a stop does not flip it.
     */
    int direction = 1;
    private boolean hasScan = false;
    private long lastScanTick = Long.MIN_VALUE;
    private double enemyX;
    private double enemyY;
    private boolean hasPrevEnemyPos = false;
    private long prevEnemyTick = Long.MIN_VALUE;
    private double prevEnemyX;
    private double prevEnemyY;
    private double enemyAbsBearing;
    private double enemyDistance;
    private double enemyHeading;
    private double enemyVelocity;
    private double enemyEnergy;
    private double enemyLatVel;
    private double enemyRadVel;
    private double enemyLatAccel;
    private double lastAbsLatVel = 0.0;
    /**
     * Ticks of the last marked lateral speed change and the last reversal; features 4 and 5
     * measure time since these.
     */
    private long lastVelChangeTick = 0L;
    private long lastDirChangeTick = 0L;
    private double lastBestGf = 0.0;
    /**
     * lastBestGf is reused between re-queries while hasCachedGf is true; both are reset each
     * round.
     */
    private boolean hasCachedGf = false;
    private long lastQueryTick = Long.MIN_VALUE;
    /**
     * Limits virtual waves to one every 2 ticks.
     */
    private long lastVirtualWaveTick = Long.MIN_VALUE;

    GuessGun(AdvancedRobot robot, PositionTimeline timeline) {
        this.robot = robot;
    }

    int[] currentStats() {
        return currentStats;
    }

    /**
     * Clears the static memories and gun scores that all instances share.
     */
    static void resetBattleState() {
        mainBuffer.clear();
        realBuffer.clear();
        mainVirtualHits = 0.0;
        mainVirtualShots = 0.0;
        realVirtualHits = 0.0;
        realVirtualShots = 0.0;
        linearVirtualHits = 0.0;
        linearVirtualShots = 0.0;
        lastSeenRound = -1;
        lastSeenTime = Long.MAX_VALUE;
    }

    @Override
    public void onBulletHit(BulletHitEvent e) {
        // Intentionally ignored. Learning comes from waves resolved on scans.
    }

    @Override
    public void tick() {
        // Nothing to do per tick; aiming and firing happen in aimAndFire.
    }

    @Override
    public void onRoundEnded(RoundEndedEvent e) {
        // Only per-round pipeline state is cleared. The GF memories persist across rounds.
        waves.clear();
        hasScan = false;
        hasPrevEnemyPos = false;
        lastScanTick = Long.MIN_VALUE;
        prevEnemyTick = Long.MIN_VALUE;
        lastAbsLatVel = 0.0;
        lastVelChangeTick = 0L;
        lastDirChangeTick = 0L;
        hasCachedGf = false;
        lastQueryTick = Long.MIN_VALUE;
        lastVirtualWaveTick = Long.MIN_VALUE;
    }

    @Override
    public void onBattleEnded(BattleEndedEvent e) {
        waves.clear();
        resetBattleState();
        Arrays.fill(currentStats, 0);
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        // Sentry robots are never tracked or learned from.
        if (e.isSentryRobot()) {
            return;
        }
        long now = robot.getTime();
        int round = robot.getRoundNum();
        // Round 0 reached after a later round, or time going backwards, means a new battle.
        // Because lastSeenTime starts at Long.MAX_VALUE, the first scan of round 0 also resets.
        if (round == 0 && (lastSeenRound > 0 || now < lastSeenTime)) {
            resetBattleState();
        }
        lastSeenRound = round;
        lastSeenTime = now;
        // Keeps the previous scan's position so resolveWaves can interpolate when a wave crossed
        // between scans.
        if (hasScan) {
            prevEnemyX = enemyX;
            prevEnemyY = enemyY;
            prevEnemyTick = lastScanTick;
            hasPrevEnemyPos = true;
        }

        enemyAbsBearing = Utils.normalAbsoluteAngle(robot.getHeadingRadians() + e.getBearingRadians());
        enemyDistance = e.getDistance();
        // Robocode angles start at north and turn clockwise, so x uses sin and y uses cos.
        enemyX = robot.getX() + Math.sin(enemyAbsBearing) * enemyDistance;
        enemyY = robot.getY() + Math.cos(enemyAbsBearing) * enemyDistance;
        enemyHeading = e.getHeadingRadians();
        enemyVelocity = e.getVelocity();
        enemyEnergy = e.getEnergy();
        lastScanTick = now;
        hasScan = true;
        // Waves are resolved with the new position but before direction changes; each wave uses
        // the direction stored when it was fired.
        resolveWaves(now);

        // Lateral speed is the part perpendicular to the line of sight, positive when the enemy
        // moves clockwise around us; radial speed is positive when it moves away.
        enemyLatVel = Math.sin(enemyHeading - enemyAbsBearing) * enemyVelocity;
        enemyRadVel = Math.cos(enemyHeading - enemyAbsBearing) * enemyVelocity;
        double currAbsLatVel = Math.abs(enemyLatVel);
        int prevDir = direction;
        if (currAbsLatVel > 0.1) {
            direction = enemyLatVel >= 0.0 ? 1 : -1;
        }

        // Direction changes reset the age features.
        if (direction != prevDir) {
            lastDirChangeTick = now;
            lastVelChangeTick = now;
            // -1 marks a reversal in the acceleration feature.
            enemyLatAccel = -1.0;
        } else {
            // The change is per scan, not per tick, and is halved, so e.g. lateral speed going 8
            // to 6 gives -1 and 4 to 5 gives 0.5.
            double rawAccel = currAbsLatVel - lastAbsLatVel;
            enemyLatAccel = clamp(rawAccel / 2.0, -1.0, 1.0);
            // Only changes larger than 0.5 restart the time-since-velocity-change feature.
            if (Math.abs(rawAccel) > 0.5) {
                lastVelChangeTick = now;
            }
        }
        lastAbsLatVel = currAbsLatVel;

    }

    /**
     * Turns the gun and fires if the caller requested a shot.
     *
     * Returns the selected bearing, or NaN before the first scan. Ticks without a shot still create
     * virtual waves, so the predictor keeps learning.
     */
    double aimAndFire(double wantedFirePower, double firePower) {
        if (!hasScan) {
            return Double.NaN;
        }

        long now = robot.getTime();
        // Waves are only recorded on the tick of a scan, so their origin and bearing match the
        // stored enemy state.
        boolean freshScan = now == lastScanTick;
        // firePower sets the bullet's power and speed; wantedFirePower only decides whether a shot
        // is requested.
        double bulletPower = clampFirePower(firePower);
        double bulletSpeed = Rules.getBulletSpeed(bulletPower);
        double maxEscapeAngle = Math.asin(Math.min(1.0, 8.0 / bulletSpeed));

        double[] query = buildFeatures(now, bulletSpeed, maxEscapeAngle);
        // The angle an 18-unit half-width covers at the enemy's distance, as a fraction of the
        // escape angle. Example: distance 400 and speed 14 give 0.045 / 0.608, about 0.074.
        double baseBandwidth = clamp(
                Math.atan2(WALL_MARGIN, Math.max(1.0, enemyDistance)) / maxEscapeAngle,
                0.05, 0.25);
        double linearLeadAngle = linearLeadAngle(bulletSpeed);
        double linearPredGf = clamp(linearLeadAngle / maxEscapeAngle * direction, -1.0, 1.0);

        // Re-query the memories when the gun is nearly cool, when nothing is cached, or every
        // 4 ticks; otherwise reuse the last choice.
        double targetAngle;
        double gunHeat = robot.getGunHeat();
        boolean fireRequested = Double.isFinite(wantedFirePower) && wantedFirePower > 0.0;
        boolean nearCooldown = gunHeat <= 0.4;
        boolean shouldQuery = nearCooldown
                || !hasCachedGf
                || lastQueryTick <= now - 4;
        boolean hasMainPred = false;
        double mainPredGf = linearPredGf;
        boolean hasRealPred = false;
        double realPredGf = linearPredGf;
        // Point-blank range or a cold main memory aims straight by linear lead without querying,
        // leaving currentStats unchanged.
        if (mainBuffer.size() >= COLD_START_SAMPLES && enemyDistance >= POINT_BLANK_DISTANCE) {
            if (shouldQuery) {
                // Only the selected memory's query receives currentStats, so the histogram shows
                // that gun's densities.
                int selectedGun = selectGun();
                mainPredGf = mainBuffer.bestGuessFactor(query, baseBandwidth,
                        selectedGun == 0 ? currentStats : null);
                hasMainPred = true;
                if (realBuffer.size() >= REAL_BUFFER_MIN_SAMPLES) {
                    realPredGf = realBuffer.bestGuessFactor(query, baseBandwidth,
                            selectedGun == 1 ? currentStats : null);
                    hasRealPred = true;
                }
                // Real is chosen only with a real prediction; otherwise the main prediction is
                // used.
                if (selectedGun == 1 && hasRealPred) {
                    lastBestGf = realPredGf;
                } else if (selectedGun == 2) {
                    lastBestGf = linearPredGf;
                } else {
                    lastBestGf = mainPredGf;
                }
                hasCachedGf = true;
                lastQueryTick = now;
            }
            // Converts the guess factor back to an angle; e.g. gf 0.5, direction -1 and escape
            // angle 0.6 aim 0.3 rad counter-clockwise of the bearing.
            targetAngle = enemyAbsBearing + direction * lastBestGf * maxEscapeAngle;
        } else {
            lastBestGf = linearPredGf;
            hasCachedGf = true;
            targetAngle = enemyAbsBearing + linearLeadAngle;
        }

        double gunTurn = Utils.normalRelativeAngle(targetAngle - robot.getGunHeadingRadians());
        robot.setTurnGunRightRadians(gunTurn);

        boolean wasFired = false;
        // Fires only with the gun fully cool, a scan at most 2 ticks old, energy above 0.15, and
        // at most 0.5 rad of gun turn left.
        if (fireRequested && gunHeat <= GUN_HEAT_EPS
                && now - lastScanTick <= 2
                && robot.getEnergy() > 0.15
                && Math.abs(gunTurn) <= MAX_FIRE_AIM_ERROR) {
            Bullet bullet = robot.setFireBullet(bulletPower);
            wasFired = bullet != null;
        }

        // Real shots always make a wave; virtual ones are made at most every 2 ticks.
        if (freshScan && (wasFired || lastVirtualWaveTick <= now - 2)) {
            if (wasFired) {
                // Ensures a real shot carries fresh predictions to score when this tick reused a
                // cached choice or skipped the query.
                if (!hasMainPred && mainBuffer.size() >= COLD_START_SAMPLES) {
                    mainPredGf = mainBuffer.bestGuessFactor(query, baseBandwidth, null);
                    hasMainPred = true;
                }
                if (!hasRealPred && realBuffer.size() >= REAL_BUFFER_MIN_SAMPLES) {
                    realPredGf = realBuffer.bestGuessFactor(query, baseBandwidth, null);
                    hasRealPred = true;
                }
            } else {
                lastVirtualWaveTick = now;
            }
            // Prediction flags are set only for real shots, so virtual waves train the main memory
            // but never change gun scores.
            waves.add(new Wave(robot.getX(), robot.getY(), enemyAbsBearing, bulletSpeed, direction,
                    now, wasFired, query,
                    wasFired && hasMainPred, mainPredGf,
                    wasFired && hasRealPred, realPredGf, linearPredGf));
        }

        return targetAngle;
    }

    /**
     * Returns 0 for main, 1 for real, 2 for linear. Real needs 15 samples, 5 decayed shots and a
     * strictly higher rate than main. Linear must strictly beat the best so far, so ties go to
     * main. Example: main 0.30, real 0.35, linear 0.20 selects 1.
     */
    private int selectGun() {
        double mainHitRate = mainVirtualShots > 1e-6
                ? mainVirtualHits / mainVirtualShots : 0.0;
        double realHitRate = realVirtualShots > 1e-6
                ? realVirtualHits / realVirtualShots : -1.0;
        double linearHitRate = linearVirtualShots > 1e-6
                ? linearVirtualHits / linearVirtualShots : 0.0;
        double bestRate = mainHitRate;
        int selectedGun = 0;
        if (realBuffer.size() >= REAL_BUFFER_MIN_SAMPLES
                && realVirtualShots >= 5.0
                && realHitRate > bestRate) {
            bestRate = realHitRate;
            selectedGun = 1;
        }
        if (linearHitRate > bestRate) {
            selectedGun = 2;
        }
        return selectedGun;
    }

    /**
     * Turns each wave that has reached the enemy into a sample for the memories and, for real
     * bullets, a score for each gun's prediction.
     */
    private void resolveWaves(long now) {
        Iterator<Wave> it = waves.iterator();
        while (it.hasNext()) {
            Wave wave = it.next();
            long elapsed = now - wave.fireTime;
            // Waves fired this tick have not moved yet.
            if (elapsed <= 0L) {
                continue;
            }
            double currTravel = elapsed * wave.velocity;
            double currDist = Point2D.distance(wave.originX, wave.originY, enemyX, enemyY);

            if (currDist > currTravel) {
                continue;
            }

            double hitX = enemyX;
            double hitY = enemyY;
            // When the previous scan was one tick earlier and the wave had not yet reached the
            // enemy then, the crossing point is interpolated between the two positions.
            if (hasPrevEnemyPos && prevEnemyTick == now - 1 && elapsed > 1) {
                double prevTravel = (elapsed - 1) * wave.velocity;
                double prevDist = Point2D.distance(wave.originX, wave.originY,
                        prevEnemyX, prevEnemyY);
                if (prevDist > prevTravel) {
                    // Solves gap(alpha) = 0, with the gap between enemy distance and wave radius
                    // treated as linear over the tick. Example: prevDist 300, prevTravel 290,
                    // currDist 302, currTravel 304 give denom 12 and alpha about 0.83.
                    double denom = (currTravel - prevTravel) - (currDist - prevDist);
                    double alpha = denom > 1e-6
                            ? clamp((prevDist - prevTravel) / denom, 0.0, 1.0)
                            : 1.0;
                    hitX = prevEnemyX + alpha * (enemyX - prevEnemyX);
                    hitY = prevEnemyY + alpha * (enemyY - prevEnemyY);
                }
            }

            double desiredAngle = Math.atan2(hitX - wave.originX, hitY - wave.originY);
            double offset = Utils.normalRelativeAngle(desiredAngle - wave.directAngle);
            double gf = clamp(offset / wave.maxEscapeAngle * wave.direction, -1.0, 1.0);
            mainBuffer.add(wave.features, gf, wave.realBullet ? REAL_WAVE_WEIGHT : VIRTUAL_WAVE_WEIGHT);

            if (wave.realBullet) {
                realBuffer.add(wave.features, gf, 1.0);
                // Half the width of an 18-unit target at this distance in guess-factor units; a
                // prediction within it counts as a hit. Linear lead is always scored for real
                // bullets.
                double hitHalfGf = Math.atan2(WALL_MARGIN, Math.max(1.0, currDist))
                        / wave.maxEscapeAngle;
                if (wave.hasMainPred) {
                    boolean mainHit = Math.abs(gf - wave.mainPredGf) <= hitHalfGf;
                    mainVirtualHits = mainVirtualHits * VIRTUAL_SCORE_DECAY + (mainHit ? 1.0 : 0.0);
                    mainVirtualShots = mainVirtualShots * VIRTUAL_SCORE_DECAY + 1.0;
                }
                if (wave.hasRealPred) {
                    boolean realHit = Math.abs(gf - wave.realPredGf) <= hitHalfGf;
                    realVirtualHits = realVirtualHits * VIRTUAL_SCORE_DECAY + (realHit ? 1.0 : 0.0);
                    realVirtualShots = realVirtualShots * VIRTUAL_SCORE_DECAY + 1.0;
                }
                boolean linearHit = Math.abs(gf - wave.linearPredGf) <= hitHalfGf;
                linearVirtualHits = linearVirtualHits * VIRTUAL_SCORE_DECAY
                        + (linearHit ? 1.0 : 0.0);
                linearVirtualShots = linearVirtualShots * VIRTUAL_SCORE_DECAY + 1.0;
            }
            // Each reached wave is removed, so it trains the memories once.
            it.remove();
        }
    }

    /**
     * Eight features in roughly unit ranges: flight time, lateral speed, radial speed, lateral
     * acceleration, time since a speed change and since a reversal (both relative to flight time),
     * and wall room ahead and behind.
     */
    private double[] buildFeatures(long now, double bulletSpeed, double maxEscapeAngle) {
        double bulletFlightTimeTicks = Math.max(1.0, enemyDistance / bulletSpeed);
        double width = robot.getBattleFieldWidth();
        double height = robot.getBattleFieldHeight();
        double[] f = new double[NUM_FEATURES];
        // Example: distance 400 at bullet speed 14 gives about 28.6 ticks, a value of about 0.36.
        f[0] = clamp(bulletFlightTimeTicks / 80.0, 0.0, 1.5);
        f[1] = clamp(Math.abs(enemyLatVel) / 8.0, 0.0, 1.0);
        f[2] = clamp(enemyRadVel / 8.0, -1.0, 1.0);
        f[3] = enemyLatAccel;
        f[4] = clamp((now - lastVelChangeTick) / bulletFlightTimeTicks, 0.0, 1.0);
        f[5] = clamp((now - lastDirChangeTick) / bulletFlightTimeTicks, 0.0, 1.0);
        f[6] = orbitalWallDistance(robot.getX(), robot.getY(), enemyDistance,
                enemyAbsBearing, direction, maxEscapeAngle, width, height);
        f[7] = orbitalWallDistance(robot.getX(), robot.getY(), enemyDistance,
                enemyAbsBearing, -direction, maxEscapeAngle, width, height);
        return f;
    }

    /**
     * Steps around the circle of the enemy's distance centred on our position, in direction dir,
     * up to the escape angle in 10 steps. Returns the fraction passed before the first point
     * within 18 of a wall: 0.0 if the first step is out, 1.0 if none is.
     */
    private static double orbitalWallDistance(double originX, double originY, double distance,
                                              double directAngle, int dir,
                                              double maxEscapeAngle,
                                              double width, double height) {
        final int STEPS = 10;
        double stepAngle = maxEscapeAngle / STEPS;
        for (int step = 1; step <= STEPS; step++) {
            double angle = directAngle + dir * step * stepAngle;
            double x = originX + Math.sin(angle) * distance;
            double y = originY + Math.cos(angle) * distance;
            if (x < WALL_MARGIN || x > width - WALL_MARGIN
                    || y < WALL_MARGIN || y > height - WALL_MARGIN) {
                return (step - 1) / (double) STEPS;
            }
        }
        return 1.0;
    }

    /**
     * Non-finite power becomes 3.0. Above 0.15 energy, 0.1 is kept back. Power is capped near what
     * the enemy's energy needs.
     */
    private double clampFirePower(double firePower) {
        double power = Double.isFinite(firePower)
                ? clamp(firePower, MIN_FIRE_POWER, MAX_FIRE_POWER)
                : MAX_FIRE_POWER;

        double ownEnergy = robot.getEnergy();
        if (ownEnergy > MIN_FIRE_POWER + 0.05) {
            power = Math.min(power, ownEnergy - 0.1);
        }
        if (enemyEnergy >= 0.0) {
            // Inverts Robocode bullet damage (4p up to power 1, 6p - 2 above it); e.g. enemy
            // energy 10 gives (10 + 2) / 6 = 2.0, plus 0.05. The final clamp may raise the result
            // back to 0.1.
            double targetCap = enemyEnergy <= 4.0
                    ? enemyEnergy / 4.0 : (enemyEnergy + 2.0) / 6.0;
            power = Math.min(power, targetCap + 0.05);
        }

        return clamp(power, MIN_FIRE_POWER, MAX_FIRE_POWER);
    }

    /**
     * Solves |rel + vel·t| = bulletSpeed·t, as a·t² + b·t + c = 0, for the earliest positive time.
     * It returns that point's angle relative to the current bearing, or 0 when no positive finite
     * time exists.
     */
    private double linearLeadAngle(double bulletSpeed) {
        double relX = enemyX - robot.getX();
        double relY = enemyY - robot.getY();
        double velX = enemyVelocity * Math.sin(enemyHeading);
        double velY = enemyVelocity * Math.cos(enemyHeading);
        double a = velX * velX + velY * velY - bulletSpeed * bulletSpeed;
        double b = 2.0 * (relX * velX + relY * velY);
        double c = relX * relX + relY * relY;

        double time;
        if (Math.abs(a) < 1e-9) {
            if (Math.abs(b) < 1e-9) {
                return 0.0;
            }
            time = -c / b;
        } else {
            double discriminant = b * b - 4.0 * a * c;
            if (discriminant < 0.0) {
                return 0.0;
            }
            double root = Math.sqrt(discriminant);
            double t1 = (-b - root) / (2.0 * a);
            double t2 = (-b + root) / (2.0 * a);
            if (t1 > 0.0 && t2 > 0.0) {
                time = Math.min(t1, t2);
            } else if (t1 > 0.0) {
                time = t1;
            } else {
                time = t2;
            }
        }

        if (time <= 0.0 || !Double.isFinite(time)) {
            return 0.0;
        }
        double predictedX = relX + velX * time;
        double predictedY = relY + velY * time;
        return Utils.normalRelativeAngle(Math.atan2(predictedX, predictedY) - enemyAbsBearing);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
