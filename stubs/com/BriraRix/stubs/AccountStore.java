package com.BriraRix.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in servers (not a game server): the accounts and roles the stand-ins hold in
 * memory, shared by LoginServer (login) and GameServer (register, role list, create, delete,
 * enter world, change password). Nothing is written to disk; a new store starts empty. A new role
 * starts at level 1, or at the level the system property "stubs.level" gives.
 */
public final class AccountStore {
	/** Role slots the role select screen shows. */
	public static final int MAX_ROLES = 4;

	public static final class Account {
		public final String name;
		public volatile String password;
		public volatile String phone;
		/** In slot order; guarded by the store. */
		final List<Role> roles = new ArrayList<>();

		Account(String name, String password, String phone) {
			this.name = name;
			this.password = password;
			this.phone = phone;
		}
	}

	public static final class Role {
		/** The one id every stand-in part sends for this role; unique over the store. */
		public final int id;
		public final String name;
		/** 1 or 2, as the create-role request sends it. */
		public final int sex;
		/** Class 1-6, as the create-role request sends it. */
		public final int job;
		/** A new role's level: the system property "stubs.level" when set (e.g. 31), else 1. */
		public volatile int level = Integer.getInteger("stubs.level", 1);

		Role(int id, String name, int sex, int job) {
			this.id = id;
			this.name = name;
			this.sex = sex;
			this.job = job;
		}
	}

	private final Map<String, Account> accounts = new HashMap<>();
	/** Every role in creation order. */
	private final List<Role> allRoles = new ArrayList<>();
	/** The id the next role gets. */
	private int nextRoleId = 1000;
	/** Role names are unique over all accounts, compared without case (as the client compares them). */
	private final Map<String, Account> roleOwners = new HashMap<>();

	/** Same rule as the client's LoginScene.isValidAccount: 6-8 ASCII letters or digits. */
	public static boolean isValidCredential(String s) {
		if (s == null || s.length() < 6 || s.length() > 8) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) {
				return false;
			}
		}
		return true;
	}

	/** Adds an account; false when the name is taken. */
	public synchronized boolean register(String name, String password, String phone) {
		if (accounts.containsKey(name)) {
			return false;
		}
		accounts.put(name, new Account(name, password, phone));
		return true;
	}

	public synchronized Account find(String name) {
		return accounts.get(name);
	}

	/** The account when name and password match one, else null. */
	public synchronized Account check(String name, String password) {
		Account a = accounts.get(name);
		return a != null && a.password.equals(password) ? a : null;
	}

	public synchronized void changePassword(Account a, String password, String phone) {
		a.password = password;
		a.phone = phone;
	}

	public synchronized List<Role> roles(Account a) {
		return new ArrayList<>(a.roles);
	}

	public synchronized Role findRole(Account a, String roleName) {
		for (Role r : a.roles) {
			if (r.name.equalsIgnoreCase(roleName)) {
				return r;
			}
		}
		return null;
	}

	/** What a per-role map holds for the role of that name (compared without case), or null. */
	public static <T> T byRoleName(Map<Role, T> map, String roleName) {
		for (Map.Entry<Role, T> e : map.entrySet()) {
			if (e.getKey().name.equalsIgnoreCase(roleName)) {
				return e.getValue();
			}
		}
		return null;
	}

	/** Every role of every account, in creation order. */
	public synchronized List<Role> allRoles() {
		return new ArrayList<>(allRoles);
	}

	/** The role of that name in any account (compared without case), or null. */
	public synchronized Role findRoleByName(String roleName) {
		Account a = roleOwners.get(key(roleName));
		return a != null ? findRole(a, roleName) : null;
	}

	public synchronized boolean roleNameTaken(String roleName) {
		return roleOwners.containsKey(key(roleName));
	}

	/** Adds a role to the account; null when the name is taken or the slots are full. */
	public synchronized Role addRole(Account a, String roleName, int sex, int job) {
		if (roleNameTaken(roleName) || a.roles.size() >= MAX_ROLES) {
			return null;
		}
		Role r = new Role(nextRoleId++, roleName, sex, job);
		a.roles.add(r);
		allRoles.add(r);
		roleOwners.put(key(roleName), a);
		return r;
	}

	/** Removes the account's role of that name; false when it has none. */
	public synchronized boolean deleteRole(Account a, String roleName) {
		Role r = findRole(a, roleName);
		if (r == null) {
			return false;
		}
		a.roles.remove(r);
		allRoles.remove(r);
		roleOwners.remove(key(r.name));
		return true;
	}

	private static String key(String roleName) {
		return roleName.toLowerCase(Locale.ROOT);
	}
}
