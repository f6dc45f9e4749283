package com.BriraRix.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in game server, the part for menus, skills, server windows and scripts, dialogs.
 * It holds per role the skill book (skill levels, skill points) and what the role answered or typed
 * in the server's windows (SystemPart.State). Window ids, layouts and scripts match
 * tools/assets_system.py.
 *
 * Requests (routed cmd 0x0007: u16 map @4, s16 sub @6, s16 target @8, u8 mode @10, payload @11):
 *   target 0, sub 7  learn / upgrade skill [u8 book row] (SkillUpgradeScene)
 *   target 0, sub 6  explain skill [u8 book row] (SkillDetailScene button 4)
 *   target 247, sub 1 the services window (main menu button 9), then the services it lists:
 *     210 notice, 211 question (answer: 212 [s32 question id][s16 button]), 213 timer (expiry: 214),
 *     215 stop the timer, 217 the option picked in the picker (script 570 on the client) [u8 code], 218 progress window,
 *     219 explanation window, 220 typed-text window (answers: 221 signature text, 222 lock password),
 *     223 status window (its 更改 button opens the other picker, script 574, answered as 217); the
 *     window's 充值 button opens the top-up screen on the client (script 503); 224 the clan window
 *     (its name box sent by 225 found a clan, 226 found an alliance: SocialPart.found); 227 the
 *     challenge board of the world (SocialPart.openBoard).
 * Pushed in answer: 0x10 script, 0x12 named window (+ its controls), 0x0F window sent whole, 0x39
 * progress window, 0xE3 window with rich text, 0x54 message box / question, 0xE4 / 0xE5 timer, 0x17
 * skill list, 0x51 skill points. At world entry: 0x51 the skill book (key 8); 0xE7 to an earlier
 * connection of the same role (kicked); closeServer: 0xEB to every connection in the world (server
 * closed).
 */
public final class SystemPart implements GameServer.Part {
	static final int ROUTED = 0x0007;
	static final int TARGET = 247;
	static final int SUB_LEARN = 7, SUB_EXPLAIN = 6;
	// the services' own numbers (sent in the window's scripts) stay clear of the client's routed subs
	static final int SUB_SERVICES = 1, SUB_NOTICE = 210, SUB_QUESTION = 211, SUB_ANSWER = 212, SUB_TIMER = 213,
			SUB_TIMER_END = 214, SUB_TIMER_STOP = 215, SUB_PICKER = 216, SUB_PICKED = 217, SUB_PROGRESS = 218,
			SUB_EXPLANATION = 219, SUB_TYPING = 220, SUB_SIGNATURE = 221, SUB_PASSWORD = 222, SUB_STATUS = 223,
			SUB_CLAN = 224, SUB_FOUND_CLAN = 225, SUB_FOUND_ALLIANCE = 226, SUB_BOARD = 227;

	/** Layouts (tools/assets_system.py). 9: the question dialog of the account area. */
	static final int SERVICES_WINDOW = 160, PROGRESS_WINDOW = 161, NOTICE_WINDOW = 162, STATUS_WINDOW = 163, QUESTION_LAYOUT = 9,
			PICKER_LAYOUT = 131;
	/** Frame sets of the buttons (tools/assets_system.py). */
	static final int SET_GREEN = 4002, SET_GREY = 4004;

	/** The skill book per class: rows (across the three tabs) of name and required level. KEEP EQUAL to SKILLS in tools/assets_system.py. */
	static final Object[][][] SKILLS = {
		{},
		{ { "重击", 1 }, { "旋风斩", 3 }, { "破甲", 10 }, { "坚韧", 1 }, { "怒意", 15 }, { "冲锋", 20 } },
		{ { "火球", 1 }, { "冰箭", 3 }, { "雷击", 10 }, { "冥想", 1 }, { "法力", 15 }, { "传送", 20 } },
		{ { "射击", 1 }, { "连射", 3 }, { "穿云", 10 }, { "鹰眼", 1 }, { "疾风", 15 }, { "陷阱", 20 } },
		{ { "治疗", 1 }, { "驱散", 3 }, { "祝福", 10 }, { "虔诚", 1 }, { "圣光", 15 }, { "复活", 20 } },
	};
	/** Book rows that are passive (the second tab): they cannot be used or set on the ring. */
	static final int FIRST_PASSIVE = 3, LAST_PASSIVE = 4;
	/** The book row whose skill is cast on a ground tile (kind 4); the other actives are cast on a unit (kind 1). */
	static final int GROUND_ROW = 1;
	static final int MAX_SKILL_LEVEL = 10;
	/** Skill points a new role holds. */
	public static final int START_POINTS = 2;
	static final String[] PICKER_OPTIONS = { null, "力量", "敏捷", "智力" };
	static final int TIMER_SECONDS = 6;

	/** What the server holds about one role for this part. */
	public static final class State {
		public final int[] skillLevels = new int[6];
		public volatile int skillPoints = START_POINTS;
		/** Answers: question (1 yes, 2 no, 0 none), picked option code (-1 cancel, 0 none). */
		public volatile int answer, picked;
		public volatile String signature = "", password = "";
		/** The running timer's id, 0 when none. */
		public volatile int timerId;
		public volatile int timersEnded;
		int nextTimerId = 1;
	}

	private final Map<AccountStore.Role, State> states = new HashMap<>();
	/** The connections that entered the world, in entry order (for the kick and the server-closed notice). */
	private final List<GameServer.Session> sessions = new ArrayList<>();
	private volatile GameServer server;
	private static volatile SystemPart last;

	public SystemPart() {
		last = this;
	}

	/** The system part of the running stand-in game server (for tests). */
	public static SystemPart get() {
		return last;
	}

	public synchronized State state(AccountStore.Role role) {
		State st = states.get(role);
		if (st == null) {
			st = new State();
			states.put(role, st);
		}
		return st;
	}

	/** The state of the role of that name, or null. */
	public synchronized State state(String roleName) {
		return AccountStore.byRoleName(states, roleName);
	}

	@Override
	public boolean handle(GameServer server, GameServer.Session s, int cmd, byte[] p) throws IOException {
		if (cmd != ROUTED || p.length < 11 || s.role == null) {
			return false;
		}
		int sub = Bytes.s16(p, 6), target = Bytes.s16(p, 8);
		State st = state(s.role);
		if (target == 0 && (sub == SUB_LEARN || sub == SUB_EXPLAIN)) {
			int row = p.length > 11 ? p[11] : -1;
			if (sub == SUB_LEARN) {
				onLearn(server, s, st, row);
			} else {
				onExplain(server, s, st, row);
			}
			return true;
		}
		if (target != TARGET) {
			return false;
		}
		switch (sub) {
		case SUB_SERVICES:
			sendServices(server, s, st);
			return true;
		case SUB_NOTICE:
			notice(server, s, "公告", "欢迎来到游戏，" + s.role.name + "！");
			return true;
		case SUB_QUESTION:
			sendQuestion(server, s);
			return true;
		case SUB_ANSWER:
			onAnswer(server, s, st, p);
			return true;
		case SUB_TIMER:
			startTimer(server, s, st);
			return true;
		case SUB_TIMER_END:
			onTimerEnd(server, s, st);
			return true;
		case SUB_TIMER_STOP:
			stopTimer(server, s, st);
			return true;
		case SUB_PICKED:
			onPicked(server, s, st, p);
			return true;
		case SUB_PROGRESS:
			sendProgressWindow(server, s);
			return true;
		case SUB_EXPLANATION:
			sendExplanation(server, s, st);
			return true;
		case SUB_TYPING:
			sendTypingWindow(server, s, st);
			return true;
		case SUB_STATUS:
			sendStatus(server, s, st);
			return true;
		case SUB_SIGNATURE:
		case SUB_PASSWORD:
			onTyped(server, s, st, sub, p);
			return true;
		case SUB_CLAN:
			sendClanWindow(server, s);
			return true;
		case SUB_FOUND_CLAN:
		case SUB_FOUND_ALLIANCE:
			notice(server, s, sub == SUB_FOUND_CLAN ? "家族" : "帮派",
					server.social.found(s, Bytes.utf16z(p, 11).trim(), sub == SUB_FOUND_ALLIANCE));
			return true;
		case SUB_BOARD:
			server.social.openBoard(s.role.name, 1);
			return true;
		default:
			return false;
		}
	}

	/**
	 * After a successful enter-world: the role's skill list (0x17) and skill points (0x51 key 1),
	 * and its skill book (0x51 key 8: its class where SKILLS has a book for it, else -1).
	 */
	public void enter(GameServer server, GameServer.Session s) throws IOException {
		this.server = server;
		kickEarlier(server, s);
		State st = state(s.role);
		sendSkills(server, s, st);
		server.reply(s, 0x0051, new Bytes.Out().u8(8).u32(book(s.role).length > 0 ? s.role.job : -1));
	}

	/**
	 * 0xE7 (no body) to the earlier connections in the world with the role s enters with: the role
	 * has entered from elsewhere. The client ends that connection without reconnecting and shows the
	 * kicked dialog (layout 72); the earlier connection leaves the world here.
	 */
	private void kickEarlier(GameServer server, GameServer.Session s) {
		List<GameServer.Session> earlier = new ArrayList<>();
		synchronized (sessions) {
			for (Iterator<GameServer.Session> it = sessions.iterator(); it.hasNext();) {
				GameServer.Session o = it.next();
				if (o.role == s.role || !o.inWorld) {
					it.remove();
					if (o.inWorld && o != s) {
						earlier.add(o);
					}
				}
			}
			sessions.add(s);
		}
		for (GameServer.Session o : earlier) {
			o.inWorld = false;
			try {
				server.reply(o, 0x00E7, new Bytes.Out());
				server.log("%s entered again: earlier connection kicked", s.role.name);
			} catch (IOException gone) {
				// that connection had already ended
			}
		}
	}

	/**
	 * The server closing (an operator's act; tests call it): 0xEB (no body) to every connection in
	 * the world. The client ends its connection without reconnecting and shows the server-closed
	 * dialog (layout 74). Returns how many were told.
	 */
	public int closeServer() {
		List<GameServer.Session> all;
		synchronized (sessions) {
			all = new ArrayList<>(sessions);
			sessions.clear();
		}
		int told = 0;
		for (GameServer.Session o : all) {
			if (!o.inWorld) {
				continue;
			}
			o.inWorld = false;
			try {
				server.reply(o, 0x00EB, new Bytes.Out());
				told++;
			} catch (IOException gone) {
				// that connection had already ended
			}
		}
		if (server != null) {
			server.log("server closing: %d connection(s) told", told);
		}
		return told;
	}

	// ---- skills ----

	private Object[][] book(AccountStore.Role r) {
		return r.job > 0 && r.job < SKILLS.length ? SKILLS[r.job] : new Object[0][];
	}

	/**
	 * Learn (level 0 -> 1) or upgrade a book row: needs the row to exist, the level to be below the
	 * maximum, one skill point, and the role's level to reach the row's required level + the skill's
	 * current level - 1 (the client's padY rule). Refused: a 0x54 message box; else the new list.
	 */
	private void onLearn(GameServer server, GameServer.Session s, State st, int row) throws IOException {
		Object[][] book = book(s.role);
		String refusal = null;
		synchronized (st) {
			if (row < 0 || row >= book.length) {
				refusal = "没有这个技能。";
			} else if (st.skillLevels[row] >= MAX_SKILL_LEVEL) {
				refusal = "技能已满级。";
			} else if (st.skillPoints < 1) {
				refusal = "技能点不足。";
			} else if (s.role.level < requiredLevel(book, row, st.skillLevels[row])) {
				refusal = "等级不足，需要" + requiredLevel(book, row, st.skillLevels[row]) + "级。";
			} else {
				st.skillPoints--;
				st.skillLevels[row]++;
			}
		}
		server.log("skill %d for %s: %s", row, s.role.name, refusal == null ? "level " + st.skillLevels[row] : refusal);
		if (refusal != null) {
			notice(server, s, "提示", refusal);
			return;
		}
		sendSkills(server, s, st);
	}

	static int requiredLevel(Object[][] book, int row, int level) {
		return (Integer) book[row][1] + Math.max(0, level - 1);
	}

	/** The skill's description in a message box: name, level, what the next level needs. */
	private void onExplain(GameServer server, GameServer.Session s, State st, int row) throws IOException {
		Object[][] book = book(s.role);
		if (row < 0 || row >= book.length) {
			return;
		}
		int level = st.skillLevels[row];
		String text = book[row][0] + "：" + (level == 0 ? "未学习" : level + "级") + "，"
				+ (level >= MAX_SKILL_LEVEL ? "已满级" : "下一级需要" + requiredLevel(book, row, level + 1 > 1 ? level + 1 : 1) + "级、1技能点")
				+ (row >= FIRST_PASSIVE && row <= LAST_PASSIVE ? "（被动）" : "");
		notice(server, s, "技能说明", text);
	}

	/**
	 * 0x17 skill list (MainUser.onSkillList): one 32-byte record per book row up to the last learned
	 * one: s32 cooldown ms @0, s32 frameStart @4, s32 frameEnd @8, s16 cellW @12, s16 cooldown group
	 * @14, s16 cellH @16, s16 padX @18, s16 level needed for the next upgrade @20, u8 flipX @22, u8
	 * flipY @23, u8 rotation @24, u8 skill level @25 (0 = not learned), u8 alphaA @26, u8 2 = passive
	 * @27, u8 @28, u8 kind @29 (1 cast on a unit, 4 on a ground tile: row GROUND_ROW), u8 @30, u8 auto-battle use @31 (1 the unit-cast rows, 0 the others). Then 0x51 (MainUser.onDataUpdate): u8 key 1 @4,
	 * s32 skill points @5.
	 */
	private void sendSkills(GameServer server, GameServer.Session s, State st) throws IOException {
		Object[][] book = book(s.role);
		Bytes.Out out = new Bytes.Out();
		int points;
		synchronized (st) {
			int last = -1;
			for (int i = 0; i < book.length; i++) {
				if (st.skillLevels[i] > 0) {
					last = i;
				}
			}
			for (int i = 0; i <= last; i++) {
				int level = st.skillLevels[i];
				boolean passive = i >= FIRST_PASSIVE && i <= LAST_PASSIVE;
				out.u32(1000).u32(0).u32(0).u16(0).u16(i).u16(0).u16(0).u16(requiredLevel(book, i, level))
						.u8(0).u8(0).u8(0).u8(level).u8(0).u8(passive ? 2 : 0).u8(0).u8(passive ? 0 : i == GROUND_ROW ? 4 : 1).u8(0).u8(passive || i == GROUND_ROW ? 0 : 1);
			}
			points = st.skillPoints;
		}
		server.reply(s, 0x0017, out);
		server.reply(s, 0x0051, new Bytes.Out().u8(1).u32(points));
	}

	// ---- the services window and what it offers ----

	/**
	 * 0x12 named window (GameScene2.requestOpen -> handleOpenPanel): s16 window id @4 (= layout id),
	 * u8 panel count @6, then per panel: 4 bytes child-id path from the window (0-terminated), u8
	 * panel id, u8 control count and the control records (layout format, big-endian). Window 160's
	 * group 1 gets one button per service; "停止计时" only while the role has a timer.
	 */
	private void sendServices(GameServer server, GameServer.Session s, State st) throws IOException {
		String[] words = { "公告", "问答", st.timerId != 0 ? "停止计时" : "计时", "选择", "进度", "说明", "输入", "状态", "充值", "家族", "挑战" };
		int[] subs = { SUB_NOTICE, SUB_QUESTION, st.timerId != 0 ? SUB_TIMER_STOP : SUB_TIMER, SUB_PICKER, SUB_PROGRESS,
				SUB_EXPLANATION, SUB_TYPING, SUB_STATUS, 0, SUB_CLAN, SUB_BOARD };
		Bytes.Out out = new Bytes.Out().u16(SERVICES_WINDOW).u8(1).u8(0).u8(0).u8(0).u8(0).u8(1).u8(words.length);
		for (int i = 0; i < words.length; i++) {
			// the picker runs on the client (570 needs the tapped control), 充值 too (503: the top-up
			// screen); the others ask the server (509)
			Ui.button(out, 10 + i, 4 + (i % 4) * 70, 4 + (i / 4) * 30, 66, 24, SET_GREEN, words[i], subs[i] == 0 ? Ui.script(503)
					: Ui.script(subs[i] == SUB_PICKER ? 570 : 509).u16BE(TARGET).u16BE(subs[i] == SUB_PICKER ? SUB_PICKED : subs[i]).u8(1));
		}
		server.reply(s, 0x0012, out);
	}

	/** 0x54 message box with no question (dialog id 0 -> MessageDialog.showInSlot): title, caption, text UTF-16Z, s16 0. */
	void notice(GameServer server, GameServer.Session s, String caption, String text) throws IOException {
		server.reply(s, 0x0054, new Bytes.Out().utf16z("").utf16z(caption).utf16z(text).u16(0));
	}

	/**
	 * 0x54 question: title, caption (the window's name), text UTF-16Z, s16 dialog layout @.., s32 question
	 * id, s16 answer target, s16 answer sub, u8 mode: a button of the dialog sends routed (target,
	 * sub, mode) with [s32 question id][s16 button id].
	 */
	private void sendQuestion(GameServer server, GameServer.Session s) throws IOException {
		server.reply(s, 0x0054, new Bytes.Out().utf16z("每日一问").utf16z("问答").utf16z("你喜欢这个游戏吗？")
				.u16(QUESTION_LAYOUT).u32(1).u16(TARGET).u16(SUB_ANSWER).u8(1));
	}

	private void onAnswer(GameServer server, GameServer.Session s, State st, byte[] p) throws IOException {
		if (p.length < 17) {
			return;
		}
		int question = Bytes.s32(p, 11), button = Bytes.s16(p, 15);
		st.answer = button;
		server.log("answer to question %d from %s: button %d", question, s.role.name, button);
		notice(server, s, "问答", button == 1 ? "谢谢你的喜欢！" : "我们会做得更好。");
	}

	/**
	 * 0xE4 timer: s32 seconds @4, s32 id @8, name UTF-16 (18) @12, s16 expiry target @30, s16 expiry
	 * sub @32, u8 mode @34: the client counts down and sends routed (target, sub, mode) at 0.
	 */
	private void startTimer(GameServer server, GameServer.Session s, State st) throws IOException {
		int id;
		synchronized (st) {
			if (st.timerId != 0) {
				return;
			}
			id = st.timerId = st.nextTimerId++;
		}
		server.reply(s, 0x00E4, new Bytes.Out().u32(TIMER_SECONDS).u32(id).utf16("计时", 18).u16(TARGET)
				.u16(SUB_TIMER_END).u8(1));
	}

	private void onTimerEnd(GameServer server, GameServer.Session s, State st) throws IOException {
		synchronized (st) {
			if (st.timerId == 0) {
				return;
			}
			st.timerId = 0;
			st.timersEnded++;
		}
		notice(server, s, "计时", "时间到！");
	}

	/** 0xE5 stop a timer: s32 id @4. */
	private void stopTimer(GameServer server, GameServer.Session s, State st) throws IOException {
		int id;
		synchronized (st) {
			id = st.timerId;
			st.timerId = 0;
		}
		if (id != 0) {
			server.reply(s, 0x00E5, new Bytes.Out().u32(id));
		}
	}

	/**
	 * The picker's answer (591): u8 option code @11 (-1 = cancelled). Held; the server then closes
	 * its services window with a script (0x10, run by GameScene2.updatePanel with no control: 1 =
	 * close window s16 BE 160) and tells the choice.
	 */
	private void onPicked(GameServer server, GameServer.Session s, State st, byte[] p) throws IOException {
		int code = p.length > 11 ? p[11] : -1;
		st.picked = code;
		server.reply(s, 0x0010, Ui.script(1).u16BE(SERVICES_WINDOW));
		String word = code > 0 && code < PICKER_OPTIONS.length ? PICKER_OPTIONS[code] : null;
		notice(server, s, "选择", word == null ? "你没有选择。" : "你选择了" + word + "。");
	}

	/**
	 * 0x39 progress window (GameScene2.requestWindow -> handleCreateWindow): s16 value @4 (kept by the
	 * bar), s16 window id @6 (= layout), s64 time limit @8 (0 = none), s16 @16, s16 @18.
	 */
	private void sendProgressWindow(GameServer server, GameServer.Session s) throws IOException {
		server.reply(s, 0x0039, new Bytes.Out().u16(100).u16(PROGRESS_WINDOW).u64(0).u16(0).u16(0));
	}

	/**
	 * 0xE3 window with text (GameScene2.handleItemUpdate): u16 BE window id @4 (= layout), u8 text box
	 * id @6, u8 @7, then the rich text records (TextBox.parseChildren) from @8.
	 */
	private void sendExplanation(GameServer server, GameServer.Session s, State st) throws IOException {
		Bytes.Out out = new Bytes.Out().u16BE(NOTICE_WINDOW).u8(1).u8(0);
		Ui.richText(out, "技能点：" + st.skillPoints + "。签名：" + (st.signature.isEmpty() ? "无" : st.signature));
		server.reply(s, 0x00E3, out);
	}

	/**
	 * 0x0F window sent whole (GameScene2.handlePanelRefresh, window id 0 -> openDialog at @13): s16 0
	 * @4, 7 bytes @6, the window record @13. Text 1 the signature the role holds; edit box 2 (a tap
	 * opens the Android form, 12 chars), button 3 sends its text (561 -> sub 21); box 4 is read-only
	 * and shows stars (password), its tap runs script 5 (the input form titled 密码, type 3 hides the
	 * text, 8 chars); button 5 sends it (561 -> sub 22); button 6 closes the window.
	 */
	private void sendTypingWindow(GameServer server, GameServer.Session s, State st) throws IOException {
		Bytes.Out out = new Bytes.Out().u16(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0);
		Ui.window(out, 300, 120, "输入", 6);
		Ui.label(out, 1, 10, 26, 220, 20, st.signature.isEmpty() ? "（无签名）" : st.signature);
		Ui.textbox(out, 2, 10, 52, 180, 24, 12, false, null);
		Ui.button(out, 3, 200, 52, 80, 24, SET_GREEN, "提交签名", Ui.script(561).u16BE(TARGET).u16BE(SUB_SIGNATURE).u8(1).u8(2));
		Ui.textbox(out, 4, 10, 82, 180, 24, 8, true, Ui.input(3, 8, "密码"));
		Ui.button(out, 5, 200, 82, 80, 24, SET_GREEN, "提交密码", Ui.script(561).u16BE(TARGET).u16BE(SUB_PASSWORD).u8(1).u8(4));
		Ui.button(out, 6, 240, 24, 50, 22, SET_GREY, "关闭", Ui.script(1).u16BE(0));
		server.reply(s, 0x000F, out);
	}

	/**
	 * The clan window, sent whole as 0x0F (see sendTypingWindow): text 1 the role's clan and
	 * alliance, edit box 2 a name (6 chars), button 3 founds a clan of that name (561 -> sub 225),
	 * button 4 an alliance (561 -> sub 226), button 5 closes the window.
	 */
	private void sendClanWindow(GameServer server, GameServer.Session s) throws IOException {
		SocialPart.Clan c = server.social.clanOf(s.role);
		SocialPart.Alliance a = server.social.allianceOf(s.role);
		Bytes.Out out = new Bytes.Out().u16(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0);
		Ui.window(out, 300, 90, "家族", 5);
		Ui.label(out, 1, 10, 26, 220, 20, "家族：" + (c == null ? "无" : c.name) + "  帮派：" + (a == null ? "无" : a.name));
		Ui.textbox(out, 2, 10, 52, 100, 24, SocialPart.NAME_LENGTH, false, null);
		Ui.button(out, 3, 116, 52, 80, 24, SET_GREEN, "创建家族", Ui.script(561).u16BE(TARGET).u16BE(SUB_FOUND_CLAN).u8(1).u8(2));
		Ui.button(out, 4, 202, 52, 80, 24, SET_GREEN, "创建帮派", Ui.script(561).u16BE(TARGET).u16BE(SUB_FOUND_ALLIANCE).u8(1).u8(2));
		Ui.button(out, 5, 240, 24, 50, 22, SET_GREY, "关闭", Ui.script(1).u16BE(0));
		server.reply(s, 0x000F, out);
	}

	/**
	 * 0xE2 window filled and named (GameScene2.handleWindowUpdate; window 163 not open -> its layout
	 * is loaded, handleUpdateChildren): s16 N @4 (the names section is at N + 6), s16 window id @6,
	 * u8 panel count @8, per panel: 4 bytes child-id path, u8 panel id, u8 control count and the
	 * control records; then the names section: u8 count, per name a child-id path ended by 0, one
	 * byte, the names UTF-16Z. Group 2 gets one line per thing held; text 1 is named with the role.
	 */
	private void sendStatus(GameServer server, GameServer.Session s, State st) throws IOException {
		String picked = st.picked > 0 && st.picked < PICKER_OPTIONS.length ? PICKER_OPTIONS[st.picked] : "无";
		String[] lines = { "技能点：" + st.skillPoints, "签名：" + (st.signature.isEmpty() ? "无" : st.signature), "选择：" + picked };
		Bytes.Out body = new Bytes.Out().u16(STATUS_WINDOW).u8(1).u8(0).u8(0).u8(0).u8(0).u8(2).u8(lines.length);
		for (int i = 0; i < lines.length; i++) {
			Ui.label(body, 10 + i, 4, 2 + i * 20, 200, 18, lines[i]);
		}
		byte[] b = body.toArray();
		Bytes.Out out = new Bytes.Out().u16(b.length).bytes(b, 0, b.length);
		out.u8(1).u8(1).u8(0).u8(0).utf16z("角色：" + s.role.name);
		server.reply(s, 0x00E2, out);
	}

	/** Routed 21 / 22 with a UTF-16Z text @11 (script 561). */
	private void onTyped(GameServer server, GameServer.Session s, State st, int sub, byte[] p) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 11; i + 1 < p.length && Bytes.u16(p, i) != 0; i += 2) {
			sb.append((char) Bytes.u16(p, i));
		}
		String text = sb.toString();
		if (sub == SUB_SIGNATURE) {
			st.signature = text;
			notice(server, s, "签名", "签名已保存：" + text);
		} else {
			st.password = text;
			notice(server, s, "密码", text.length() >= 4 ? "密码已设置。" : "密码至少4位。");
		}
	}

	/** Layout records built by the server (the client's layout format: numbers big-endian, text UTF-16LE zero-ended). */
	static final class Ui {
		static Bytes.Out script(int cmd) {
			return new Bytes.Out().u16BE(cmd);
		}

		/** Script 5: u8 input type (1 text, 2 digits, 3 password), s32 BE max length, label, title, default ("#" = the control's text). */
		static Bytes.Out input(int type, int maxLength, String title) {
			return script(5).u8(type).u32BE(maxLength).utf16z("").utf16z(title).utf16z("#");
		}

		static void extras(Bytes.Out out, Bytes.Out tap) {
			if (tap == null) {
				out.u16BE(0);
				return;
			}
			byte[] b = tap.toArray();
			out.u16BE(b.length + 3).u8(1).u16BE(b.length).bytes(b, 0, b.length);
		}

		static void rgb(Bytes.Out out, int c) {
			out.u8(c >>> 16).u8(c >>> 8).u8(c);
		}

		/** Type 2 window, centred, with a title strip; `children` controls follow. */
		static void window(Bytes.Out out, int w, int h, String title, int children) {
			out.u8(2).u8(children).u8(0).u16BE(4 | 4 << 3).u8(0).u8(0).u32BE(0xFF22303F).u16BE(0).u16BE(0).u16BE(0)
					.u16BE(w).u16BE(h).u8(20).u8(0).u8(0).u32BE(2).u8(3).utf16z(title).u8(0).u8(0).u8(0).u16BE(0).u16BE(0);
		}

		/** Type 8 text. */
		static void label(Bytes.Out out, int id, int x, int y, int w, int h, String text) {
			out.u8(8).u16BE(0).u8(0).u8(0);
			rgb(out, 0xFFFFFF);
			out.u16BE(x).u16BE(y).u16BE(w).u16BE(h).u8(id).u32BE(0).u8(5).utf16z(text).u8(0).u8(0).u16BE(0).u16BE(0);
		}

		/** Type 12 button with its word drawn and a tap script. */
		static void button(Bytes.Out out, int id, int x, int y, int w, int h, int frames, String word, Bytes.Out tap) {
			out.u8(12).u16BE(0).u8(0).u8(0);
			rgb(out, 0xFFFFFF);
			out.u16BE(frames).u8(0).u8(0).u8(-1).u8(-1).u16BE(x).u16BE(y).u16BE(w).u16BE(h).u8(id).u32BE(6).u8(7)
					.utf16z(word).utf16z("");
			extras(out, tap);
			out.u16BE(0);
		}

		/**
		 * Type 9 edit box (TextBox): style 1 border (+2 read-only, its tap runs `tap`), max length,
		 * flags4 1 white back | 4 frame (| 0x2000 password: drawn as stars), no start text.
		 */
		static void textbox(Bytes.Out out, int id, int x, int y, int w, int h, int maxLength, boolean password, Bytes.Out tap) {
			out.u8(9).u16BE(0).u8(0).u8(0).u8(tap != null ? 1 | 2 : 1).u8(maxLength).u16BE(x).u16BE(y).u16BE(w).u16BE(h)
					.u8(id).u32BE(1 | 4 | (password ? 0x2000 : 0)).u8(7).u16BE(0).utf16z("").u8(0).u8(0).u8(0);
			extras(out, tap);
			out.u16BE(0);
		}

		/** Rich text for TextBox.parseChildren: one run record: u8 0, s16 length, int24 BE colour, UTF-16LE text. */
		static void richText(Bytes.Out out, String text) {
			out.u8(0).u16(3 + text.length() * 2);
			rgb(out, 0x000000);
			for (int i = 0; i < text.length(); i++) {
				out.u16(text.charAt(i));
			}
		}
	}
}
