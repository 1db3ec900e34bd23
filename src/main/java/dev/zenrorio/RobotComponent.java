package dev.zenrorio;

/**
 * Marker for the parts KurtBot registers. Each receiver interface extends it, and KurtBot hands
 * every event to the registered components that implement the matching receiver.
 */
interface RobotComponent {
}
