package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Shows up to four station rows plus the player. Slots 0..3 hold the other stations in list order
 * and slot 4 holds the player. Only the first stageCount of slots 0..3 are in use, and a freed
 * slot gets id 0.
 */
final public class StationScreen extends Action implements BattleListener{
    BattleStats host;
    GameState gameData;
    Panel rootView;
    byte stageCount;
    Enemy slots[];
    ScheduledTask timer;
    RankListPanel controller;
    SpriteLayer startIcon, endIcon;
    boolean speedUp;
    PlayerActionMenu tipFirst, tipSecond, tipThird;

    public StationScreen(BattleStats ios){
        super();
        host = ios;
        // The host's array is shared and needs at least five entries, since index 4 is used for
        // the player.
        slots = host.shopItems;
        gameData = GameContext.state;
        controller = new RankListPanel(this);
        rootView = GameRegistry.panels.create(GameRegistry.loadLayout((short)88,(byte)9), this);
        TextButton btn = (TextButton)rootView.findChild(3);
        // pendingAction of each template button carries a sprite set id. It is read once here and
        // then cleared.
        startIcon = (SpriteLayer)SpriteLoader.loadFrameSet(btn.pendingAction).content;
        btn.pendingAction=0;
        TextButton endBtn = (TextButton)rootView.findChild(4);
        endIcon = (SpriteLayer)SpriteLoader.loadFrameSet(endBtn.pendingAction).content;
        endBtn.pendingAction=0;
        ProgressBar bar0 = (ProgressBar)rootView.findChild(1), bar1 = (ProgressBar)rootView.findChild(2);
        int offset = 0;
        byte attrMask[] = new byte[5];
        attrMask[0]=-56;
        attrMask[4]=1;
        rootView.handleMessage(0,0,-5,0,null);
        // Builds four rows from template widgets 1-4, each row shifted down by one end-button
        // height: with 40-pixel rows they start at 0, 40, 80 and 120.
        for(int k=0; k<4; k++){
            slots[k] = new Enemy();
            slots[k].id=0;
            slots[k].views=new Entity[4];
            slots[k].views[0]=new ProgressBar(this, null, (short)0, (byte)0, (byte)0, (byte)1, (short)0, bar0.normalColor, bar0.highlightColor, 0, 0, bar0.width, bar0.height, (short)1, 0, null, rootView, null, (byte)0, null, attrMask, null);
            slots[k].views[0].screenY=(short)(bar0.screenY+offset);
            slots[k].views[0].posX=bar0.posX;
            slots[k].views[0].originX=bar0.originX;
            slots[k].views[0].originY=(short)(bar0.originY+offset);
            ((ProgressBar)slots[k].views[0]).fillColor=bar0.fillColor;
            ((ProgressBar)slots[k].views[0]).sweepAngle=bar0.sweepAngle;
            ((ProgressBar)slots[k].views[0]).startAngle=bar0.startAngle;
            slots[k].views[0].visible=true;
            slots[k].views[1]=new ProgressBar(this, null, (short)0, (byte)0, (byte)0, (byte)1, (short)0, bar1.normalColor, bar1.highlightColor, 0, 0, bar1.width, bar1.height, (short)2, 0, null, rootView, null, (byte)0, null, attrMask, null);
            slots[k].views[1].screenY=(short)(bar1.screenY+offset);
            slots[k].views[1].posX=bar1.posX;
            slots[k].views[1].originX=bar1.originX;
            slots[k].views[1].originY=(short)(bar1.originY+offset);
            ((ProgressBar)slots[k].views[1]).fillColor=bar1.fillColor;
            ((ProgressBar)slots[k].views[1]).sweepAngle=bar1.sweepAngle;
            ((ProgressBar)slots[k].views[1]).startAngle=bar1.startAngle;
            slots[k].views[1].visible=true;
            // Each row gets its own copy of the start icon because updateDigits rewrites its digit
            // cells per row. The end icon is never changed and stays shared.
            slots[k].views[2]=new TextButton(this, 0, null, (short)0, (byte)0, (byte)0, (byte)1, '\0', (byte)0,(byte)0,(byte)0,(byte)0,0,0,btn.width,btn.height,(short)3,0,null,rootView,null,null);
            slots[k].views[2].screenY=(short)(btn.screenY+offset);
            slots[k].views[2].posX=btn.posX;
            slots[k].views[2].originX=btn.originX;
            slots[k].views[2].originY=(short)(btn.originY+offset);
            ((TextButton)slots[k].views[2]).textX=btn.posX;
            ((TextButton)slots[k].views[2]).sprite=startIcon.copy();
            slots[k].views[2].visible=true;
            slots[k].views[3]=new TextButton(this, 0, null, (short)0, (byte)0, (byte)0, (byte)2, '\0', (byte)0,(byte)0,(byte)0,(byte)0,0,0,endBtn.width,endBtn.height,(short)4,0,null,rootView,null,null);
            slots[k].views[3].screenY=(short)(endBtn.screenY+offset);
            slots[k].views[3].posX=endBtn.posX;
            slots[k].views[3].originX=endBtn.originX;
            slots[k].views[3].originY=(short)(endBtn.originY+offset);
            ((TextButton)slots[k].views[3]).textX=endBtn.posX;
            ((TextButton)slots[k].views[3]).sprite=endIcon;
            slots[k].views[3].visible=true;
            slots[k].views[3].offsetX=slots[k].views[3].originX;
            slots[k].views[3].offsetY=slots[k].views[3].originY;
            slots[k].views[3].boundWidth=slots[k].views[3].width;
            slots[k].views[3].boundHeight=slots[k].views[3].height;
            // Trigger ids 4..7 map back to slot k through type-4 in getPower.
            slots[k].views[3].triggerId=(short)(k+4);
            // Within a row the widgets chain views[0] -> views[1] -> views[2] -> views[3] through
            // parent, with child pointing back. Rows are joined between views[3] and the next
            // views[0] when they are filled in.
            slots[k].views[0].child=null;
            slots[k].views[0].parent=slots[k].views[1];
            slots[k].views[1].child=slots[k].views[0];
            slots[k].views[1].parent=slots[k].views[2];
            slots[k].views[2].child=slots[k].views[1];
            slots[k].views[2].parent=slots[k].views[3];
            slots[k].views[3].child=slots[k].views[2];
            slots[k].views[3].parent=null;

            offset+=endBtn.height;
        }
        // The template children are detached, and the panel stays hidden until update() shows the
        // first station.
        rootView.firstChild=null;
        rootView.lastChild=null;
        rootView.visible=false;
    }

    /**
     * Opens tip 113 when the player's slot is leader, otherwise tip 114. Whichever other tip is
     * showing is closed, so at most one is open.
     */
    private void updateHint(Enemy station){
        if(slots[4].leader==1){
            if(tipFirst==null)
                tipFirst=new PlayerActionMenu((short)113,null);
            if(tipSecond!=null)
                if(tipSecond.scene.visible)
                    tipSecond.close();
            if(tipThird!=null)
                if(tipThird.scene.visible)
                    tipThird.close();
            tipFirst.open(station,null);
        }else{
            if(tipSecond==null)
                tipSecond=new PlayerActionMenu((short)114,null);
            if(tipFirst!=null)
                if(tipFirst.scene.visible)
                    tipFirst.close();
            if(tipThird!=null)
                if(tipThird.scene.visible)
                    tipThird.close();
            tipSecond.open(station,null);
        }
    }
    
    @Override
    public byte evaluate(int attackerPower, int defenderPower,byte extraFactor){ return 1; }
    @Override
    public int count(int totalTargets){ return 1; }
    @Override
    public int getRange(Panel mode, short flag){ return 1; }
    @Override
    public int getLevel(Entity focusEntity){ return 1; }
    @Override
    public int getPower(Entity baseEntity, short type){
        // Types 88 and 112 are ignored, 10 is a list selection and 11 closes the list. Any other
        // value is a row trigger id.
        if(type!=88 && type!=112){
            switch(type){
                case 10:
                    // Controller row 0 is always the player, added first in load and addStation,
                    // and row i+1 shows slots[i].
                    if(controller.grid.selectedIndex ==0){
                        if(tipThird==null)
                            tipThird=new PlayerActionMenu((short)115,null);
                        if(tipFirst!=null)
                            if(tipFirst.scene.visible)
                                tipFirst.close();
                        if(tipSecond!=null)
                            if(tipSecond.scene.visible)
                                tipSecond.close();
                        tipThird.open(slots[4], null);
                    }else{
                        updateHint(slots[controller.grid.selectedIndex-1]);
                    }
                    break;
                case 11:{
                    controller.hide();
                    if(tipFirst!=null)
                        if(tipFirst.scene.visible)
                            tipFirst.close();
                    if(tipSecond!=null)
                        if(tipSecond.scene.visible)
                            tipSecond.close();
                    if(tipThird!=null)
                        if(tipThird.scene.visible)
                            tipThird.close();
                    }break;
                default:
                    // Undoes the k+4 set as trigger id in the constructor.
                    updateHint(slots[type-4]);
                    break;
            }
        }
        return 1;
    }
    @Override
    public int getDodge(Entity target, short level){ return 0; }
    @Override
    public int getCritical(Entity attacker, short damageVal){ return 1; }
    @Override
    public int getSpeed(Entity caster, short reason){ return 1; }
    @Override
    public int getDefense(Entity battler, short count){ return 1; }
    @Override
    public int getHitDamage(Entity victim, short damageVal,int x,int y){ return 1; }
    @Override
    public void dispose(){}

    /**
     * Region 1 clears all stations, stops the timer and hides the panel. Any other region asks the
     * handler to reload.
     */
    public void reset(byte region){
        if(region==1){
            for(int i=0;i<stageCount;++i){
                slots[i].id=0; slots[i].leader=0;
            }stageCount=0;
            releaseTimers();
            controller.clear();
            if(tipFirst!=null)
                if(tipFirst.scene.visible)
                    tipFirst.close();
            if(tipSecond!=null)
                if(tipSecond.scene.visible)
                    tipSecond.close();
            if(tipThird!=null)
                if(tipThird.scene.visible)
                    tipThird.close();
        }else{
            GameContext.handler.reload();
        }
    }

    @Override
    protected void handleMessage(int type,int w,int code,int fromId,Object content){
        switch(code){
            // Toggles fast mode (1 s ticks, level frames) against normal mode (5 s ticks, state
            // frames). timer is only set while the panel is shown, between update() and
            // releaseTimers().
            case -7:{
                if(speedUp){
                    setSpeedUp(false);
                    timer.interval=5000;
                }else{
                    setSpeedUp(true);
                    timer.interval=1000;
                }
                rootView.repaint();
            }break;
        }
    }

    /**
     * Fast mode shows frame 21 for stations found by gameData.hero and 22 otherwise. Both are the
     * level frames filled by updateDigits.
     */
    final void setSpeedUp(boolean val){
        speedUp=val;
        TextButton btn;
        if(speedUp){
            for(int i=0;i<stageCount;++i){
                if(slots[i].unlisted==0){
                    btn=(TextButton)slots[i].views[2];
                    btn.frame=21;
                }else{
                    btn=(TextButton)slots[i].views[2];
                    btn.frame=22;
                }
            }
        }else{
            for(int i=0;i<stageCount;++i){
                // Mode 0 shows frame 20, and any mode other than 0-2 keeps the current frame.
                switch(slots[i].mode){
                    case 1:
                        btn=(TextButton)slots[i].views[2];
                        // Mode 1 uses frames unlisted*5+variant.
                        btn.frame=(byte)(slots[i].unlisted * 5 + slots[i].variant);
                        break;
                    case 2:
                        btn=(TextButton)slots[i].views[2];
                        // Mode 2 is the mode 1 group moved up by 10: unlisted 1 and variant 3 give
                        // (1+2)*5+3 = 18.
                        btn.frame=(byte)((slots[i].unlisted+2) * 5 + slots[i].variant);
                        break;
                    case 0:
                        btn=(TextButton)slots[i].views[2];
                        btn.frame=20;
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds the list from a full snapshot. Byte 4 holds the record count, and 64-byte records
     * start at byte 5.
     */
    public void load(byte buf[]){
        final byte u=buf[4];
        int mark=5;
        for(int k=0; k<slots.length; ++k){
            slots[k].id=0; slots[k].leader=0;
        }
        slots[4].id=gameData.playerId;
        controller.clear();
        if(tipFirst!=null)
            if(tipFirst.scene.visible)
                tipFirst.close();
        if(tipSecond!=null)
            if(tipSecond.scene.visible)
                tipSecond.close();
        if(tipThird!=null)
            if(tipThird.scene.visible)
                tipThird.close();
        stageCount=0;
        controller.addRow(slots[4]);
        int i;
        short pos;
        Enemy station;
        // Record layout: id (4); firstMax, firstValue, secondMax, secondValue (4 each); title and
        // player name (18 each); level, state, variant, mode (1 each); extra (4, only its first
        // byte read). That totals 64 bytes.
        for(int k=0; k<u; ++k){
            // A truncated trailing record ends the load instead of reading past the buffer.
            if(mark+64>buf.length)
                break;
            i=ByteUtil.readIntLittleEndian(buf,mark);
            mark+=4;
            pos = (short)mark;
            // The player's record fills slot 4 and never becomes a row. Other records take the
            // next free slot until four are used, and the rest is dropped, including a later
            // player record.
            if(i==gameData.playerId){
                station=slots[4];
            }else{
                if(stageCount>=slots.length-1)
                    break;
                station=slots[stageCount];
            }
            // Only the first record is leader, so slot 4 leads only when the player's record comes
            // first.
            if(k==0)
                station.leader=1;
            else
                station.leader=0;
            station.id=i;
            station.firstMax=ByteUtil.readIntLittleEndian(buf, pos);
            pos+=4;
            station.firstValue=ByteUtil.readIntLittleEndian(buf, pos);
            pos+=4;
            station.secondMax=ByteUtil.readIntLittleEndian(buf, pos);
            pos+=4;
            station.secondValue=ByteUtil.readIntLittleEndian(buf, pos);
            pos+=4;
            station.title= ByteUtil.readUnicodeZString(buf, pos);
            pos+=18;
            station.playerName= ByteUtil.readUnicodeZString(buf, pos);
            pos+=18;
            station.level = ByteUtil.readUnsignedByte(buf, pos);
            pos+=1;
            station.state=buf[pos];
            pos+=1;
            station.variant=buf[pos];
            pos+=1;
            station.mode=buf[pos];
            pos+=1;
            station.extra=buf[pos];
            pos+=4;
            if(i != gameData.playerId){
                if( gameData.hero.find(i) == null ) {
                    station.unlisted=1;
                }else{
                    station.unlisted=0;
                }
                // Links this row after the previous one. views[3].parent is cleared so the newest
                // row ends the chain.
                if(stageCount>0){
                    station.views[0].child=slots[stageCount-1].views[3];
                    slots[stageCount-1].views[3].parent=station.views[0];
                }station.views[3].parent=null;
                updateDigits(stageCount);
                // updateDigits and updateAngles must use the same index before it is incremented.
                updateAngles(stageCount++);
                controller.addRow(station);
            }
            mark=pos;
        }
        if(stageCount>0){
            rootView.firstChild=slots[0].views[0];
            rootView.lastChild=slots[stageCount-1].views[3];
            // Panel height is rows times row height: 3 rows of 40 give 120. Scroll and bound
            // heights follow it.
            rootView.height=(short)(slots[0].views[3].height*stageCount);
            rootView.scrollHeight=rootView.height;
            rootView.boundHeight=rootView.height;
            rootView.contentBottom=rootView.contentTop+rootView.height;
            update();
        }
    }

    @Override
    protected void pause(){}

    @Override
    public boolean draw(Canvas cacheBuffer,Paint g,int currentTime){ return true; }

    @Override
    protected byte update(){
        // Only the first call after hiding shows the panel and starts the 5 s timer. Later calls
        // change nothing, so the timer is not scheduled twice.
        if(!rootView.visible){
            GameRegistry.panels.show(rootView);
            rootView.visible=true;
            timer = GameContext.scheduler.schedule(this,5000);
            setSpeedUp(false);
            rootView.repaint();
        }
        return 1;
    }
    
    public void setMode(byte mode){
        // 1 sets the player's slot to mode 2 and anything else to mode 1. The player is controller
        // row 0.
        if(mode==1)
            slots[4].mode=2;
        else
            slots[4].mode=1;
        controller.updateRow(0, true);
    }

    public void addStation(byte buf[]){
        // Needs 65 bytes since extra sits at offset 64. Ignored once four stations are shown.
        if(buf.length<65||stageCount>=slots.length-1)
            return;
        // On the first station after an empty list, the player is added as leader and as row 0
        // ahead of it.
        if(stageCount==0){
            slots[4].leader=1;
            stageCount=0;
            controller.addRow(slots[4]);
        }
        Enemy station=slots[stageCount];
        // Unlike load: title at 4, name at 22, id at 40, the four values at 44-59, then level,
        // state, variant, mode and extra at 60-64.
        station.title=ByteUtil.readUnicodeZString(buf, 4);
        station.playerName=ByteUtil.readUnicodeZString(buf, 22);
        station.id=ByteUtil.readIntLittleEndian(buf, 40);
        station.firstMax=ByteUtil.readIntLittleEndian(buf, 44);
        station.firstValue=ByteUtil.readIntLittleEndian(buf, 48);
        station.secondMax=ByteUtil.readIntLittleEndian(buf, 52);
        station.secondValue=ByteUtil.readIntLittleEndian(buf, 56);
        station.level=ByteUtil.readUnsignedByte(buf, 60);
        station.state=buf[61];
        station.variant=buf[62];
        station.mode=buf[63];
        station.extra=buf[64];
        station.leader=0;
        if( gameData.hero.find(station.id) == null ) {
            station.unlisted=1;
        }else{
            station.unlisted=0;
        }
        if(stageCount>0){
            station.views[0].child=slots[stageCount-1].views[3];
            slots[stageCount-1].views[3].parent=station.views[0];
        }else{
            rootView.firstChild=slots[0].views[0];
        }station.views[3].parent=null;
        rootView.lastChild=station.views[3];
        updateDigits(stageCount);
        updateAngles(stageCount++);
        rootView.height=(short)(stageCount*slots[0].views[3].height);
        rootView.scrollHeight=rootView.height;
        rootView.boundHeight=rootView.height;
        rootView.contentBottom=rootView.contentTop+rootView.height;
        // A visible panel keeps its timer but drops back to the 5 s normal view. A hidden one is
        // shown and scheduled by update().
        if(rootView.visible){
            timer.interval=5000;
            setSpeedUp(false);
        }else{
            update();
        }
        controller.addRow(station);
    }

    /**
     * Scans all five slots, including the player's and free ones, and free slots hold id 0.
     */
    final boolean hasStation(int id){
        final int u=slots.length;
        for(int k=0;k<u;++k){
            if(slots[k].id==id){
                return true;
            }
        }return false;
    }



    final void updateDigits(int selectMark){
        int offset;
        Enemy station=slots[selectMark];
        // Blocks 21 and 22 are the two fast-mode frames, and cells 1-3 of each hold the level
        // digits, with frame 10 in unused cells. Level 7 gives 10,7,10, level 42 gives 10,4,2 and
        // level 123 gives 1,2,3. Other lengths leave the cells unchanged.
        SpriteFrame mainFrame[]=((TextButton)station.views[2]).sprite.blocks[21][0][0];
        SpriteFrame shadowFrame[]=((TextButton)station.views[2]).sprite.blocks[22][0][0];
        char arr[]=String.valueOf(station.level).toCharArray();
        offset=mainFrame[1].cellWidth;
        switch(arr.length){
            case 1:
                mainFrame[1].frameIndex=10;
                mainFrame[2].frameIndex=(byte)(arr[0]-'0');
                mainFrame[3].frameIndex=10;
                break;
            case 2:
                mainFrame[1].frameIndex=10;
                mainFrame[2].frameIndex=(byte)(arr[0]-'0');
                mainFrame[3].frameIndex=(byte)(arr[1]-'0');
                break;
            case 3:
                mainFrame[1].frameIndex=(byte)(arr[0]-'0');
                mainFrame[2].frameIndex=(byte)(arr[1]-'0');
                mainFrame[3].frameIndex=(byte)(arr[2]-'0');
                break;
        }
        for(int i=1;i<=3;++i){
            shadowFrame[i].frameIndex=mainFrame[i].frameIndex;
            // A cell's source x is its digit times the width of cell 1: with 8-pixel cells digit 4
            // starts at 32. The shadow copies both.
            mainFrame[i].sourceX=(short)(offset*mainFrame[i].frameIndex);
            shadowFrame[i].sourceX=mainFrame[i].sourceX;
        }
    }

    /**
     * The station id is at offset 4. Removing the player, or any id while one station is listed,
     * clears the whole list.
     */
    public void removeStation(byte[] buf){
        int sid=ByteUtil.readIntLittleEndian(buf,4), u=stageCount;
        Enemy e1,e2;
        if(sid==gameData.playerId||u==1){
            for(int k=0;k<u;++k){
                slots[k].id=0; slots[k].leader=0;
            }stageCount=0;
            releaseTimers();
            controller.clear();
            if(tipFirst!=null)
                if(tipFirst.scene.visible)
                    tipFirst.close();
            if(tipSecond!=null)
                if(tipSecond.scene.visible)
                    tipSecond.close();
            if(tipThird!=null)
                if(tipThird.scene.visible)
                    tipThird.close();
            return;
        }
        int k=0;
        // Row objects stay in place. Every later station's data, bar values and digit cells move
        // one slot up, and the last slot is freed.
        for(; k<u; ++k){
            if(slots[k].id==sid){
                e1=slots[k];
                e2=null;
                for(++k; k<u; ++k){
                    e2=slots[k];
                    e1.unlisted=e2.unlisted;
                    e1.mode=e2.mode;
                    e1.leader=e2.leader;
                    e1.variant=e2.variant;
                    e1.state=e2.state;
                    e1.secondValue=e2.secondValue;
                    e1.secondMax=e2.secondMax;
                    e1.firstValue=e2.firstValue;
                    e1.firstMax=e2.firstMax;
                    e1.id=e2.id;
                    e1.level=e2.level;
                    e1.playerName=e2.playerName;
                    e1.title=e2.title;
                    ((ProgressBar)e1.views[0]).shownValue=((ProgressBar)e2.views[0]).shownValue;
                    ((ProgressBar)e1.views[0]).startAngle=((ProgressBar)e2.views[0]).startAngle;
                    ((ProgressBar)e1.views[1]).shownValue=((ProgressBar)e2.views[1]).shownValue;
                    updateDigits(k-1);
                    e2.id=0; e2.leader=0;
                    e1=e2;
                }
                e1.views[3].parent=null;
                rootView.lastChild=e1.views[3];
                if(e2!=null)
                    e2.views[0].child=null;
                rootView.height -= e1.views[3].height;
                rootView.scrollHeight=rootView.height;
                rootView.boundHeight=rootView.height;
                rootView.contentBottom=rootView.contentTop+rootView.height;

                --stageCount;
                // k equals the old count here, which is the controller index of the last station
                // row since row 0 is the player: with three stations, removeRow(3). The rows keep
                // their Enemy objects, which now hold the shifted data.
                controller.removeRow(k);
                if(stageCount==0){
                    releaseTimers();
                    controller.clear();
                    if(tipFirst!=null)
                        if(tipFirst.scene.visible)
                            tipFirst.close();
                    if(tipSecond!=null)
                        if(tipSecond.scene.visible)
                            tipSecond.close();
                    if(tipThird!=null)
                        if(tipThird.scene.visible)
                            tipThird.close();
                }
                return;
            }
        }
        // An id that is not listed makes the handler reload.
        GameContext.handler.reload();
    }

    /**
     * Each half is skipped when already done, so repeated calls change nothing.
     */
    private void releaseTimers(){
        if(timer!=null){
            GameContext.scheduler.cancel(timer);
            timer=null;
        }
        if(rootView.visible){
            GameRegistry.panels.hide(rootView);
            rootView.visible=false;
        }
    }

    final void refresh(){
        slots[4].playerName= gameData.playerName;
        controller.refreshRow(0);
    }

    final void updateAngles(int selectRow){
        Enemy station=slots[selectRow];
        ProgressBar bar=((ProgressBar)station.views[0]);
        // The fill is value/max scaled to 180 degrees, or 0 when max is 0: 30 of 120 gives 45 and
        // a start angle of 90-45 = 45. 180*value is int arithmetic, so values above about 11.9
        // million overflow. A negative start is moved up by 360 once.
        bar.shownValue=(short)(station.firstMax==0?0:180*station.firstValue/station.firstMax);
        bar.startAngle=(short)(90-bar.shownValue);
        if(bar.startAngle<0)
            bar.startAngle+=360;
        bar=((ProgressBar)station.views[1]);
        // The second bar only gets its value, and its start angle stays as copied from the
        // template.
        bar.shownValue=(short)(station.secondMax==0?0:180*station.secondValue/station.secondMax);
    }

    /**
     * The player always counts. Otherwise only the first stageCount slots are checked.
     */
    final boolean isStationActive(int id){
        if(gameData.playerId==id)
            return true;
        else{
            for(int k=0;k< stageCount;++k){
                if(slots[k].id==id){
                    return true;
                }
            }return false;
        }
    }

}
