/*
 * Keeps a bounded, newest-first deque of one robot's sampled states for the current round only.
 * Subclasses call record whenever they observe the robot, and readers either look up the state at
 * a tick or take a window of the latest records. Every access goes through currentRound, which
 * empties the deque when the round number changes, so no lookup returns an earlier round's record
 * even if nothing was recorded since.
 */
package dev.zenrorio;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import robocode.AdvancedRobot;

/**
 * Bounded history of one robot's absolute position, heading and velocity, one record per tick it
 * was seen, newest first. Subclasses decide when a record is taken.
 */
abstract class LocationHistory {

    /**
     * Immutable sample; tick is robot.getTime() at the moment record runs, so the position passed
     * in must belong to that tick.
     */
    static final class LocationHistoryRecord {
        final long tick;
        final double x, y;
        final double orientation;   // heading, rad, 0 = +y, cw
        final double velocity;

        LocationHistoryRecord(long tick, double x, double y, double orientation, double velocity) {
            this.tick = tick;
            this.x = x;
            this.y = y;
            this.orientation = orientation;
            this.velocity = velocity;
        }
    }

    final AdvancedRobot robot;
    private final int capacity;
    private final Deque<LocationHistoryRecord> records = new ArrayDeque<>();
    /**
     * Robocode restarts time at 0 every round, so records are only kept for the round they were
     * taken in.
     */
    private int round = -1;

    LocationHistory(AdvancedRobot robot, int capacity) {
        this.robot = robot;
        this.capacity = capacity;
    }

    /**
     * Records the robot's state at the current time. Once full, the oldest record is dropped.
     */
    void record(double x, double y, double orientation, double velocity) {
        Deque<LocationHistoryRecord> current = currentRound();
        // Records enter at the front, so removeLast drops the oldest: with capacity 3 holding
        // ticks 12, 10, 9, recording 13 drops 9.
        if (current.size() >= capacity) current.removeLast();
        current.addFirst(new LocationHistoryRecord(robot.getTime(), x, y, orientation, velocity));
    }

    /**
     * Returns the record taken at tick, else the newest earlier one at most ageTolerance ticks
     * older, else empty.
     */
    Optional<LocationHistoryRecord> getAtTick(long tick, long ageTolerance) {
        for (LocationHistoryRecord record : currentRound()) {
            // Newest first, so the first record not after tick is the closest one.
            if (record.tick <= tick) {
                // With records 13, 12, 10: tick 11 and tolerance 1 stops at 10 and returns it;
                // tick 16 and tolerance 2 stops at 13, three ticks old, and returns empty without
                // looking further.
                return tick - record.tick <= ageTolerance ? Optional.of(record) : Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the records taken within the last ticks ticks before the newest one, newest first.
     */
    List<LocationHistoryRecord> recent(long ticks) {
        List<LocationHistoryRecord> recent = new ArrayList<>();
        Deque<LocationHistoryRecord> current = currentRound();
        for (LocationHistoryRecord record : current) {
            // The window is measured from the newest record, not the current time: newest 50 and
            // ticks 5 keep 50 down to 46. getFirst is only reached inside the loop, so an empty
            // history returns an empty list, and ticks 0 returns none.
            if (current.getFirst().tick - record.tick >= ticks) break;
            recent.add(record);
        }
        return recent;
    }

    private Deque<LocationHistoryRecord> currentRound() {
        // The initial round of -1 makes the first call clear the empty deque and adopt the real
        // round number.
        if (robot.getRoundNum() != round) {
            records.clear();
            round = robot.getRoundNum();
        }
        return records;
    }
}
