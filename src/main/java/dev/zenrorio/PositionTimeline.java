package dev.zenrorio;

import java.util.Optional;

// Composes the (self, opponent) pair of LocationHistories into one read point
// for the shared timeline. The histories store absolute fields; this adapter
// derives the relative view on demand.
class PositionTimeline {

    private final LocationHistory self;
    private final LocationHistory opponent;

    PositionTimeline(LocationHistory self, LocationHistory opponent) {
        this.self = self;
        this.opponent = opponent;
    }

    // Same lookup as the underlying LocationHistory.
    Optional<LocationHistory.LocationHistoryRecord> absoluteSelf(long tick, long ageTolerance) {
        return self.getAtTick(tick, ageTolerance);
    }

    Optional<LocationHistory.LocationHistoryRecord> absoluteOpponent(long tick, long ageTolerance) {
        return opponent.getAtTick(tick, ageTolerance);
    }

    static final class RelativePosition {
        final double dx, dy, distance, bearing, orientationDelta;
        /**
         * Each may differ from the requested tick by up to ageTolerance.
         */
        final long selfTick, opponentTick;   // the matched samples (may differ)

        RelativePosition(double dx, double dy, double distance, double bearing,
                         double orientationDelta, long selfTick, long opponentTick) {
            this.dx = dx;
            this.dy = dy;
            this.distance = distance;
            this.bearing = bearing;
            this.orientationDelta = orientationDelta;
            this.selfTick = selfTick;
            this.opponentTick = opponentTick;
        }
    }

    // Derive the opponent relative to self at the given tick. Empty when
    // either history has no matching record.
    Optional<RelativePosition> relative(long tick, long ageTolerance) {
        Optional<LocationHistory.LocationHistoryRecord> s = self.getAtTick(tick, ageTolerance);
        Optional<LocationHistory.LocationHistoryRecord> o = opponent.getAtTick(tick, ageTolerance);
        // Both records are required; a one-sided result is never returned.
        if (s.isEmpty() || o.isEmpty()) return Optional.empty();
        LocationHistory.LocationHistoryRecord sr = s.get(), or = o.get();
        double dx = or.x - sr.x, dy = or.y - sr.y;
        // The bearing is absolute (0 = +y, clockwise) minus our orientation. With the opponent 100
        // px due east and orientation 0, the distance is 100 and the bearing is π/2.
        return Optional.of(new RelativePosition(dx, dy, Math.hypot(dx, dy),
                normalizeAngle(Math.atan2(dx, dy) - sr.orientation),
                normalizeAngle(or.orientation - sr.orientation),
                sr.tick, or.tick));
    }

    /**
     * Returns a value in (-π, π]. Java's % keeps the dividend's sign, so one correction is enough:
     * 3π/2 becomes -π/2, and -π becomes π.
     */
    private static double normalizeAngle(double angle) {
        double a = angle % (2.0 * Math.PI);
        if (a <= -Math.PI) a += 2.0 * Math.PI;
        else if (a > Math.PI) a -= 2.0 * Math.PI;
        return a;
    }
}
