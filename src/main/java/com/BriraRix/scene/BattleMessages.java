/*
 * Holds a fixed table of battle failure messages that callers look up by numeric index.
 */
package com.BriraRix.scene;

public final class BattleMessages {
   /**
    * The index is the message code, so new messages must be added at the end to keep existing
    * codes valid.
    */
   public static final String messages[] = new String[]{"", "没有掌握技能", "不能攻击他人", "双方等级超过30级，才能互相攻击", "目标不允许攻击", "法术值不够", "职业类型不匹配", "不能在马上施放技能", "蓄气被打断", "攻击超出射程", "不能攻击目标", "对方不是复活目标", "目标已经挂了"};
}
