package com.BriraRix.stubs;

import java.io.ByteArrayOutputStream;

/**
 * Part of the stand-in servers (not a game server): byte helpers shared by FileServer,
 * LoginServer and GameServer. Numbers are little-endian unless a method says BE; text is
 * UTF-16LE (fixed-width fields or zero-terminated) or ASCII zero-terminated, as the client
 * writes and reads it.
 */
final class Bytes {
	private Bytes() {
	}

	static int u8(byte[] b, int o) {
		return b[o] & 0xFF;
	}

	static int u16(byte[] b, int o) {
		return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
	}

	static short s16(byte[] b, int o) {
		return (short) u16(b, o);
	}

	static int s32(byte[] b, int o) {
		return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
	}

	static long s64(byte[] b, int o) {
		long v = 0;
		for (int i = o + 7; i >= o; i--) {
			v = v << 8 | (b[i] & 0xFF);
		}
		return v;
	}

	static void put16(byte[] b, int o, int v) {
		b[o] = (byte) v;
		b[o + 1] = (byte) (v >>> 8);
	}

	static void put32(byte[] b, int o, int v) {
		b[o] = (byte) v;
		b[o + 1] = (byte) (v >>> 8);
		b[o + 2] = (byte) (v >>> 16);
		b[o + 3] = (byte) (v >>> 24);
	}

	static void put16BE(byte[] b, int o, int v) {
		b[o] = (byte) (v >>> 8);
		b[o + 1] = (byte) v;
	}

	static void put32BE(byte[] b, int o, int v) {
		b[o] = (byte) (v >>> 24);
		b[o + 1] = (byte) (v >>> 16);
		b[o + 2] = (byte) (v >>> 8);
		b[o + 3] = (byte) v;
	}

	/** UTF-16LE text at o, up to a zero char or maxBytes (or the end of b). */
	static String utf16(byte[] b, int o, int maxBytes) {
		StringBuilder sb = new StringBuilder();
		int end = Math.min(b.length, o + maxBytes);
		for (int i = o; i + 1 < end; i += 2) {
			char c = (char) u16(b, i);
			if (c == 0) {
				break;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** UTF-16LE text at o up to a zero char or the end of b. */
	static String utf16z(byte[] b, int o) {
		return utf16(b, o, Integer.MAX_VALUE - o);
	}

	/** Text of the form the client's readAsciiString reads: one byte a char, zero-terminated. */
	static String asciiz(byte[] b, int o) {
		StringBuilder sb = new StringBuilder();
		for (int i = o; i < b.length && b[i] != 0; i++) {
			sb.append((char) (b[i] & 0xFF));
		}
		return sb.toString();
	}

	static String hex(byte[] b, int max) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length && i < max; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
			if (i + 1 < b.length) {
				sb.append(i % 2 == 1 ? ' ' : "");
			}
		}
		if (b.length > max) {
			sb.append("...");
		}
		return sb.toString();
	}

	/** A reply under construction. Writes are little-endian unless named BE. */
	static final class Out {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream(64);

		Out u8(int v) {
			out.write(v);
			return this;
		}

		Out u16(int v) {
			out.write(v);
			out.write(v >>> 8);
			return this;
		}

		Out u32(int v) {
			u16(v);
			return u16(v >>> 16);
		}

		Out u64(long v) {
			u32((int) v);
			return u32((int) (v >>> 32));
		}

		Out u16BE(int v) {
			out.write(v >>> 8);
			out.write(v);
			return this;
		}

		Out u32BE(int v) {
			u16BE(v >>> 16);
			return u16BE(v);
		}

		/** UTF-16LE text in a field of fieldBytes, zero-padded; cut so a zero char always ends it. */
		Out utf16(String s, int fieldBytes) {
			int chars = Math.min(s.length(), fieldBytes / 2 - 1);
			for (int i = 0; i < chars; i++) {
				u16(s.charAt(i));
			}
			for (int i = chars * 2; i < fieldBytes; i++) {
				out.write(0);
			}
			return this;
		}

		/** UTF-16LE text followed by a zero char. */
		Out utf16z(String s) {
			for (int i = 0; i < s.length(); i++) {
				u16(s.charAt(i));
			}
			return u16(0);
		}

		/** One byte a char, followed by a zero byte. */
		Out asciiz(String s) {
			for (int i = 0; i < s.length(); i++) {
				out.write(s.charAt(i));
			}
			out.write(0);
			return this;
		}

		Out bytes(byte[] b, int off, int len) {
			out.write(b, off, len);
			return this;
		}

		int size() {
			return out.size();
		}

		byte[] toArray() {
			return out.toByteArray();
		}
	}
}
