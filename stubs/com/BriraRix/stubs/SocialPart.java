package com.BriraRix.stubs;

import java.io.IOException;

/** Stand-in game server, the part for chat, players, mail, clan, team, challenges, the character sheet. */
final class SocialPart implements GameServer.Part {
	@Override
	public boolean handle(GameServer server, GameServer.Session s, int cmd, byte[] p) throws IOException {
		return false;
	}
}
