/*
 * Shows a countdown panel for each running timer and keeps every timer in a static list linked
 * through parent and child, where head is the entry with no child. The constructor fixes the end
 * time and calls update. update builds the panel from the lock layout, stacks it above earlier
 * panels, and schedules a one-second tick. On each tick, handleMessage rewrites the remaining
 * time. When time is up, it cancels the tick, closes the panel, sends the sound packet if one is
 * set, and unlinks the timer under lock. cancelById does the same removal early for a matching id.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class CountdownTimer extends Action {
    /**
     * Entry with no child; following parent links from here visits every timer in the list.
     */
    public static CountdownTimer head;
    public static int count;
    // Layout data of the timer panel; also the lock guarding the timer list.
    public static byte lock[];

    TextBubble label;
    Panel view;
    String title, timeText;
    int id;
    long startTime,endTime;
    short soundId,soundParam;
    byte soundFlag;
    ScheduledTask timerHandle;

    public CountdownTimer(int id, String title, int seconds, short soundId, short soundParam, byte soundFlag){
        super();
        this.id=id;
        this.title=title;
        this.soundId=soundId;
        this.soundParam=soundParam;
        this.soundFlag=soundFlag;
        startTime=System.currentTimeMillis();
        // seconds is whole seconds, so 90 puts the end 90000 ms after the start.
        endTime=startTime+1000*seconds;
        timeText=formatTime(seconds);
        update();
    }

    /**
     * The id is a little-endian int at offset 4 of the command, and only the first matching timer
     * is removed. Its tick is cancelled before the panel and the entry are disposed.
     */
    public static void cancelById(byte[] cmd){
        int id= GameConnection.readIntLittleEndian(cmd,4);
        synchronized(lock){
            CountdownTimer timer=head;
            while(timer!=null){
                if(timer.id==id){
                    AnimationThread.cancelTask(timer.timerHandle);
                    timer.view.dispose();
                    timer.dispose();
                    break;
                }timer=(CountdownTimer)timer.parent;
            }
        }
    }

    @Override
    public byte evaluate(int attackerPower, int defenderPower,byte extraFactor){ return 0; }
    @Override
    public int count(int totalTargets){ return 1; }
    @Override
    public void dispose(){
        if(child!=null){
            child.parent=parent;
            if(parent!=null)
                parent.child=child;
        }else{
            head=(CountdownTimer)parent;
            if(head!=null)
                head.child=null;
        }--CountdownTimer.count;
    }

    /**
     * Formats seconds as minutes:seconds with each part padded to two digits: 125 gives 02:05 and
     * 754 gives 12:34. Minutes are not capped, so 6000 gives 100:00.
     */
    private static String formatTime(int totalSeconds){
        String text="";
        int n=totalSeconds/60;
        if(n>=10){
            text = new StringBuilder(String.valueOf(text)).append(n).append(":").toString();
        }else{
            text = new StringBuilder(String.valueOf(text)).append("0").append(n).append(":").toString();
        }
        n=totalSeconds%60;
        if(n > 9){
            text = new StringBuilder(String.valueOf(text)).append(n).toString();
        }else{
            text = new StringBuilder(String.valueOf(text)).append("0").append(n).toString();
        }
        return text;
    }

    @Override
    protected void handleMessage(int type,int w,int code,int fromId,Object content){
        long currentTime=System.currentTimeMillis();
        if(currentTime>=endTime){
            AnimationThread.cancelTask(timerHandle);
            view.dispose();
            if(soundId!=-1)
                GameScene2.connection.sendRoutedPacket(soundId,soundParam,soundFlag,null);
            synchronized(lock){
                dispose();
            }
        }else{
            // Remaining milliseconds are truncated to whole seconds, so 4999 ms left shows 00:04.
            currentTime=(endTime-currentTime)/1000;
            label.lines[0]=formatTime((int)currentTime);
            view.requestRedrawAll();
        }
    }

    @Override
    protected void pause(){}

    @Override
    public boolean draw(Canvas cacheBuffer,Paint g,int currentTime){ return false; }

    @Override
    protected byte update(){
        view = GameView.engine.parseWindow(lock,null);
        // Raises the panel by one panel height per counted timer, so panels stack instead of
        // overlapping.
        view.originY-=view.height*count;
        // Width fits the title, the time text and 25 pixels. Shifting originX by the old width
        // minus the new one keeps the right edge fixed: a layout width of 200 and a new width of
        // 150 move the panel 50 to the right.
        int width=(int)(GameView.paint.measureText(title)+GameView.paint.measureText(timeText)+25);
        view.originX+=(view.width-width);
        view.initY=view.originY;
        view.initX=view.originX;
        view.width=(short)width;
        view.scrollInset=(short)(view.width-view.frameLeft-view.frameLeft);
        view.originX3=(short)(view.posX+view.frameLeft);
        view.originY3=(short)(view.posY+view.frameLeft);
        view.bottomY=view.originY3;
        ((TextBubble)view.findChildById(1)).name=title;
        label=(TextBubble)view.findChildById(2);
        label.name=timeText;
        view.handleMessage(0,0,-5,0,null);
        GameView.engine.activateWindow(view,true);
        // First tick comes 1000 ms ahead; the handle is kept so handleMessage and cancelById can
        // cancel it.
        timerHandle=GameScene2.imageCacheA.schedule(this,1000);
        return 1;
    }
}
