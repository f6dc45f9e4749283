/*
 * Runs a panel of up to four station rows plus the player's own entry, filled from server packets
 * and mirrored in a RankListPanel whose row 0 is the player. The constructor clones template
 * widgets from a loaded layout into four rows of two progress bars and two buttons, each row
 * chained through child and parent links. load, addStation and removeStation fill slots 0 to
 * stageCount-1, splice those rows into the root view and resize it. They call update, which shows
 * the panel and schedules a task whose index handleMessage toggles between 5000 and 1000.
 * setSpeedUp picks the start-button frames, and getPower routes taps to hint menus.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

final public class StationScreen extends Action implements MetricsSource{
    PacketHandler host;
    MainUser gameData;
    Panel rootView;
    /**
     * Number of filled station slots; slots 0 to stageCount-1 are in use and their rows are
     * chained into the root view.
     */
    byte stageCount;
    /**
     * Same array as the host's shopItems; indices 0 to 3 hold stations and index 4 holds the
     * player's entry.
     */
    ListData slots[];
    /**
     * Set by update when the panel is shown and cleared by releaseTimers.
     */
    ScheduledTask timer;
    RankListPanel controller;
    SpriteLayer startIcon, endIcon;
    /**
     * Whether the start buttons show the frames chosen by the speed-up branch of setSpeedUp.
     */
    boolean speedUp;
    /**
     * Hint menus built from ids 113, 114 and 115; each code path that opens one first closes
     * whichever of the others is visible.
     */
    PlayerActionMenu tipFirst, tipSecond, tipThird;

    public StationScreen(PacketHandler ios){
        super();
        host = ios;
        slots = host.shopItems;
        gameData = GameScene2.mapView;
        controller = new RankListPanel(this);
        // Layout 88 supplies the templates: ids 1 and 2 are the bars, and 3 and 4 are the start
        // and end buttons.
        rootView = GameView.engine.parseWindow(GameView.loadFileById((short)88,(byte)9), this);
        TextButton btn = (TextButton)rootView.findChildById(3);
        // Each button's pendingAction names the frame set to load and is then set to 0.
        startIcon = (SpriteLayer)SpriteLoader.loadFrameSet(btn.pendingAction).value;
        btn.pendingAction=0;
        TextButton endBtn = (TextButton)rootView.findChildById(4);
        endIcon = (SpriteLayer)SpriteLoader.loadFrameSet(endBtn.pendingAction).value;
        endBtn.pendingAction=0;
        ProgressBar bar0 = (ProgressBar)rootView.findChildById(1), bar1 = (ProgressBar)rootView.findChildById(2);
        // Grows by one end-button height per row, so row k sits k button heights below the
        // templates.
        int offset = 0;
        byte attrMask[] = new byte[5];
        attrMask[0]=-56;
        attrMask[4]=1;
        rootView.handleMessage(0,0,-5,0,null);
        for(int k=0; k<4; k++){
            slots[k] = new ListData();
            slots[k].size=0;
            slots[k].children=new Entity[4];
            // Each row gets a fresh bar that copies the position, colours and arc of template bar
            // 1.
            slots[k].children[0]=new ProgressBar(this, null, (short)0, (byte)0, (byte)0, (byte)1, (short)0, bar0.normalColor, bar0.highlightColor, 0, 0, bar0.width, bar0.height, (short)1, 0, null, rootView, null, (byte)0, null, attrMask, null);
            slots[k].children[0].screenY=(short)(bar0.screenY+offset);
            slots[k].children[0].posX=bar0.posX;
            slots[k].children[0].originX=bar0.originX;
            slots[k].children[0].originY=(short)(bar0.originY+offset);
            ((ProgressBar)slots[k].children[0]).fillColor=bar0.fillColor;
            ((ProgressBar)slots[k].children[0]).sweepAngle=bar0.sweepAngle;
            ((ProgressBar)slots[k].children[0]).startAngle=bar0.startAngle;
            slots[k].children[0].visible=true;
            slots[k].children[1]=new ProgressBar(this, null, (short)0, (byte)0, (byte)0, (byte)1, (short)0, bar1.normalColor, bar1.highlightColor, 0, 0, bar1.width, bar1.height, (short)2, 0, null, rootView, null, (byte)0, null, attrMask, null);
            slots[k].children[1].screenY=(short)(bar1.screenY+offset);
            slots[k].children[1].posX=bar1.posX;
            slots[k].children[1].originX=bar1.originX;
            slots[k].children[1].originY=(short)(bar1.originY+offset);
            ((ProgressBar)slots[k].children[1]).fillColor=bar1.fillColor;
            ((ProgressBar)slots[k].children[1]).sweepAngle=bar1.sweepAngle;
            ((ProgressBar)slots[k].children[1]).startAngle=bar1.startAngle;
            slots[k].children[1].visible=true;
            slots[k].children[2]=new TextButton(this, 0, null, (short)0, (byte)0, (byte)0, (byte)1, '\0', (byte)0,(byte)0,(byte)0,(byte)0,0,0,btn.width,btn.height,(short)3,0,null,rootView,null,null);
            slots[k].children[2].screenY=(short)(btn.screenY+offset);
            slots[k].children[2].posX=btn.posX;
            slots[k].children[2].originX=btn.originX;
            slots[k].children[2].originY=(short)(btn.originY+offset);
            ((TextButton)slots[k].children[2]).textX=btn.posX;
            ((TextButton)slots[k].children[2]).sprite=startIcon.copy();
            slots[k].children[2].visible=true;
            slots[k].children[3]=new TextButton(this, 0, null, (short)0, (byte)0, (byte)0, (byte)2, '\0', (byte)0,(byte)0,(byte)0,(byte)0,0,0,endBtn.width,endBtn.height,(short)4,0,null,rootView,null,null);
            slots[k].children[3].screenY=(short)(endBtn.screenY+offset);
            slots[k].children[3].posX=endBtn.posX;
            slots[k].children[3].originX=endBtn.originX;
            slots[k].children[3].originY=(short)(endBtn.originY+offset);
            ((TextButton)slots[k].children[3]).textX=endBtn.posX;
            ((TextButton)slots[k].children[3]).sprite=endIcon;
            slots[k].children[3].visible=true;
            // Only the end button gets touch bounds. Its triggerId runs from 4 to 7, the range
            // that getPower's default case turns back into slot k by subtracting 4.
            slots[k].children[3].offsetX=slots[k].children[3].originX;
            slots[k].children[3].offsetY=slots[k].children[3].originY;
            slots[k].children[3].boundWidth=slots[k].children[3].width;
            slots[k].children[3].boundHeight=slots[k].children[3].height;
            slots[k].children[3].triggerId=(short)(k+4);
            // Chains the row as bar 0, bar 1, start, end through parent. load and addStation later
            // join one row's end button to the next row's bar 0.
            slots[k].children[0].child=null;
            slots[k].children[0].parent=slots[k].children[1];
            slots[k].children[1].child=slots[k].children[0];
            slots[k].children[1].parent=slots[k].children[2];
            slots[k].children[2].child=slots[k].children[1];
            slots[k].children[2].parent=slots[k].children[3];
            slots[k].children[3].child=slots[k].children[2];
            slots[k].children[3].parent=null;

            offset+=endBtn.height;
        }
        // index 4 is the player's own entry (its leader flag in style)
        slots[4] = new ListData();
        // The root starts with no children and hidden; rows are attached and shown only once a
        // station arrives.
        rootView.firstChild=null;
        rootView.lastChild=null;
        rootView.visible=false;
    }

    /**
     * Opens menu 113 on the station when the player's entry has the leader flag (style 1),
     * otherwise menu 114. The other two menus are first closed if visible.
     */
    private void updateHint(ListData station){
        if(slots[4].style==1){
            if(tipFirst==null)
                tipFirst=new PlayerActionMenu((short)113,null);
            if(tipSecond!=null)
                if(tipSecond.scene.visible)
                    tipSecond.dispose();
            if(tipThird!=null)
                if(tipThird.scene.visible)
                    tipThird.dispose();
            tipFirst.open(station,null);
        }else{
            if(tipSecond==null)
                tipSecond=new PlayerActionMenu((short)114,null);
            if(tipFirst!=null)
                if(tipFirst.scene.visible)
                    tipFirst.dispose();
            if(tipThird!=null)
                if(tipThird.scene.visible)
                    tipThird.dispose();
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
    /**
     * Among these callbacks, only getPower acts, and it ignores types 88 and 112. Type 10 opens a
     * hint for the grid's anchor row, and type 11 closes the list and all hints. Any other type t
     * picks slots[t-4], so 6 picks slots[2].
     */
    @Override
    public int getPower(Entity baseEntity, short type){
        if(type!=88 && type!=112){
            switch(type){
                case 10:
                    if(controller.grid.anchorRow ==0){
                        if(tipThird==null)
                            tipThird=new PlayerActionMenu((short)115,null);
                        if(tipFirst!=null)
                            if(tipFirst.scene.visible)
                                tipFirst.dispose();
                        if(tipSecond!=null)
                            if(tipSecond.scene.visible)
                                tipSecond.dispose();
                        tipThird.open(slots[4], null);
                    }else{
                        // Row r maps to slot r-1 because the controller's row 0 is the player, so
                        // row 2 shows slots[1].
                        updateHint(slots[controller.grid.anchorRow-1]);
                    }
                    break;
                case 11:{
                    controller.dispose();
                    if(tipFirst!=null)
                        if(tipFirst.scene.visible)
                            tipFirst.dispose();
                    if(tipSecond!=null)
                        if(tipSecond.scene.visible)
                            tipSecond.dispose();
                    if(tipThird!=null)
                        if(tipThird.scene.visible)
                            tipThird.dispose();
                    }break;
                default:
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
     * Region 1 clears every station, hides the panel and closes the hints locally; any other
     * region sends a request to the server instead.
     */
    public void reset(byte region){
        if(region==1){
            for(int i=0;i<stageCount;++i){
                slots[i].size=0; slots[i].style=0;
            }stageCount=0;
            releaseTimers();
            controller.clearRows();
            if(tipFirst!=null)
                if(tipFirst.scene.visible)
                    tipFirst.dispose();
            if(tipSecond!=null)
                if(tipSecond.scene.visible)
                    tipSecond.dispose();
            if(tipThird!=null)
                if(tipThird.scene.visible)
                    tipThird.dispose();
        }else{
            GameScene2.connection.sendRequestD();
        }
    }

    @Override
    protected void handleMessage(int type,int w,int code,int fromId,Object content){
        // Code -7 toggles speed-up. The timer's index becomes 1000 while speed-up is on and
        // returns to 5000, the value update schedules with. timer must already be set by update.
        switch(code){
            case -7:{
                if(speedUp){
                    setSpeedUp(false);
                    timer.index=5000;
                }else{
                    setSpeedUp(true);
                    timer.index=1000;
                }
                rootView.requestRedrawAll();
            }break;
        }
    }

    /**
     * Picks each station's start-button frame. With speed-up on, the frame is 21 when maxSize is 0
     * and 22 otherwise. With it off, minSize 1 gives maxSize*5+gap, minSize 2 gives
     * (maxSize+2)*5+gap, and minSize 0 gives 20; other values leave the frame as it was. For
     * example, minSize 2, maxSize 1 and gap 3 give 18.
     */
    final void setSpeedUp(boolean val){
        speedUp=val;
        TextButton btn;
        if(speedUp){
            for(int i=0;i<stageCount;++i){
                if(slots[i].maxSize==0){
                    btn=(TextButton)slots[i].children[2];
                    btn.frame=21;
                }else{
                    btn=(TextButton)slots[i].children[2];
                    btn.frame=22;
                }
            }
        }else{
            for(int i=0;i<stageCount;++i){
                switch(slots[i].minSize){
                    case 1:
                        btn=(TextButton)slots[i].children[2];
                        btn.frame=(byte)(slots[i].maxSize * 5 + slots[i].gap);
                        break;
                    case 2:
                        btn=(TextButton)slots[i].children[2];
                        btn.frame=(byte)((slots[i].maxSize+2) * 5 + slots[i].gap);
                        break;
                    case 0:
                        btn=(TextButton)slots[i].children[2];
                        btn.frame=20;
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds everything from a full list. buf[4] is the record count, and 64-byte records start
     * at offset 5, each an int id followed by the fields read below. A record with the player's id
     * fills slots[4] and adds no row; any other record fills the next station slot. Parsing stops
     * at a short record or once every slot before the player's entry is used.
     */
    public void load(byte buf[]){
        final byte u=buf[4];
        int mark=5;
        for(int k=0; k<slots.length; ++k){
            slots[k].size=0; slots[k].style=0;
        }
        // The player's entry keeps the player id and goes back in as row 0 before any station row.
        slots[4].size=gameData.playerId;
        controller.clearRows();
        if(tipFirst!=null)
            if(tipFirst.scene.visible)
                tipFirst.dispose();
        if(tipSecond!=null)
            if(tipSecond.scene.visible)
                tipSecond.dispose();
        if(tipThird!=null)
            if(tipThird.scene.visible)
                tipThird.dispose();
        stageCount=0;
        controller.addRow(slots[4]);
        int i;
        short pos;
        ListData station;
        for(int k=0; k<u; ++k){
            // Stops when fewer than 64 bytes remain for the next record.
            if(mark+64>buf.length)
                break;
            i=GameConnection.readIntLittleEndian(buf,mark);
            mark+=4;
            pos = (short)mark;
            if(i==gameData.playerId){
                station=slots[4];
            }else{
                if(stageCount>=slots.length-1)
                    break;
                station=slots[stageCount];
            }
            // Only the first record in the list gets the leader flag.
            if(k==0)
                station.style=1;
            else
                station.style=0;
            station.size=i;
            station.columns=GameConnection.readIntLittleEndian(buf, pos);
            pos+=4;
            station.rows=GameConnection.readIntLittleEndian(buf, pos);
            pos+=4;
            station.cellWidth=GameConnection.readIntLittleEndian(buf, pos);
            pos+=4;
            station.cellHeight=GameConnection.readIntLittleEndian(buf, pos);
            pos+=4;
            station.title= GameConnection.readUnicodeZString(buf, pos);
            // Each name field takes 18 bytes of the record.
            pos+=18;
            station.text= GameConnection.readUnicodeZString(buf, pos);
            pos+=18;
            station.selected = GameConnection.readUnsignedByte(buf, pos);
            pos+=1;
            station.state=buf[pos];
            pos+=1;
            station.gap=buf[pos];
            pos+=1;
            station.minSize=buf[pos];
            pos+=1;
            station.mode=buf[pos];
            // Three more bytes follow the mode byte, so the record ends 60 bytes after the id.
            pos+=4;
            if(i != gameData.playerId){
                // maxSize is 1 when the hero has no unit with this id and 0 when it has one;
                // setSpeedUp reads it.
                if( gameData.hero.findUnitByCode(i) == null ) {
                    station.maxSize=1;
                }else{
                    station.maxSize=0;
                }
                if(stageCount>0){
                    // Appends the row to the chain by joining the previous row's end button to
                    // this bar 0.
                    station.children[0].child=slots[stageCount-1].children[3];
                    slots[stageCount-1].children[3].parent=station.children[0];
                }station.children[3].parent=null;
                updateDigits(stageCount);
                // Post-increment: updateAngles works on the current slot before stageCount counts
                // it.
                updateAngles(stageCount++);
                controller.addRow(station);
            }
            mark=pos;
        }
        if(stageCount>0){
            rootView.firstChild=slots[0].children[0];
            rootView.lastChild=slots[stageCount-1].children[3];
            // Height is one end-button height per station row; viewLength, bounds and bottom edge
            // follow it.
            rootView.height=(short)(slots[0].children[3].height*stageCount);
            rootView.viewLength=rootView.height;
            rootView.boundHeight=rootView.height;
            rootView.bottomEdge=rootView.clipTop+rootView.height;
            update();
        }else{
            releaseTimers();
            rootView.firstChild=null;
            rootView.lastChild=null;
        }
    }

    @Override
    protected void pause(){}

    @Override
    public boolean draw(Canvas cacheBuffer,Paint g,int currentTime){ return true; }

    @Override
    protected byte update(){
        if(!rootView.visible){
            GameView.engine.addToLayer(rootView);
            rootView.visible=true;
            timer = GameScene2.imageCacheA.schedule(this,5000);
            setSpeedUp(false);
            rootView.requestRedrawAll();
        }
        return 1;
    }
    
    /**
     * Mode 1 sets the player's minSize to 2 and any other mode sets 1; row 0 is then refreshed.
     */
    public void setMode(byte mode){
        if(mode==1)
            slots[4].minSize=2;
        else
            slots[4].minSize=1;
        controller.updateRow(0, true);
    }

    /**
     * Adds one station from a packet with fixed offsets: names at 4 and 22, id at 40, four ints
     * from 44, and bytes 60 to 64. It therefore needs at least 65 bytes and a free station slot.
     * The first station also marks the player as leader and adds the player's row before its own.
     */
    public void addStation(byte buf[]){
        if(buf.length<65||stageCount>=slots.length-1)
            return;
        if(stageCount==0){
            slots[4].style=1;
            stageCount=0;
            controller.addRow(slots[4]);
        }
        ListData station=slots[stageCount];
        station.title=GameConnection.readUnicodeZString(buf, 4);
        station.text=GameConnection.readUnicodeZString(buf, 22);
        station.size=GameConnection.readIntLittleEndian(buf, 40);
        station.columns=GameConnection.readIntLittleEndian(buf, 44);
        station.rows=GameConnection.readIntLittleEndian(buf, 48);
        station.cellWidth=GameConnection.readIntLittleEndian(buf, 52);
        station.cellHeight=GameConnection.readIntLittleEndian(buf, 56);
        station.selected=GameConnection.readUnsignedByte(buf, 60);
        station.state=buf[61];
        station.gap=buf[62];
        station.minSize=buf[63];
        station.mode=buf[64];
        station.style=0;
        if( gameData.hero.findUnitByCode(station.size) == null ) {
            station.maxSize=1;
        }else{
            station.maxSize=0;
        }
        // The first station becomes the root's first child; each later one joins after the
        // previous end button.
        if(stageCount>0){
            station.children[0].child=slots[stageCount-1].children[3];
            slots[stageCount-1].children[3].parent=station.children[0];
        }else{
            rootView.firstChild=slots[0].children[0];
        }station.children[3].parent=null;
        rootView.lastChild=station.children[3];
        updateDigits(stageCount);
        updateAngles(stageCount++);
        rootView.height=(short)(stageCount*slots[0].children[3].height);
        rootView.viewLength=rootView.height;
        rootView.boundHeight=rootView.height;
        rootView.bottomEdge=rootView.clipTop+rootView.height;
        // A visible panel only gets its timer reset to 5000 and speed-up turned off; a hidden one
        // is shown through update.
        if(rootView.visible){
            timer.index=5000;
            setSpeedUp(false);
        }else{
            update();
        }
        controller.addRow(station);
    }

    /**
     * Scans every slot, including the player's entry and cleared slots, whose size is 0.
     */
    final boolean hasStation(int id){
        final int u=slots.length;
        for(int k=0;k<u;++k){
            if(slots[k].size==id){
                return true;
            }
        }return false;
    }



    /**
     * Writes station.selected as up to three digits into sub-frames 1 to 3 of frames 21 and 22 of
     * the start button's sprite. Unused positions get flag 10: 7 gives 10,7,10, 42 gives 10,4,2
     * and 255 gives 2,5,5. Each width is sub-frame 1's offsetX times its flag, so an offset of 6
     * with digit 5 gives 30. The shadow frames copy flags and widths.
     */
    final void updateDigits(int selectMark){
        int offset;
        ListData station=slots[selectMark];
        SpriteFrame mainFrame[]=((TextButton)station.children[2]).sprite.blocks[21][0][0];
        SpriteFrame shadowFrame[]=((TextButton)station.children[2]).sprite.blocks[22][0][0];
        char arr[]=String.valueOf(station.selected).toCharArray();
        offset=mainFrame[1].offsetX;
        switch(arr.length){
            case 1:
                mainFrame[1].flags=10;
                mainFrame[2].flags=(byte)(arr[0]-'0');
                mainFrame[3].flags=10;
                break;
            case 2:
                mainFrame[1].flags=10;
                mainFrame[2].flags=(byte)(arr[0]-'0');
                mainFrame[3].flags=(byte)(arr[1]-'0');
                break;
            case 3:
                mainFrame[1].flags=(byte)(arr[0]-'0');
                mainFrame[2].flags=(byte)(arr[1]-'0');
                mainFrame[3].flags=(byte)(arr[2]-'0');
                break;
        }
        for(int i=1;i<=3;++i){
            shadowFrame[i].flags=mainFrame[i].flags;
            mainFrame[i].width=(short)(offset*mainFrame[i].flags);
            shadowFrame[i].width=mainFrame[i].width;
        }
    }

    /**
     * Removes the station whose id is at offset 4. If that id is the player's, or only one station
     * exists, everything is cleared as in reset. Otherwise each later station's data moves down
     * one slot and the last slot is cleared. With stations A, B and C, removing A copies B into
     * slot 0 and C into slot 1, clears slot 2 and ends the chain at slot 1. An id that is not
     * found sends a request to the server.
     */
    public void removeStation(byte[] buf){
        int sid=GameConnection.readIntLittleEndian(buf,4), u=stageCount;
        ListData e1,e2;
        if(sid==gameData.playerId||u==1){
            for(int k=0;k<u;++k){
                slots[k].size=0; slots[k].style=0;
            }stageCount=0;
            releaseTimers();
            controller.clearRows();
            if(tipFirst!=null)
                if(tipFirst.scene.visible)
                    tipFirst.dispose();
            if(tipSecond!=null)
                if(tipSecond.scene.visible)
                    tipSecond.dispose();
            if(tipThird!=null)
                if(tipThird.scene.visible)
                    tipThird.dispose();
            return;
        }
        int k=0;
        for(; k<u; ++k){
            if(slots[k].size==sid){
                e1=slots[k];
                e2=null;
                for(++k; k<u; ++k){
                    e2=slots[k];
                    e1.maxSize=e2.maxSize;
                    e1.minSize=e2.minSize;
                    e1.mode=e2.mode;
                    e1.style=e2.style;
                    e1.gap=e2.gap;
                    e1.state=e2.state;
                    e1.cellHeight=e2.cellHeight;
                    e1.cellWidth=e2.cellWidth;
                    e1.rows=e2.rows;
                    e1.columns=e2.columns;
                    e1.size=e2.size;
                    e1.selected=e2.selected;
                    e1.text=e2.text;
                    e1.title=e2.title;
                    ((ProgressBar)e1.children[0]).shownValue=((ProgressBar)e2.children[0]).shownValue;
                    ((ProgressBar)e1.children[0]).startAngle=((ProgressBar)e2.children[0]).startAngle;
                    ((ProgressBar)e1.children[1]).shownValue=((ProgressBar)e2.children[1]).shownValue;
                    updateDigits(k-1);
                    e2.size=0; e2.style=0;
                    e1=e2;
                }
                e1.size=0; e1.style=0;
                // Slot u-2 holds the new last row, so its end button closes the chain and becomes
                // the root's last child.
                slots[u-2].children[3].parent=null;
                rootView.lastChild=slots[u-2].children[3];
                // Cuts the dropped row off its predecessor; e2 is null when the removed station
                // was already the last one.
                if(e2!=null)
                    e2.children[0].child=null;
                // Shrinks the root by one row height and keeps viewLength, bounds and bottom edge
                // in step.
                rootView.height -= e1.children[3].height;
                rootView.viewLength=rootView.height;
                rootView.boundHeight=rootView.height;
                rootView.bottomEdge=rootView.clipTop+rootView.height;

                --stageCount;
                // k equals the old count here, which is the controller index of the last station
                // row since row 0 is the player: with three stations, removeRow(3). The rows keep
                // their ListData objects, which now hold the shifted data.
                controller.removeRow(k);
                if(stageCount==0){
                    releaseTimers();
                    controller.clearRows();
                    if(tipFirst!=null)
                        if(tipFirst.scene.visible)
                            tipFirst.dispose();
                    if(tipSecond!=null)
                        if(tipSecond.scene.visible)
                            tipSecond.dispose();
                    if(tipThird!=null)
                        if(tipThird.scene.visible)
                            tipThird.dispose();
                }
                return;
            }
        }
        GameScene2.connection.sendRequestD();
    }

    /**
     * Cancels the timer and hides the panel; each step runs only when needed, so a second call
     * does nothing.
     */
    private void releaseTimers(){
        if(timer!=null){
            AnimationThread.cancelTask(timer);
            timer=null;
        }
        if(rootView.visible){
            GameView.engine.removeWindow(rootView);
            rootView.visible=false;
        }
    }

    /**
     * Copies the player's current name into the player's entry and redraws row 0.
     */
    final void refresh(){
        slots[4].text= gameData.playerName;
        controller.refreshRow(0);
    }

    /**
     * Bar 0 shows rows/columns as an arc, 180 degrees for a full ratio, positioned to end at 90:
     * 30 of 60 gives 90 with start 0, and 60 of 60 gives 180 with start -90, wrapped to 270. Bar 1
     * shows cellHeight/cellWidth the same way, and a zero divisor gives 0.
     */
    final void updateAngles(int selectRow){
        ListData station=slots[selectRow];
        ProgressBar bar=((ProgressBar)station.children[0]);
        bar.shownValue=(short)(station.columns==0?0:180*station.rows/station.columns);
        bar.startAngle=(short)(90-bar.shownValue);
        if(bar.startAngle<0)
            bar.startAngle+=360;
        bar=((ProgressBar)station.children[1]);
        bar.shownValue=(short)(station.cellWidth==0?0:180*station.cellHeight/station.cellWidth);
    }

    /**
     * True for the player's id or any id in the first stageCount slots; unlike hasStation, slots
     * past stageCount are not checked.
     */
    final boolean isStationActive(int id){
        if(gameData.playerId==id)
            return true;
        else{
            for(int k=0;k< stageCount;++k){
                if(slots[k].size==id){
                    return true;
                }
            }return false;
        }
    }

}
