/*
 * Static lookup tables of display strings and ARGB colors, with alpha in the top byte. Several
 * tables have matching lengths and line up entry by entry, so an entry added to one table needs a
 * matching entry in its partner.
 */
package com.BriraRix.scene;

public final class GameConstants {
	
	/**
	 * The seven channel names match the seven channelColors by index.
	 */
	public static String channelNames[] = { "电信通道", "联通通道", "移动通道", "教育网通道", "其他通道1", "其他通道2", "其他通道3" };
	public static final int channelColors[] = { 0xFFFFFFFF, 0xFF14FEF0, 0xFFFFFF00, 0xFF00FF00, 0xFFE56BED, 0xFFD714D9, 0xFF950DF4 };


		public static final String elementTags[] = { "【土】", "【金】", "【木】", "【水】", "【火】" };

		public static final String classNames[] = { "刀客", "祭司", "弓手", "巫医", "道士", "无职" };

		public static final String genders[] = { "男女", "男", "女" };

		public static final String equipSlots[] = { "副手", "武器", "盔甲", "护腕", "护腕", "戒指", "戒指", "头盔", "鞋",
				"腰带", "项链", "坐骑", "马蹄", "马镫", "马铠", "马鞍", "时装", "饰品", "发型" };

		public static final String damageTypes[] = { "(法)", "(物)", "" };

		/**
		 * attributeNames, attributeUnits and attributeKinds each have 17 entries in the same
		 * order. The six entries of kind 1 are exactly the ones with a percent unit, and the last
		 * entry, of kind 4, carries a minutes unit.
		 */
		public static final String attributeNames[] = { "力量", "灵力", "精力", "耐力", "体质", "智慧", "技能", "技能等级", "生命",
				"法术", "物攻", "法攻", "物防", "法防", "移动速度", "攻击速度", "时装的剩余时长" };

		public static String attributeUnits[] = { "", "", "", "", "", "", "", "", "%", "%", "%", "%", "%", "%", "",
				"", "分钟" };

		public static final byte attributeKinds[] = { 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 2, 2, 4 };

		public static final int brightColors[] = { 0xFFFFFFFF, 0xFF14FEF0, 0xFFFFFF00, 0xFF00FF00, 0xFFD714D9 };

		public static final int darkColors[] = { 0xFF532C06, 0xFF4A0009, 0xFF004F19, 0xFF1B1D2B, 0xFF1B1D2B };

		public static final int levelCaps[] = { 100, 20, 20, 20, 20, 20, 20, 20, 20 };

		/**
		 * The ten chat tags match the ten chatColors by index; the private tag appears at both
		 * index 1 and index 9.
		 */
		public static String chatTags[] = { "[系统]", "[私聊]", "[附近]", "[队伍]", "[家族]", "[帮派]", "[国家]", "[世界]", "[群发]",
				"[私聊]" };

		public static final int chatColors[] = { 0xFF35E2F7, 0xFFABAFFE, 0xFFFFFFFF, 0xFF3FFE87, 0xFF942CFE, 0xFFBDFD34,
				0xFFFBC647, 0xFFFF1F1F, 0xFFFFFFFF, 0xFFF529DB };

		public static final int hashes[] = { 0x3237352C, 0x3237352C, 0x3237352C, 0x3237352C, 0x3237352C, 0x3237352C,
				0x3237352C, 0x3237352C, 0x3237352C, 0x3237352C };

		/**
		 * Unlike the other color tables, both masks have a partial alpha byte.
		 */
		public static final int masks[] = { 0xAFFFFFFF, 0xAFFFE4C4 };

		public static final short iconIds[] = { 21002, 21003, 21004, 21005, 21006, 21002, 21003, 21004 };

		public static final String menuNames[] = { "人物", "背包", "任务", "技能", "队伍", "社会", "挂机", "设置" };

		public static final String allianceNames[] = { "盟国", "和平", "国家", "帮派", "家族", "PK", "善恶", "队伍" };

		public static final int qualityColors[] = { 0xFFA4DCF6, 0xFFFF0000, 0xFF888888, 0xFF00FFFF };

		public static final int statusColors[] = { 0xFF00FF00, 0xFF900000 };

}
