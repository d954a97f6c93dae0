// Stand-in for NeoForge's ServerStartingEvent: posted once the server is built, before it ticks.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStartingEvent extends Event {
}
