/*
 * Keeps registered components in one list and, per event, walks it calling the action on each
 * component that implements the requested interface; a component implementing several interfaces
 * receives each kind, and an unmatched type calls nothing.
 */
package dev.zenrorio;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds the robot's components and hands each event to those that implement its receiver type.
 */
class ComponentRegistry {

    // Registration order is dispatch order.
    private final List<RobotComponent> components = new ArrayList<>();

    void register(RobotComponent component) {
        components.add(component);
    }

    /**
     * Calls action on every registered component that is a type, in the order they were
     * registered.
     */
    <T> void dispatch(Class<T> type, Consumer<T> action) {
        for (RobotComponent component : components) {
            if (type.isInstance(component)) action.accept(type.cast(component));
        }
    }
}
