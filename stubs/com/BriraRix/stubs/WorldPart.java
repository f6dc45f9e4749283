package com.BriraRix.stubs;

import java.io.IOException;

/** Stand-in game server, the part for the world: map enter, moves, fights, NPCs, auto-battle, pick-ups, quests. */
final class WorldPart implements GameServer.Part {
	@Override
	public boolean handle(GameServer server, GameServer.Session s, int cmd, byte[] p) throws IOException {
		return false;
	}

	/** Sends what follows a successful enter-world (0x8006): the map enter and the role's data. */
	void enter(GameServer server, GameServer.Session s) throws IOException {
		server.log("world entry for %s: nothing sent yet", s.role.name);
	}
}
