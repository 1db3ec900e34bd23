/*
 * Drives a Robocode robot each turn from an evolved program. Scan events store the opponent's
 * position, heading, velocity and energy, and shot events store its last fire tick and power.
 * tick() turns this state into normalized inputs for program.evaluateTick and applies the outputs
 * to movement, gun and firing. Four registers carry program outputs into the next tick's inputs.
 * Movement goes to the wave surfer while it is surfing and otherwise to one of three modules
 * chosen with hysteresis. Aiming goes to guessGun when one was given, or else to a linear lead
 * plus a program offset; round end clears the per-round state.
 */
package dev.zenrorio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import robocode.AdvancedRobot;
import robocode.RoundEndedEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

class CartesianPilot implements Tick, ScanReceiver, ShotReceiver, RoundEndReceiver, DebugDraw {
	/**
	 * tick() drops the opponent once the last scan is more than two ticks old: with a scan at tick
	 * 10, tick 13 clears hasOpponent and issues no commands.
	 */
	private static final int MAX_SCAN_AGE = 2;
	/**
	 * driveTowards keeps targets this far from every wall, reduced to half the smaller field side
	 * on very small fields.
	 */
	private static final double WALL_MARGIN = 20.0;
	/**
	 * Smallest orbit radius; the radius grows geometrically from here to the larger field side as
	 * the normalized range goes from 0 to 1.
	 */
	private static final double MIN_ORBIT_RANGE = 100.0;
	/**
	 * wallSmooth shrinks the field by this spacing and requires a point WALL_STICK pixels ahead to
	 * land inside the shrunken field.
	 */
	private static final double WALL_SPACING = 18.0;
	private static final double WALL_STICK = 160.0;
	/**
	 * The constructor clamps the configured power into [MIN_FIRE_POWER, MAX_FIRE_POWER].
	 */
	private static final double DEFAULT_FIRE_POWER = 1.9;
	private static final double MIN_FIRE_POWER = 0.1;
	private static final double MAX_FIRE_POWER = 3.0;
	private static final double DEFAULT_AIM_ASSIST = 0.0;
	// Default: do not hold fire waiting for perfect gun alignment. The
	// GP still decides fire timing; this knob is useful for experiments.
	private static final boolean DEFAULT_FIRE_GATE = false;
	private static final double DEFAULT_FIRE_TOLERANCE = 0.05;
	/**
	 * Feeds sin and cos of now * 0.05 to the program as a clock whose period is about 126 ticks.
	 */
	private static final double TIME_PHASE_SCALE = 0.05;
	private static final double MIN_MOVE_DISTANCE = 1.0;
	/**
	 * Also the near-zero threshold for the quadratic coefficients in linearLeadAngle.
	 */
	private static final double GUN_HEAT_EPS = 1e-9;
	/**
	 * Cap on ticks since the opponent fired, and the value used before any shot; it reaches the
	 * program as 10 after division by 100.
	 */
	private static final double UNKNOWN_TIME_SINCE_FIRE = 1000.0;

	private final AdvancedRobot robot;
	private final CartesianGP.CartesianProgram program;
	private final double aimAssist;
	private final boolean fireGate;
	private final double fireTolerance;
	private final double firePower;
	private final boolean dynamicFirePower;
	private final boolean dynamicSurfDistance;
	private final GuessGun guessGun;
	private final WaveSurfer waveTracker;
	/**
	 * Bonus added to the active module's score in selectMoveModule; the constructor floors it at
	 * zero.
	 */
	private final double moduleHysteresis;
	/**
	 * Index into {direct, wall, strafe}. onRoundEnded does not reset it, so the last module
	 * carries into the next round.
	 */
	private int activeMoveModule = 1; // wall
	/**
	 * Program outputs from one tick become inputs on the next. Values are clamped to [-1, 1],
	 * non-finite outputs become 0, and round end zeroes them.
	 */
	private final double[] registers = new double[4];
	/**
	 * NaN marks that no previous heading exists, so the angular-velocity input is 0 on the first
	 * tick and after round end.
	 */
	private double lastHeading = Double.NaN;

	private boolean hasOpponent = false;
	private long lastScanTick = Long.MIN_VALUE;
	private double opponentX;
	private double opponentY;
	private double opponentHeading;
	private double opponentVelocityX;
	private double opponentVelocityY;
	private double opponentEnergy;

	/**
	 * Filled by onOpponentShot and used to estimate the opponent's gun heat and the time since it
	 * fired.
	 */
	private boolean hasSeenShot = false;
	private long lastShotTick = Long.MIN_VALUE;
	private double lastShotPower;

	// Velocity split into lateral and radial parts relative to the bearing so
	// the GP does not have to infer these signals from x/y alone.
	private double opponentLateralVelocity;
	private double opponentRadialVelocity;
	/**
	 * Last nonzero sign of lateral velocity; 0 means no direction has been seen yet.
	 */
	private int lastLateralSign = 0;
	private long lastDirectionChangeTick = Long.MIN_VALUE;
	/**
	 * Exponential moving average of gunAimError, updated in tick().
	 */
	private double aimErrorAverage;

	// Last movement target and gun angle; drawn for debugging, the gun angle
	// is also used by the fire gate.
	private double targetX = Double.NaN;
	private double targetY = Double.NaN;
	private double gunAngleTarget = Double.NaN;

	/**
	 * Without a surfer or guessGun, movement always uses a program-selected module and the gun
	 * always uses aimGun and fire.
	 */
	CartesianPilot(AdvancedRobot robot, CartesianGP.CartesianProgram program) {
		this(robot, program, null, null);
	}

	/**
	 * System properties are read once here. Invalid numbers fall back to defaults, fire power is
	 * clamped, and hysteresis cannot be negative.
	 */
	CartesianPilot(AdvancedRobot robot, CartesianGP.CartesianProgram program,
		WaveSurfer waveTracker, GuessGun guessGun) {
		this.robot = robot;
		this.program = program;
		this.waveTracker = waveTracker;
		this.guessGun = guessGun;
		this.aimAssist = doubleProperty("kurtbot.gp.aimAssist", DEFAULT_AIM_ASSIST);
		this.fireGate = booleanProperty("kurtbot.gp.fireGate", DEFAULT_FIRE_GATE);
		this.fireTolerance = doubleProperty("kurtbot.gp.fireTolerance", DEFAULT_FIRE_TOLERANCE);
		this.firePower = clamp(doubleProperty("kurtbot.gp.firePower", DEFAULT_FIRE_POWER),
			MIN_FIRE_POWER, MAX_FIRE_POWER);
		this.dynamicFirePower = booleanProperty("kurtbot.gp.dynamicFirePower", false);
		this.dynamicSurfDistance = booleanProperty("kurtbot.gp.dynamicSurfDistance", false);
		this.moduleHysteresis = Math.max(0.0,
			doubleProperty("kurtbot.gp.moduleHysteresis", 0.05));
	}

	/**
	 * Returns the fallback for an unset or blank key and for an unparsable value, in which case it
	 * also prints a warning.
	 */
	private static double doubleProperty(String key, double fallback) {
		String raw = System.getProperty(key);
		if (raw == null || raw.trim().isEmpty()) return fallback;
		try {
			return Double.parseDouble(raw.trim());
		} catch (NumberFormatException e) {
			System.err.println("WARNING: ignoring invalid " + key + "='" + raw + "'");
			return fallback;
		}
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so a non-blank value such as "yes"
	 * yields false rather than the fallback.
	 */
	private static boolean booleanProperty(String key, boolean fallback) {
		String raw = System.getProperty(key);
		if (raw == null || raw.trim().isEmpty()) return fallback;
		return Boolean.parseBoolean(raw.trim());
	}

	@Override
	public void onScannedRobot(ScannedRobotEvent event) {
		// Sentry robots are ignored so they never overwrite the tracked opponent.
		if (event.isSentryRobot()) return;

		// Robocode angles start at north and run clockwise, so x uses sin and y uses cos. Heading
		// 0, bearing π/2 and distance 100 place the opponent 100 pixels east.
		double absoluteBearing = robot.getHeadingRadians() + event.getBearingRadians();
		opponentX = robot.getX() + Math.sin(absoluteBearing) * event.getDistance();
		opponentY = robot.getY() + Math.cos(absoluteBearing) * event.getDistance();
		opponentHeading = event.getHeadingRadians();
		double velocity = event.getVelocity();
		// A negative velocity, meaning backward motion, flips both components.
		opponentVelocityX = velocity * Math.sin(opponentHeading);
		opponentVelocityY = velocity * Math.cos(opponentHeading);
		opponentEnergy = event.getEnergy();
		lastScanTick = robot.getTime();
		hasOpponent = true;
	}

	@Override
	public void onOpponentShot(OpponentShotEvent event) {
		hasSeenShot = true;
		lastShotTick = event.fireTick();
		lastShotPower = event.energyDrop();
	}

	@Override
	public void onRoundEnded(RoundEndedEvent event) {
		// Opponent coordinates are left as they are, but with hasOpponent false tick() ignores
		// them until a fresh scan arrives.
		hasOpponent = false;
		hasSeenShot = false;
		lastScanTick = Long.MIN_VALUE;
		lastShotTick = Long.MIN_VALUE;
		lastHeading = Double.NaN;
		lastLateralSign = 0;
		lastDirectionChangeTick = Long.MIN_VALUE;
		opponentLateralVelocity = 0.0;
		opponentRadialVelocity = 0.0;
		aimErrorAverage = 0.0;
		Arrays.fill(registers, 0.0);
	}

	@Override
	public void tick() {
		long now = robot.getTime();
		double heading = robot.getHeadingRadians();
		// Computed before the staleness check so lastHeading advances every tick. A heading change
		// from 6.2 to 0.1 normalizes to about +0.18 rather than -6.1.
		double angularVelocity = Double.isFinite(lastHeading)
			? Utils.normalRelativeAngle(heading - lastHeading)
			: 0.0;
		lastHeading = heading;

		// An early return skips evaluation, leaves the registers unchanged and issues no movement,
		// gun or fire command.
		if (!hasOpponent || now - lastScanTick > MAX_SCAN_AGE) {
			hasOpponent = false;
			return;
		}

		double dx = opponentX - robot.getX();
		double dy = opponentY - robot.getY();
		double opponentDistance = Math.hypot(dx, dy);
		// atan2 with x first gives a bearing in the same north-zero, clockwise convention.
		double opponentAbsoluteBearing = Math.atan2(dx, dy);
		double opponentBearing = Utils.normalRelativeAngle(
			opponentAbsoluteBearing - robot.getHeadingRadians());
		double fieldWidth = robot.getBattleFieldWidth();
		double fieldHeight = robot.getBattleFieldHeight();

		// Measured against the plain bearing to the opponent, not against any lead-adjusted aim.
		double gunAimError = Utils.normalRelativeAngle(
			opponentAbsoluteBearing - robot.getGunHeadingRadians());

		double sinBearing = Math.sin(opponentAbsoluteBearing);
		double cosBearing = Math.cos(opponentAbsoluteBearing);
		// Radial velocity is the projection on the bearing unit vector (sin, cos) and is positive
		// when the opponent moves away. Lateral velocity uses (cos, -sin) and is positive when the
		// opponent moves clockwise around us. Dividing by 8, the top speed, keeps both within [-1,
		// 1].
		double radial = opponentVelocityX * sinBearing + opponentVelocityY * cosBearing;
		double lateral = opponentVelocityX * cosBearing - opponentVelocityY * sinBearing;
		opponentRadialVelocity = radial / 8.0;
		opponentLateralVelocity = lateral / 8.0;

		// A zero lateral velocity keeps the previous sign, so stopping is not a reversal; only a
		// flip between two nonzero signs records a change.
		int lateralSign = lateral > 0 ? 1 : lateral < 0 ? -1 : 0;
		if (lateralSign != 0) {
			if (lastLateralSign != 0 && lateralSign != lastLateralSign) {
				lastDirectionChangeTick = now;
			}
			lastLateralSign = lateralSign;
		}
		// Reports 1000 until the first reversal; the program receives min(1000, t) / 100.
		double timeSinceDirectionChange = lastDirectionChangeTick == Long.MIN_VALUE
			? 1000.0
			: (now - lastDirectionChangeTick);
		// Weight 0.2 on the newest sample: from 0 with a constant error of 0.5, the average goes
		// 0.1, then 0.18.
		aimErrorAverage = 0.8 * aimErrorAverage + 0.2 * gunAimError;

		// Wave inputs stay 0 when no surfer exists.
		double waveDangerLeft = 0.0;
		double waveDangerRight = 0.0;
		double waveUrgency = 0.0;
		double waveBearing = 0.0;
		if (waveTracker != null) {
			waveDangerLeft = waveTracker.dangerLeft();
			waveDangerRight = waveTracker.dangerRight();
			waveUrgency = waveTracker.waveUrgency();
			waveBearing = waveTracker.waveBearingRelative();
		}

		// Arguments must follow evaluateTick's parameter order. Distances are divided by 1000,
		// heats by 3, energies by 100 and speeds by 8, while angular velocity divided by 0.1 reads
		// 1 for 0.1 rad per tick; other angles stay in radians. The wall inputs are computed for
		// the opponent's position as well as our own.
		program.evaluateTick(
			opponentBearing,
			opponentHeading,
			opponentDistance / 1000.0,
			distanceToNearestWall(opponentX, opponentY, fieldWidth, fieldHeight) / 1000.0,
			bearingToNearestWall(opponentX, opponentY, fieldWidth, fieldHeight),
			opponentGunHeat(now) / 3.0,
			timeSinceOpponentFire(now) / 100.0,
			robot.getHeadingRadians(),
			distanceToNearestWall(robot.getX(), robot.getY(), fieldWidth, fieldHeight) / 1000.0,
			bearingToNearestWall(robot.getX(), robot.getY(), fieldWidth, fieldHeight),
			robot.getGunHeat() / 3.0,
			robot.getGunHeadingRadians(),
			gunAimError,
			opponentVelocityX / 8.0,
			opponentVelocityY / 8.0,
			robot.getEnergy() / 100.0,
			opponentEnergy / 100.0,
			now / 1000.0,
			robot.getVelocity() / 8.0,
			angularVelocity / 0.1,
			Math.sin(now * TIME_PHASE_SCALE),
			Math.cos(now * TIME_PHASE_SCALE),
			opponentLateralVelocity,
			opponentRadialVelocity,
			Math.min(1000.0, timeSinceDirectionChange) / 100.0,
			aimErrorAverage / Math.PI,
			waveDangerLeft,
			waveDangerRight,
			waveUrgency,
			waveBearing,
			registers[0],
			registers[1],
			registers[2],
			registers[3]);

		// Register outputs are stored after evaluation so the program reads them on the next tick.
		CartesianGP.RobotOutputs outputs = program.getOutputs();
		registers[0] = clampRegister(outputs.register0);
		registers[1] = clampRegister(outputs.register1);
		registers[2] = clampRegister(outputs.register2);
		registers[3] = clampRegister(outputs.register3);

		// In full-surf mode the wave surfer owns movement; moveXTarget maps to
		// its preferred distance so the GP can tune the surf range.
		if(waveTracker != null && waveTracker.isFullSurf() && dynamicSurfDistance
			&& Double.isFinite(outputs.moveXTarget)) {
			double clampedRange = clamp(outputs.moveXTarget, 0.0, 1.0);
			waveTracker.setPreferredDistance(260.0 + clampedRange * 380.0);
		}
		// When the surfer is surfing, this class sends no movement command. Module 1 is
		// wall-smoothed orbit, 2 is strafe and 0 is direct.
		if(waveTracker == null || !waveTracker.isSurfing()) {
			// GP-owned movement selection. Each movement module is scored by
			// the GP: direct orbit, wall-smoothed orbit and strafe.
			int module = selectMoveModule(outputs);
			if(module == 1) {
				driveOrbitWall(outputs.moveXTarget, outputs.moveYTarget,
					opponentX, opponentY, opponentAbsoluteBearing, fieldWidth, fieldHeight);
			} else if(module == 2) {
				// Strafe module: orbit perpendicular to the bearing.
				driveOrbitStrafe(outputs.moveXTarget, outputs.moveYTarget,
					opponentX, opponentY, opponentAbsoluteBearing, fieldWidth, fieldHeight);
			} else {
				// Direct module: drive straight to the orbit point.
				driveOrbit(outputs.moveXTarget, outputs.moveYTarget,
					opponentX, opponentY, opponentAbsoluteBearing, fieldWidth, fieldHeight);
			}
		}

		// firePowerTarget is both the trigger, since it must be positive, and with
		// dynamicFirePower the power: 1 + 2·min(1, x) turns 0.25 into 1.5 and any value ≥ 1 into
		// 3.0.
		double requestedFire = outputs.firePowerTarget;
		double power = firePower;
		if (dynamicFirePower && Double.isFinite(requestedFire) && requestedFire > 0) {
			power = clamp(1.0 + 2.0 * Math.min(1.0, requestedFire), MIN_FIRE_POWER, MAX_FIRE_POWER);
		}
		// On this path aimAssist, the program's gun offset and the fire gate are unused;
		// gunAngleTarget is updated only for drawing.
		if(guessGun != null){
			double angle = guessGun.aimAndFire(requestedFire, power);
			if(Double.isFinite(angle)) gunAngleTarget = angle;
			return; // guessGun handled everything
		}

		// Robocode's bullet speed rule: power 1.9 gives 14.3 pixels per tick.
		double speed = 20.0 - 3.0 * power;
		double leadAngle = linearLeadAngle(dx, dy, opponentAbsoluteBearing, speed);

		// The program offset spans ±π after clamping. With the default aimAssist of 0, no lead is
		// applied.
		double gunOffset = clamp(outputs.gunAngleTarget, -1.0, 1.0) * Math.PI;
		aimGun(opponentAbsoluteBearing + aimAssist * leadAngle + gunOffset);

		fire(requestedFire, power);
	}

	/**
	 * Solves |d + v·t| = s·t, which expands to (v·v − s²)t² + 2(d·v)t + |d|² = 0, for the earliest
	 * positive t. It returns the intercept direction relative to the current bearing. Example:
	 * opponent 100 north moving east at 8 with speed 14.3 gives t ≈ 8.44, an intercept at (67.5,
	 * 100) and about 0.59 rad of lead.
	 */
	private double linearLeadAngle(double dx, double dy, double opponentAbsoluteBearing, double bulletSpeed) {
		double vx = opponentVelocityX;
		double vy = opponentVelocityY;
		double speedSquared = bulletSpeed * bulletSpeed;

		double a = vx * vx + vy * vy - speedSquared;
		double b = 2.0 * (dx * vx + dy * vy);
		double c = dx * dx + dy * dy;

		double time;
		// When a is near zero the equation is linear and t = −c/b; if b is also near zero there is
		// no lead.
		if (Math.abs(a) < GUN_HEAT_EPS) {
			if (Math.abs(b) < GUN_HEAT_EPS) return 0.0;
			time = -c / b;
		} else {
			double discriminant = b * b - 4.0 * a * c;
			if (discriminant < 0.0) return 0.0;
			double root = Math.sqrt(discriminant);
			double t1 = (-b - root) / (2.0 * a);
			double t2 = (-b + root) / (2.0 * a);
			time = smallestPositive(t1, t2);
		}

		// Negative, zero or non-finite times, including the −1 from smallestPositive, fall back to
		// no lead.
		if (time <= 0.0 || !Double.isFinite(time)) return 0.0;

		double interceptDx = dx + vx * time;
		double interceptDy = dy + vy * time;
		return Utils.normalRelativeAngle(Math.atan2(interceptDx, interceptDy) - opponentAbsoluteBearing);
	}

	/**
	 * Returns −1 when neither root is positive and finite.
	 */
	private static double smallestPositive(double first, double second) {
		boolean firstValid = first > 0.0 && Double.isFinite(first);
		boolean secondValid = second > 0.0 && Double.isFinite(second);
		if (firstValid && secondValid) return Math.min(first, second);
		if (firstValid) return first;
		return secondValid ? second : -1.0;
	}

	// Selects the highest-scoring movement module with hysteresis: the active
	// module keeps an epsilon advantage, preventing tick-to-tick flip-flops when
	// scores are close. The winning module changes only when another module
	// scores above active.score + hysteresis.
	private int selectMoveModule(CartesianGP.RobotOutputs outputs) {
		// Non-finite scores are skipped, and the active module stays if all of them are. Because
		// the comparison is strict, the earlier index wins ties. With wall active at 0.50, a
		// direct score of 0.54 loses to 0.55, while 0.56 switches.
		double[] scores = { outputs.directScore, outputs.wallScore, outputs.strafeScore };
		int best = activeMoveModule;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < scores.length; i++) {
			double s = scores[i];
			if (!Double.isFinite(s)) continue;
			if (i == activeMoveModule) s += moduleHysteresis;
			if (s > bestScore) { bestScore = s; best = i; }
		}
		activeMoveModule = best;
		return best;
	}

	/**
	 * Direct module: drives straight toward the orbit point, which driveTowards clamps inside the
	 * wall margin.
	 */
	private void driveOrbit(double normalizedRange, double normalizedOrbit,
		double opponentX, double opponentY, double opponentAbsoluteBearing,
		double fieldWidth, double fieldHeight) {
		double[] target = orbitTarget(normalizedRange, normalizedOrbit, opponentX,
			opponentY, opponentAbsoluteBearing, fieldWidth, fieldHeight);
		// A null target from non-finite outputs means no command is sent.
		if (target == null) return;
		driveTowards(target[0], target[1], fieldWidth, fieldHeight);
	}

	// Wrapper that applies wall-smoothed movement so the orbit path doesn't
	// drive perpendicular into walls.
	private void driveOrbitWall(double normalizedRange, double normalizedOrbit,
		double opponentX, double opponentY, double opponentAbsoluteBearing,
		double fieldWidth, double fieldHeight) {
		// Same orbit point as the direct module, but the sign of the orbit output picks the
		// direction in which wallSmooth rotates the heading.
		double[] target = orbitTarget(normalizedRange, normalizedOrbit, opponentX,
			opponentY, opponentAbsoluteBearing, fieldWidth, fieldHeight);
		if (target == null) return;
		driveWallSmoothed(target[0], target[1], normalizedOrbit, fieldWidth, fieldHeight);
	}

	// Strafe module: orbit perpendicular to the bearing vector, using
	// moveYTarget only for the orbit direction.
	private void driveOrbitStrafe(double normalizedRange, double normalizedOrbit,
		double opponentX, double opponentY, double opponentAbsoluteBearing,
		double fieldWidth, double fieldHeight) {
		// The target lies 90° to either side of the line from the opponent back toward us. With
		// the opponent due north and a non-negative orbit output, the angle is 3π/2, which puts
		// the point west of the opponent.
		if (!Double.isFinite(normalizedRange) || !Double.isFinite(normalizedOrbit)) return;
		double maxRange = Math.max(fieldWidth, fieldHeight);
		// On an 800×600 field the ratio is 8: a normalized range of 0 gives 100, 0.5 gives about
		// 283 and 1 gives 800.
		double range = MIN_ORBIT_RANGE * Math.pow(maxRange / MIN_ORBIT_RANGE,
			clamp(normalizedRange, 0.0, 1.0));
		int direction = normalizedOrbit >= 0.0 ? 1 : -1;
		double targetAngle = opponentAbsoluteBearing + Math.PI
			+ direction * (Math.PI / 2);
		double targetX = opponentX + Math.sin(targetAngle) * range;
		double targetY = opponentY + Math.cos(targetAngle) * range;
		driveTowards(targetX, targetY, fieldWidth, fieldHeight);
	}

	private double[] orbitTarget(double normalizedRange, double normalizedOrbit,
		double opponentX, double opponentY, double opponentAbsoluteBearing,
		double fieldWidth, double fieldHeight) {
		if (!Double.isFinite(normalizedRange) || !Double.isFinite(normalizedOrbit)) return null;

		double maxRange = Math.max(fieldWidth, fieldHeight);
		double range = MIN_ORBIT_RANGE * Math.pow(maxRange / MIN_ORBIT_RANGE, clamp(normalizedRange, 0.0, 1.0));
		// Angles are measured from the opponent: an orbit of 0 puts the point on our side of it
		// along the bearing line, and ±1 puts it on the far side.
		double orbit = clamp(normalizedOrbit, -1.0, 1.0) * Math.PI;
		double targetAngle = opponentAbsoluteBearing + Math.PI + orbit;

		return new double[] {
			opponentX + Math.sin(targetAngle) * range,
			opponentY + Math.cos(targetAngle) * range
		};
	}

	/**
	 * Heads along the smoothed angle for the full straight-line distance to the target.
	 */
	private void driveWallSmoothed(double targetX, double targetY, double orbitSignal,
		double fieldWidth, double fieldHeight) {
		// These parameters shadow the debug target fields, which are set from them for drawing.
		// This path does not apply the WALL_MARGIN clamp.
		if (!Double.isFinite(targetX) || !Double.isFinite(targetY)) return;
		this.targetX = targetX;
		this.targetY = targetY;
		double dx = targetX - robot.getX();
		double dy = targetY - robot.getY();
		double distance = Math.hypot(dx, dy);
		// Within one pixel of the target, the robot stops instead of steering.
		if (distance < MIN_MOVE_DISTANCE) {
			robot.setAhead(0.0);
			return;
		}
		double goAngle = Math.atan2(dx, dy);
		int direction = orbitSignal >= 0.0 ? 1 : -1;
		Movement.moveTowards(robot,
			wallSmooth(goAngle, direction, fieldWidth, fieldHeight), distance);
	}

	// Wall smoothing: rotate the heading until a stick projected ahead of the
	// robot lands inside the safe zone.
	private double wallSmooth(double angle, int orientation, double fieldWidth, double fieldHeight) {
		// The spacing is 18 pixels or a quarter of the smaller side, whichever is less; width and
		// height are floored at 1 so the rectangle is never empty.
		double spacing = Math.min(WALL_SPACING, Math.min(fieldWidth, fieldHeight) / 4.0);
		Rectangle2D.Double field = new Rectangle2D.Double(spacing, spacing,
			Math.max(1.0, fieldWidth - 2.0 * spacing),
			Math.max(1.0, fieldHeight - 2.0 * spacing));
		int guard = 0;
		// Rotates 0.05 rad per step for at most 100 steps, about 5 rad in all. If no heading fits,
		// the last rotated angle is returned.
		while (guard++ < 100) {
			double x = robot.getX() + Math.sin(angle) * WALL_STICK;
			double y = robot.getY() + Math.cos(angle) * WALL_STICK;
			if (field.contains(x, y)) break;
			angle += orientation * 0.05;
		}
		return angle;
	}

	/**
	 * Also records the clamped target for drawing, including when the robot is close enough to
	 * stop.
	 */
	private void driveTowards(double x, double y, double fieldWidth, double fieldHeight) {
		if (!Double.isFinite(x) || !Double.isFinite(y)) return;
		double margin = Math.min(WALL_MARGIN, Math.min(fieldWidth, fieldHeight) / 2.0);
		targetX = clamp(x, margin, fieldWidth - margin);
		targetY = clamp(y, margin, fieldHeight - margin);

		double dx = targetX - robot.getX();
		double dy = targetY - robot.getY();
		double distance = Math.hypot(dx, dy);
		if (distance < MIN_MOVE_DISTANCE) {
			robot.setAhead(0.0);
			return;
		}

		double targetHeading = Math.atan2(dx, dy);
		Movement.moveTowards(robot, targetHeading, distance);
	}

	/**
	 * The stored angle is what the fire gate later compares against. The gun turns by the shortest
	 * relative angle.
	 */
	private void aimGun(double absoluteAngle) {
		if (!Double.isFinite(absoluteAngle)) return;
		gunAngleTarget = absoluteAngle;
		robot.setTurnGunRightRadians(Utils.normalRelativeAngle(
			absoluteAngle - robot.getGunHeadingRadians()));
	}

	/**
	 * Fires only for a positive, finite request with gun heat essentially zero. With the gate on,
	 * the error is taken before this tick's turn, so the gun must already point within tolerance
	 * (0.05 rad by default).
	 */
	private void fire(double fireTarget, double power) {
		if (!Double.isFinite(fireTarget) || fireTarget <= 0) return;
		if (robot.getGunHeat() > GUN_HEAT_EPS) return;
		if (fireGate) {
			double aimError = Utils.normalRelativeAngle(
				gunAngleTarget - robot.getGunHeadingRadians());
			if (Math.abs(aimError) > fireTolerance) return;
		}
		robot.setFireBullet(power);
	}

	/**
	 * (30, 500) on an 800×600 field gives min(30, 770, 500, 100) = 30.
	 */
	private static double distanceToNearestWall(double x, double y,
		double fieldWidth, double fieldHeight) {
		return Math.min(Math.min(x, fieldWidth - x), Math.min(y, fieldHeight - y));
	}

	private static double bearingToNearestWall(double x, double y,
		double fieldWidth, double fieldHeight) {
		// Returns 0 when the y = height wall is nearest, π/2 for x = width, π for y = 0, and 3π/2
		// for x = 0. Ties resolve in that order.
		double north = fieldHeight - y;
		double east = fieldWidth - x;
		double south = y;
		double west = x;
		double nearest = Math.min(Math.min(north, east), Math.min(south, west));

		// Exact equality works because nearest is one of these same four values.
		if (nearest == north) return 0.0;
		if (nearest == east) return Math.PI / 2.0;
		if (nearest == south) return Math.PI;
		return 3.0 * Math.PI / 2.0;
	}

	/**
	 * Heat at the shot is 1 + power/5, minus the cooling rate for each tick since. Power 2 gives
	 * 1.4, so with 0.1 cooling it is 0.9 five ticks later; the estimate is 0 before any shot.
	 */
	private double opponentGunHeat(long now) {
		if (!hasSeenShot) return 0.0;
		double power = clamp(lastShotPower, 0.0, 3.0);
		double cooling = (now - lastShotTick) * robot.getGunCoolingRate();
		return Math.max(0.0, Rules.getGunHeat(power) - cooling);
	}

	/**
	 * Capped so the input stays bounded; the cap is also returned before any shot.
	 */
	private double timeSinceOpponentFire(long now) {
		if (!hasSeenShot) return UNKNOWN_TIME_SINCE_FIRE;
		return Math.min(UNKNOWN_TIME_SINCE_FIRE, now - lastShotTick);
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Non-finite register values become 0 so they cannot spread through later ticks.
	 */
	private static double clampRegister(double value) {
		return Double.isFinite(value) ? clamp(value, -1.0, 1.0) : 0.0;
	}

	/**
	 * Draws a red line to the movement target and a 120-pixel yellow ray along the gun angle;
	 * nothing appears until a movement target has been set.
	 */
	@Override
	public void draw(Graphics2D g) {
		if (!Double.isFinite(targetX) || !Double.isFinite(targetY)) return;
		g.setColor(Color.RED);
		g.drawLine((int) robot.getX(), (int) robot.getY(), (int) targetX, (int) targetY);
		if (Double.isFinite(gunAngleTarget)) {
			int gunLength = 120;
			g.setColor(Color.YELLOW);
			g.drawLine(
				(int) robot.getX(),
				(int) robot.getY(),
				(int) (robot.getX() + Math.sin(gunAngleTarget) * gunLength),
				(int) (robot.getY() + Math.cos(gunAngleTarget) * gunLength));
		}
	}
}
