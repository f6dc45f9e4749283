package com.BriraRix.stubs;

import java.io.IOException;

/** Stand-in game server, the part for menus, skills, server windows and scripts, dialogs. */
final class SystemPart implements GameServer.Part {
	@Override
	public boolean handle(GameServer server, GameServer.Session s, int cmd, byte[] p) throws IOException {
		return false;
	}
}
