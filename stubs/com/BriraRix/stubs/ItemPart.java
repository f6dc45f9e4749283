package com.BriraRix.stubs;

import java.io.IOException;

/** Stand-in game server, the part for items: bag, warehouse, forge, craft, sockets, shops, trade, top-up. */
final class ItemPart implements GameServer.Part {
	@Override
	public boolean handle(GameServer server, GameServer.Session s, int cmd, byte[] p) throws IOException {
		return false;
	}
}
