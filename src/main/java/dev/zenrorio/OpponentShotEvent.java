package dev.zenrorio;

import robocode.Rules;

/**
 * Immutable record of one inferred enemy shot.
 */
final class OpponentShotEvent {

    // Ticks between the actual fire / aim and the scan that revealed the shot.
    private static final long FIRE_LAG = 1;
    private static final long AIM_LAG = 2;

    private final long   tick;          // scan tick (FIRE_LAG after the actual fire)
    private final String opponentName;
    private final double energyDrop;
    private final double opponentX;
    private final double opponentY;
    private final double bearingToUs;   // enemy → our position, rad, 0 = +y, cw

    OpponentShotEvent(long tick, String opponentName, double energyDrop,
                      double opponentX, double opponentY, double bearingToUs) {
        this.tick         = tick;
        this.opponentName = opponentName;
        this.energyDrop   = energyDrop;
        this.opponentX    = opponentX;
        this.opponentY    = opponentY;
        this.bearingToUs  = bearingToUs;
    }

    long   tick()           { return tick; }
    String opponentName()   { return opponentName; }
    double energyDrop()     { return energyDrop; }
    double opponentX()      { return opponentX; }
    double opponentY()      { return opponentY; }
    double bearingToUs()    { return bearingToUs; }
    /**
     * Example: scan tick 50 gives fire tick 49 and aim tick 48.
     */
    public long fireTick() { return tick - FIRE_LAG; }
    public long aimTick()  { return tick - AIM_LAG;  }
    /**
     * Example: a drop of 2.0 gives 20 - 3 * 2 = 14 px per tick.
     */
    public double getSpeed() { return Rules.getBulletSpeed(energyDrop); }  // estimate: event has no bullet ref
}
