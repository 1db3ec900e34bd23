/*
 * Registers two Tick lambdas around a ShotReceiver lambda and dispatches only Tick, checking that
 * the shot receiver is skipped and the ticks run in registration order.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ComponentRegistryTest {

    @Test
    void dispatchReachesOnlyComponentsOfTheTypeInRegistrationOrder() {
        List<String> calls = new ArrayList<>();
        ComponentRegistry registry = new ComponentRegistry();
        registry.register((Tick) () -> calls.add("first tick"));
        registry.register((ShotReceiver) e -> calls.add("shot"));
        registry.register((Tick) () -> calls.add("second tick"));

        registry.dispatch(Tick.class, Tick::tick);

        assertEquals(List.of("first tick", "second tick"), calls);
    }
}
