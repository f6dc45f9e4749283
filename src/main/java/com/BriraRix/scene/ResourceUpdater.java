/*
 * Drives the update screen shown before login. It loads a layout, wires two progress bars and
 * several labels, and starts a ResourceClient that logs in with this object. The public methods
 * set labels and bars from version numbers and the client's counters. checkVersion compares
 * versions, and checkResources chooses between resuming a pack download, unpacking, requesting a
 * fresh index, or going straight to login. Dialog buttons arrive in getPower(): 61 starts or
 * resumes a download, 51 asks for the version again, and 52 or 62 end the process. enterLogin()
 * tears the screen down and starts LoginScene with the stored sceneId.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.BriraRix.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public final class ResourceUpdater extends Action implements MetricsSource
{
    /**
     * Replaced on every start(); getRange() clears it when called with this window.
     */
    public static ResourceUpdater instance;
    // indexed by the network type reported by MainActivity
    public static final String[] networkNames = {"\u672a\u8054\u7f51", "WIFI", "3G"};
    /**
     * Kept statically so enterLogin() can pass it to LoginScene.start().
     */
    static short sceneId;
    /**
     * Parallel to networkNames: the same network type picks the hint shown beside the name, so the
     * type must be 0, 1 or 2.
     */
    public static final String[] networkHints = {"\u672a\u8054\u7f51,\u65e0\u6cd5\u4e0b\u8f7d",
            "\u70b9\u51fb\u786e\u5b9a\u7acb\u5373\u4e0b\u8f7d\uff0c\u4f53\u9a8c\u65b0\u7248\u529f\u80fd",
            "\u5f3a\u70c8\u5efa\u8bae\u4f60\u5728WIFI\u73af\u5883\u4e0b\u4e0b\u8f7d"};
    TextBubble statusLabel;
    TextBubble versionLabel;
    TextBubble sizeLabel;
    TextBubble latestLabel;
    /**
     * Bytes of the current file received so far; the game bar shows downloaded against totalBytes.
     */
    long downloaded;
    TextBubble statusText;
    TextBubble percentLabel;
    TextBubble resPercentLabel;
    ProgressBar gameBar;
    ProgressBar resBar;
    String progressPrefix;
    long totalBytes;
    ResourceClient downloader;
    Panel scene;
    
    /**
     * Construction only records sceneId and requests the uiId layout; the window and downloader
     * are created when that layout arrives in handleMessage with id -31.
     */
    private ResourceUpdater(short uiId, short sceneId)
    {
        ResourceUpdater.sceneId = sceneId;
        GameView.spawnEffect(uiId, (byte)2, (byte)-31, this, (short)0);
    }
    
    public static void start(short uiId, short sceneId) {
        instance = new ResourceUpdater(uiId, sceneId);
    }
    
    @Override
    public final byte evaluate(int x, int y, byte param)
    {
        return 0;
    }
    
    @Override
    public final int count(int param)
    {
        // Only value 2 has an effect: it puts a fixed text on the status line.
        if (param == 2)
        {
            showMessage("\u8fde\u63a5\u8d44\u6e90\u4e0b\u8f7d\u670d\u52a1\u5668\u5931\u8d25,\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc");
        }
        return 0;
    }
    
    @Override
    public final int getRange(Panel panel, short buff)
    {
        // Clears the shared instance and every widget and downloader reference; the progress and
        // label methods need these, so they cannot run after this.
        if (panel == this.scene)
        {
            instance = null;
            this.downloader = null;
            this.scene = null;
            this.statusLabel = null;
            this.versionLabel = null;
            this.sizeLabel = null;
            this.latestLabel = null;
            this.statusText = null;
            this.gameBar = null;
            this.resBar = null;
            this.percentLabel = null;
            this.resPercentLabel = null;
        }
        return 0;
    }
    
    @Override
    public final int getLevel(Entity entity)
    {
        return 0;
    }
    
    @Override
    public final int getPower(Entity entity, short actionId)
    {
        switch (actionId)
        {
            // Both codes end the whole process at once.
            case 52:
            case 62:
                System.exit(0);
                break;
            case 61:
                // The dialog that sent the action is disposed first. packMode is set by
                // checkResources() when the stored pack is shorter than its total, and it selects
                // the resume path; otherwise a normal download starts.
                entity.widget.dispose();
                if (this.downloader.packMode)
                {
                    this.statusText.lines[0] = "\u6b63\u5728\u4e0b\u8f7d\u6700\u65b0\u8d44\u6e90\u538b\u7f29\u5305..";
                    this.downloaded = 0L;
                    // Resume progress uses bytesReceived as the offset already on disk. Example:
                    // 3,000,000 of 12,000,000 with width 200 gives 50 and "25%". remainingBytes must be non-zero;
                    // checkResources sets it.
                    this.resBar.shownValue = ((short)(this.resBar.width * this.downloader.receivedBytes / this.downloader.totalSize));
                    this.resBar.name = "总进度:" + this.downloader.receivedBytes + "/" + this.downloader.totalSize;
                    this.resPercentLabel.lines[0] = (this.downloader.receivedBytes * 100L / this.downloader.totalSize + "%");
                    this.resBar.visible = true;
                    this.resPercentLabel.visible = true;
                    this.scene.requestRedrawAll();
                    // The resume offset is the on-disk length measured in checkResources(),
                    // narrowed to int.
                    this.downloader.sendResourceRequest((int)this.downloader.receivedBytes);
                }
                else
                {
                    this.downloader.startDownload();
                }
                break;
            case 51:
                // Closes the dialog and asks the server for the version again.
                entity.widget.dispose();
                this.downloader.requestVersion();
                break;
        }
        return 0;
    }
    
    @Override
    public final int getHitDamage(Entity entity, short actionId, int targetX, int targetY)
    {
        return 0;
    }
    
    @Override
    public final void dispose() {}
    
    @Override
    protected final void handleMessage(int x, int y, int id, int param, Object data)
    {
        switch (id)
        {
            // The layout is parsed with this object as listener. Labels 1–4 sit on the window,
            // while the status text, both bars and both percent labels sit inside child 11.
            case -31:
                SpriteLoader.cache.releaseBitmap((CacheEntry)data);
                byte[] ui = (byte[])((CacheEntry)data).value;
                this.scene = GameView.engine.parseWindow(ui, this);
                this.statusLabel = ((TextBubble)this.scene.findChildById(1));
                this.versionLabel = ((TextBubble)this.scene.findChildById(3));
                this.sizeLabel = ((TextBubble)this.scene.findChildById(2));
                this.latestLabel = ((TextBubble)this.scene.findChildById(4));
                Creature cluster = (Creature)this.scene.findChildById(11);
                this.statusText = ((TextBubble)cluster.findChildById(5));
                this.gameBar = ((ProgressBar)cluster.findChildById(6));
                this.resBar = ((ProgressBar)cluster.findChildById(8));
                this.gameBar.textColor = -4210753;
                this.resBar.textColor = -4210753;
                this.percentLabel = ((TextBubble)cluster.findChildById(7));
                this.resPercentLabel = ((TextBubble)cluster.findChildById(9));
                TextButton resetBtn = (TextButton)this.scene.findChildById(10);
                // The two top labels start out showing the static userId and savedVersion values.
                this.statusLabel.name = String.valueOf(ResourceClient.userId);
                this.sizeLabel.name = String.valueOf(ResourceClient.savedVersion);
                // The button's pendingAction first holds the frame-set id to load for its image
                // and is then reset to 0.
                resetBtn.cacheEntry = SpriteLoader.loadFrameSet(resetBtn.pendingAction);
                resetBtn.sprite = ((SpriteLayer)resetBtn.cacheEntry.value);
                resetBtn.pendingAction = 0;
                this.statusText.name = "正在连接资源服务器..";
                this.scene.handleMessage(0, 0, -5, 0, null);
                resetBtn.layout(false);
                // All widget fields are assigned and the window is active before login(this) hands
                // this object to the client.
                GameView.engine.activateWindow(this.scene, true);
                this.downloader = new ResourceClient();
                this.downloader.start();
                this.downloader.login(this);
                break;
        }
    }
    
    /**
     * count() uses this for its fixed message.
     */
    public final void showMessage(String text)
    {
        this.statusText.lines[0] = text;
        this.scene.requestRedrawAll();
    }
    
    /**
     * Starts a progress run for one file: it resets downloaded, stores size as the divisor and
     * builds the label prefix. Example: fileId 12 with file type t gives "12" + fileExtensions[t]
     * + ":", and the bar then reads that prefix with 0/size. size must be non-zero before
     * addGameProgress divides by it.
     */
    public final void beginFileDownload(short fileId, byte fileType, int version, int size)
    {
        this.downloaded = 0L;
        this.totalBytes = size;
        this.gameBar.shownValue = 0;
        this.sizeLabel.lines[0] = String.valueOf(version);
        this.progressPrefix = fileId + GameView.fileExtensions[fileType] + ":";
        this.gameBar.name = (this.progressPrefix + "0/" + size);
        this.percentLabel.lines[0] = "0%";
        this.scene.requestRedrawAll();
    }
    
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int flags)
    {
        return false;
    }
    
    @Override
    protected final byte update()
    {
        return 0;
    }
    
    @Override
    public final int getDefense(Entity entity, short debuff)
    {
        return 0;
    }
    
    public final void addGameProgress(int amount)
    {
        this.downloaded += amount;
        // Computed in long because downloaded is long. Example: width 200, totalBytes 50,000 and
        // downloaded 10,000 give 40 and "20%".
        this.gameBar.shownValue = ((short)(this.gameBar.width * this.downloaded / this.totalBytes));
        this.gameBar.name = (this.progressPrefix + this.downloaded + "/" + this.totalBytes);
        this.percentLabel.lines[0] = (this.downloaded * 100L / this.totalBytes + "%");
        // The overall bar is updated only after resetResProgress() or action 61 has made it
        // visible, and it reads the client's receivedBytes and totalSize.
        if (this.resBar.visible)
        {
            this.resBar.shownValue = ((short)(this.resBar.width * this.downloader.receivedBytes / this.downloader.totalSize));
            this.resBar.name = ("总进度:" + this.downloader.receivedBytes + "/" + this.downloader.totalSize);
            this.resPercentLabel.lines[0] = (this.downloader.receivedBytes * 100L / this.downloader.totalSize + "%");
        }
        this.scene.requestRedrawAll();
    }
    
    @Override
    public final int getSpeed(Entity entity, short buff)
    {
        return 0;
    }
    
    @Override
    protected final void pause() {}
    
    /**
     * Uses the same per-file arithmetic as addGameProgress, but leaves the overall bar alone and
     * writes one more ':' after progressPrefix.
     */
    public final void addResProgress(int amount)
    {
        this.downloaded += amount;
        this.gameBar.shownValue = ((short)(this.gameBar.width * this.downloaded / this.totalBytes));
        this.gameBar.name = (this.progressPrefix + ":" + this.downloaded + "/" + this.totalBytes);
        this.percentLabel.lines[0] = (100L * this.downloaded / this.totalBytes + "%");
        this.scene.requestRedrawAll();
    }
    
    @Override
    public final int getCritical(Entity entity, short buff)
    {
        return 0;
    }
    
    public final void checkVersion()
    {
        this.versionLabel.lines[0] = String.valueOf(ResourceClient.remoteVersion);
        // A userId lower than remoteVersion requests file 0 of type 15 and marks the client as
        // downloading; otherwise only the version label changes.
        if (ResourceClient.userId < ResourceClient.remoteVersion)
        {
            this.statusText.lines[0] = "\u6e38\u620f\u4e3b\u7a0b\u5e8f\u6709\u66f4\u65b0\uff0c\u51c6\u5907\u4e0b\u8f7d\u4e2d..";
            // File 0 of type 15 is the same file that showNetworkDialog() loads as its layout.
            this.downloader.sendChunkAck((short)0, (byte)15);
            this.downloader.downloading = true;
        }
        this.scene.requestRedrawAll();
    }
    
    @Override
    public final int getDodge(Entity entity, short buff)
    {
        return 0;
    }
    
    public final void showNetworkDialog()
    {
        // The dialog is built from layout file 0 of type 15 with this object as listener, so its
        // buttons come back through getPower().
        byte[] ui = GameView.loadFileById(0, (byte)15);
        Panel dialog = GameView.engine.parseWindow(ui, this);
        int networkType = MainActivity.getNetworkType();
        dialog.findChildById(2).name = ResourceUpdater.networkNames[networkType];
        dialog.findChildById(3).name = ResourceUpdater.networkHints[networkType];
        dialog.handleMessage(0, 0, -5, 0, null);
        GameView.engine.activateWindow(dialog, true);
    }
    
    public final void enterLogin()
    {
        this.statusText.lines[0] = "\u8d44\u6e90\u5df2\u7ecf\u662f\u6700\u65b0\u7684\uff0c\u6b63\u5728\u8fdb\u5165\u767b\u9646\u754c\u9762..";
        this.scene.requestRedrawAll();
        // Pauses for 200 after redrawing the status text. Then the client is disconnected and this
        // window disposed before common resources load and LoginScene starts with the stored
        // sceneId.
        GameView.sleepQuietly(200);
        this.downloader.disconnect(true);
        this.scene.dispose();
        GameScene2.mapState.loadCommonResources();
        LoginScene.start(ResourceUpdater.sceneId);
    }
    
    /**
     * Starts the overall bar at zero against the client's totalSize and makes the bar and its
     * percent label visible, which also turns on the overall update in addGameProgress().
     */
    public final void resetResProgress()
    {
        this.downloaded = 0L;
        this.resBar.shownValue = 0;
        this.resBar.name = ("总进度:0/" + this.downloader.totalSize);
        this.resPercentLabel.lines[0] = "0%";
        this.resBar.visible = true;
        this.resPercentLabel.visible = true;
        this.scene.requestRedrawAll();
    }
    
    public final void updateResProgress()
    {
        // Overall progress counted in chunks. Example: 3 of 12 chunks on a 200-wide bar gives 50
        // and "25%"; totalCount must be non-zero.
        this.resBar.shownValue = ((short)(this.resBar.width * this.downloader.chunksDone / this.downloader.totalCount));
        this.resBar.name = ("总进度:" + this.downloader.chunksDone + "/" + this.downloader.totalCount);
        this.resPercentLabel.lines[0] = (100L * this.downloader.chunksDone / this.downloader.totalCount + "%");
        this.scene.requestRedrawAll();
    }
    
    public final void checkResources()
    {
        this.latestLabel.lines[0] = String.valueOf(ResourceClient.latestVersion);
        // File 0 of type 16 is read as a version int at offset 0 and a total-size int at offset 4.
        byte[] data = GameView.loadFileById(0, (byte)16);
        if (data != null)
        {
            // If the stored index matches latestVersion, the pack is resumed or unpacked; if it is
            // older, file 16 is requested again. With no index and an older savedVersion, file 16
            // is requested when savedVersion is 0, and requestUpdate() runs otherwise. In every
            // other case the bar is filled and login starts.
            if (GameConnection.readInt(data, 0) == ResourceClient.latestVersion)
            {
                this.downloader.totalSize = GameConnection.readInt(data, 4);
                // The partial pack path is basePath, dirNames[14], the digit 0 and
                // fileExtensions[14]. Its length, read with available() on a fresh stream, becomes
                // receivedBytes; a missing file or any exception leaves 0, so the download starts
                // from the beginning.
                String path = GameView.basePath + GameView.dirNames[14] + 0 + GameView.fileExtensions[14];
                File file = new File(path);
                this.downloader.receivedBytes = 0L;
                if (file.exists())
                {
                    FileInputStream fin = null;
                    try
                    {
                        fin = new FileInputStream(file);
                        this.downloader.receivedBytes = fin.available();
                        fin.close();
                    }
                    catch (Exception ex)
                    {
                        if (fin != null) {
                            try
                            {
                                fin.close();
                            }
                            catch (IOException closeEx) {}
                        }
                    }
                }
                // A shorter file means the pack is incomplete: packMode makes button 61 resume,
                // and the dialog shows the remaining size. A file at or past totalSize is unpacked
                // instead.
                if (this.downloader.receivedBytes < this.downloader.totalSize)
                {
                    this.statusText.lines[0] = "\u6b63\u5728\u68c0\u67e5\u65b0\u8d44\u6e90..";
                    this.scene.requestRedrawAll();
                    this.downloader.packMode = true;
                    showResUpdate();
                }
                else
                {
                    this.downloader.unpackResources();
                }
            }
            else
            {
                this.downloader.sendChunkAck((short)0, (byte)16);
                this.statusText.lines[0] = "\u6b63\u5728\u68c0\u67e5\u65b0\u8d44\u6e90..";
                this.scene.requestRedrawAll();
            }
        }
        else if (ResourceClient.savedVersion < ResourceClient.latestVersion)
        {
            if (ResourceClient.savedVersion == 0)
            {
                this.downloader.sendChunkAck((short)0, (byte)16);
                this.statusText.lines[0] = "\u6b63\u5728\u68c0\u67e5\u65b0\u8d44\u6e90..";
                this.scene.requestRedrawAll();
            }
            else
            {
                this.downloader.requestUpdate();
                this.statusText.lines[0] = "\u6b63\u5728\u68c0\u67e5\u65b0\u8d44\u6e90..";
                this.scene.requestRedrawAll();
            }
        }
        else
        {
            // Fills the game bar completely because nothing needs downloading.
            this.gameBar.shownValue = this.gameBar.width;
            this.gameBar.name = "\u6e38\u620f\u8d44\u6e90\u76ee\u524d\u662f\u6700\u65b0\u7684";
            this.percentLabel.name = "100%";
            enterLogin();
        }
    }
    
    public final void showResUpdate()
    {
        // The dialog layout is file 66 of type 9, and its buttons come back through getPower().
        byte[] ui = GameView.loadFileById(66, (byte)9);
        Panel dialog = GameView.engine.parseWindow(ui, this);
        int networkType = MainActivity.getNetworkType();
        DecimalFormat df = new DecimalFormat("####.##");
        // Remaining megabytes with at most two decimals. Example: totalSize 12,000,000 and
        // receivedBytes 3,000,000 leave 9,000,000 bytes, shown as "8.58M".
        dialog.findChildById(1).name = (df.format((this.downloader.totalSize - this.downloader.receivedBytes) / 1048576.0D) + "M");
        dialog.findChildById(2).name = ResourceUpdater.networkNames[networkType];
        dialog.findChildById(3).name = ResourceUpdater.networkHints[networkType];
        dialog.handleMessage(0, 0, -5, 0, null);
        GameView.engine.activateWindow(dialog, true);
    }
}
