package com.BriraRix.scene;

import android.os.Build;
import android.telephony.TelephonyManager;

import com.BriraRix.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketClient extends Thread implements MetricsSource
{

    private int readCount;
    protected Socket socket;
    protected InputStream input;
    protected OutputStream output;
    boolean reconnect;
    boolean connected;
    boolean running;
    public static String serverHosts;
    public static int serverPort;
    String message;
    String account;
    String password;
    private byte[] headerBuf;
    private int expectedLength;
    private byte[] packetBuf;
    GameScene2 game;

    public SocketClient(final GameScene2 game)
    {
        super();
        this.game = game;
        socket = null;
        input = null;
        output = null;
        headerBuf = new byte[4];
        readCount = 0;
        expectedLength = 4;
        packetBuf = null;
        connected = false;
        reconnect = false;
        running = true;
    }

    // Tries each comma-separated host in turn; the first entry may be replaced by a stored or resolved address.
    private boolean connectToHost(final String s, final int n) {
        final String[] split = s.split(",");
        final byte[] a = GameConnection.readFile(split[0]);
        if (a != null) {
            split[0] = GameConnection.readAsciiString(a, 0);
        }
        else {
            split[0] = GameConnection.resolveHostAddress(split[0]);
        }
        for (int i = 0; i < split.length; ++i) {
            try {
                if (i > 0 && split[i].equalsIgnoreCase(split[0])) {
                    continue;
                }
                socket = new Socket();
                socket.connect(new InetSocketAddress(split[i], n), 30000);
                socket.setTcpNoDelay(true);
                socket.setSoLinger(true, 5);
                input = socket.getInputStream();
                output = socket.getOutputStream();
                connected = true;
                return true;
            }
            catch (Exception ex) {
                disconnect(false);
                continue;
            }
        }
        return false;
    }

    @Override
    public final int getRange(final Panel panel, final short n) {
        return 1;
    }

    @Override
    public final int getLevel(final Entity entity) {
        return 1;
    }

    @Override
    public final int getPower(final Entity entity, final short n) {
        switch (n) {
            default: {
                return 0;
            }
            case 1: {
                try {
                    MainActivity.showMessage(message);
                    return 0;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return 0;
                }
            }
        }
    }

    @Override
    public final int getHitDamage(final Entity entity, final short n, final int n2, final int n3) {
        return 1;
    }

    protected final void disconnect(final boolean b) {
        try {
            readCount = 0;
            expectedLength = 4;
            if (b) {
                running = false;
                reconnect = false;
            }
            connected = false;
            if (output != null) {
                output.close();
            }
            output = null;
            if (input != null) {
                input.close();
            }
            input = null;
            if (socket != null) {
                socket.close();
            }
            socket = null;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        catch (Exception ex2) {}
    }

    protected final boolean login(final String account, final String password, final Action action) {
        try {
            TimedTipDialog.show("正在连接服务器...", action);
            if (!connectToHost(SocketClient.serverHosts, SocketClient.serverPort)) {
                disconnect(false);
                TimedTipDialog.dismiss();
                if (action != null) {
                    action.count(2);
                }
                return false;
            }
            final StringBuilder append = new StringBuilder(String.valueOf(Build.MODEL)).append("|MSISDN=");
            final String line1Number = ((TelephonyManager)MainActivity.instance.getSystemService("phone")).getLine1Number();
            final byte[] array = new byte[append.append(line1Number).toString().length() * 2 + 56];
            GameConnection.writeInt(array.length, array, 0);
            GameConnection.writeChar('\u0001', array, 4);
            array[6] = GameView.resolutionLevel;
            array[7] = GameView.languageCode;
            GameConnection.writeInt(ResourceClient.userId, array, 8);
            GameConnection.writeInt(ResourceClient.savedVersion, array, 12);
            GameConnection.writeInt(GameView.screenScale, array, 16);
            GameConnection.writeUnicodeString(account, array, 18);
            GameConnection.writeUnicodeString(password, array, 36);
            GameConnection.writeUnicodeString(new StringBuilder(String.valueOf(Build.MODEL)).append("|MSISDN=").append(line1Number).toString(), array, 54);
            TimedTipDialog.show("正在登陆...", action);
            final byte[] unicodeBytes = GameConnection.toUnicodeBytes(account);
            final byte[] unicodeBytes2 = GameConnection.toUnicodeBytes(password);
            GameConnection.writeRmsRecord("user", unicodeBytes);
            GameConnection.writeRmsRecord("pass", unicodeBytes2);
            output.write(array);
            output.flush();
            this.account = account;
            this.password = password;
            readCount = 0;
            expectedLength = 4;
            return true;
        }
        catch (Exception ex) {
            disconnect(false);
            TimedTipDialog.dismiss();
            if (action != null) {
                action.count(2);
            }
            return false;
        }
    }

    @Override
    public final int getDefense(final Entity entity, final short n) {
        return 1;
    }

    @Override
    public final int getSpeed(final Entity entity, final short n) {
        return 1;
    }

    @Override
    public final int getCritical(final Entity entity, final short n) {
        return 1;
    }

    @Override
    public final int getDodge(final Entity entity, final short n) {
        return 1;
    }

    @Override
    public final void run() {
        readLoop:
        while (running) {
            if (connected) {
                try {
                    // First 4 bytes of a packet carry its total length.
                    while (readCount < 4) {
                        final int read = input.read(headerBuf, readCount, expectedLength - readCount);
                        if (read == -1) {
                            disconnect(false);
                            continue readLoop;
                        }
                        readCount += read;
                        if (readCount == 4) {
                            expectedLength = GameConnection.readIntLittleEndian(headerBuf, 0);
                            packetBuf = new byte[expectedLength];
                            System.arraycopy(headerBuf, 0, packetBuf, 0, 4);
                            break;
                        }
                    }
                    final int read2 = input.read(packetBuf, readCount, expectedLength - readCount);
                    if (read2 == -1) {
                        disconnect(false);
                        continue;
                    }
                    readCount += read2;
                    if (readCount == expectedLength) {
                        final byte[] packetBuf = this.packetBuf;
                        switch (GameConnection.readChar(packetBuf, 4)) {
                            case 4: {
                                System.err.println("TestLink");
                                break;
                            }
                            case 15: {
                                game.handlePanelRefresh(packetBuf, 6);
                                break;
                            }
                            case 16: {
                                GameScene2.updatePanel(packetBuf, 6);
                                break;
                            }
                            case 0xF001: {
                                final short result = GameConnection.readShort(packetBuf, 6);
                                LoginScene.instance.view.locked = true;
                                switch (result) {
                                    case -8190: {
                                        TimedTipDialog.dismiss();
                                        break;
                                    }
                                    case -8189: {
                                        TimedTipDialog.dismiss();
                                        MessageDialog.showInSlot("出错啦", "帐号已被封停", (byte)0);
                                        break;
                                    }
                                    case -8188: {
                                        TimedTipDialog.dismiss();
                                        MessageDialog.showInSlot("出错啦", "帐号或密码不正确", (byte)0);
                                        break;
                                    }
                                    case 0: {
                                        MapScene.start(packetBuf);
                                        break;
                                    }
                                    default: {
                                        TimedTipDialog.dismiss();
                                        break;
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        readCount = 0;
                        expectedLength = 4;
                        this.packetBuf = null;
                    }
                    continue;
                }
                catch (IOException ex2) {
                    disconnect(false);
                    continue;
                }
                catch (Exception ex4) {
                    disconnect(false);
                    continue;
                }
            }
            if (reconnect) {
                login(account, password, null);
            }
            GameView.sleepQuietly(1000);
        }
        packetBuf = null;
    }
}
