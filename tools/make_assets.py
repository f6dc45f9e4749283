#!/usr/bin/env python3
"""Writes the client's boot data into src/main/assets (placeholder art, plainest working form).

Run from anywhere:  python3 tools/make_assets.py
Formats are read from the client code; each writer below names its reader. Notes: notes/assets.md.
Byte order: layouts (.d) and 0.d are big-endian (readWord/readInt/readShortBigEndian), frame sets
(.g) little-endian (GameConnection.readShort), image-pack index big-endian (DataInputStream).
"""
import glob
import importlib.util
import os
import struct
import sys
import zlib

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')

# 0.d byte 64. 0 would pick a level from the screen width; a fixed level keeps one copy of the
# files. GameView copies d/, r/ and g/ assets whose name starts with the level digit (levels 5/6
# use 3/4) and drops that first digit: "2_86.d" -> basePath/d/86.d.
RESOLUTION = 2
PREFIX = str(RESOLUTION - 2 if RESOLUTION > 4 else RESOLUTION)

HOSTS = ('127.0.0.1:7101',   # game/gateway server -> GameConnection.gameServerHost/Port
         '127.0.0.1:7102',   # login server        -> SocketClient.serverHostName/PortNumber
         '127.0.0.1:7103')   # file server         -> UpdateState (ResourceClient) fileServerHost/Port
UPDATER_LAYOUT = 6    # 0.d "A": ResourceUpdater.start(A, B) loads layout A
LOGIN_LAYOUT = 1      # 0.d "B": LoginScene.start(B) loads layout B
BOOT_FRAME_SET = 701  # boot animation shown by GameView.loadRuntimeData

PNG_SIG = b'\x89PNG\r\n\x1a\n'
PNG_HEAD = PNG_SIG + b'\x00\x00\x00\x0dIHDR'           # 0.d bytes 0-15  (GameView.fileHeader)
PNG_IEND = b'\x00\x00\x00\x00IEND\xaeB`\x82'            # 0.d bytes 16-27 (GameView.fileTrailer)


def be16(v): return struct.pack('>H', v & 0xFFFF)
def be32(v): return struct.pack('>I', v & 0xFFFFFFFF)
def le16(v): return struct.pack('<H', v & 0xFFFF)
def rgb24(c): return be32(c)[1:]           # readInt24: 3 bytes BE, read back with alpha 0xFF
def u8(v): return bytes([v & 0xFF])
def text(s): return s.encode('utf-16-le') + b'\0\0'   # readUnicodeZString: UTF-16LE, 0-terminated
def blob(b=b''): return be16(len(b)) + b             # readWord length + bytes (extras, tags)


def write(rel, data):
    path = os.path.join(ASSETS, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    print('%6d  %s' % (len(data), rel))


# ---- art ----------------------------------------------------------------------------------

def png(w, h, rgb):
    """Solid w x h RGB PNG."""
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    row = b'\0' + bytes(rgb) * w
    return (PNG_SIG + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def image_pack(pack, images, key=0):
    """r/<pack>.r, read by GameView.loadImage(id): image id = pack*10 + index (index 0-9).
    u8 count; count x [int offset (from file start), int size, u8 key] (BE); then the images.
    Each image is a PNG without its first 16 bytes (signature + IHDR length/tag, restored from
    0.d bytes 0-15) and its 12-byte IEND (0.d bytes 16-27); stored byte i < 17 is png[16+i]+key+i."""
    count = len(images)
    offset = 1 + 9 * count
    index, body = b'', b''
    for p in images:
        assert p[:16] == PNG_HEAD and p[-12:] == PNG_IEND
        part = bytearray(p[16:-12])
        for i in range(17):
            part[i] = (part[i] + key + i) & 0xFF
        index += be32(offset + len(body)) + be32(len(part)) + u8(key)
        body += part
    write('r/%s_%d.r' % (PREFIX, pack), u8(count) + index + body)


# ---- frame sets (g/N.g, read by SpriteLoader.loadFrameSet; shorts little-endian) -------------

def piece(tile, w, h, x=0, y=0):
    """One 14-byte frame piece: u8 tile index, u8 flags, srcX, srcY (draw offset), bitmap x, y,
    clip width, clip height. Draws tile's bitmap from (x, y) in a w x h box at draw point+src."""
    return u8(tile) + u8(0) + le16(x) + le16(y) + le16(0) + le16(0) + le16(w) + le16(h)


def frame_set(fid, w, h, tiles, groups, tick=0):
    """Header: height (SpriteLayer.startX), width (startY), -1 = no random delay range, u8 flags,
    anchor x, anchor y (SpriteLayer.width/height), u8 tick (modeQ, x50 ms), u8 stride 0, u8 mode;
    u8 tile count + (u8 mirror, u16 image id) each; u8 group count; per group u8 cols, u8 rows,
    per col per row: u8 piece count + pieces. groups[g][col][row] = list of piece() bytes."""
    out = le16(h) + le16(w) + le16(-1) + u8(0) + le16(w) + le16(h) + u8(tick) + u8(0) + u8(0)
    out += u8(len(tiles)) + b''.join(u8(0) + le16(t) for t in tiles)
    out += u8(len(groups))
    for cols in groups:
        out += u8(len(cols)) + u8(len(cols[0]))
        for rows in cols:
            for pieces in rows:
                out += u8(len(pieces)) + b''.join(pieces)
    write('g/%s_%d.g' % (PREFIX, fid), out)


def solid_set(fid, image_id, w, h, groups=1, tick=0, x=0, y=0, pressed=None):
    """A set of `groups` actions, each one frame showing image_id whole (w x h) at (x, y); with
    `pressed` (an image id) a second frame showing it: what a button shows while pressed."""
    tiles = [image_id] if pressed is None else [image_id, pressed]
    frame_set(fid, w, h, tiles, [[[[piece(k, w, h, x, y)] for k in range(len(tiles))]]] * groups, tick)


# ---- layouts (d/N.d, read by GameScene2.parseWindow; numbers big-endian) ---------------------
# Common fields: `align` packs alignX bits 0-2, alignY 3-5 (0 = x,y from parent origin, 4 =
# centre, 5 = right/bottom), scaleX 6-7, scaleY 8-9. `layer` bits: 1 shown, 2 takes touches,
# 4 in the group's fixed child list (the one LoginScene walks) rather than the scrolled one,
# bits 4-5 text alignment (0 left, 1 centre, 2 right). id: Entity.triggerId (findChildById, and
# the action id a tap reports to the owner). Coordinates are relative to the parent.

def window(children, w, h, x=0, y=0, fill=0xFF1E2A3A, align=4 | 4 << 3, layer=3, id=0,
           flags4=0):
    """Type 2 root (Panel): u8 child count, u8 default child, align, u8 anchorX, u8 anchorY,
    int fill colour (ARGB), effect id, x, y, w, h, u8 header h, u8 footer h, u8 id, int flags4,
    u8 layer, name, u8 kind4, u8 cache, u8 loops, extras, tag, children."""
    return (u8(2) + u8(len(children)) + u8(0) + be16(align) + u8(0) + u8(0) + be32(fill)
            + be16(0) + be16(x) + be16(y) + be16(w) + be16(h) + u8(0) + u8(0) + u8(id)
            + be32(flags4) + u8(layer) + text('') + u8(0) + u8(0) + u8(0) + blob() + blob()
            + b''.join(children))


def group(id, x, y, w, h, children, fill=None, layer=7):
    """Type 13 container (Creature): align, u8 anchorX, u8 anchorY, u8 child count, image id,
    int fill, x, y, w, h, u8 id, int flags4 (1 = no fill), u8 layer, u8 kind4, u8 cache, u8 loops,
    extras, tag, children."""
    return (u8(13) + be16(0) + u8(0) + u8(0) + u8(len(children)) + be16(0) + be32(fill or 0)
            + be16(x) + be16(y) + be16(w) + be16(h) + u8(id) + be32(1 if fill is None else 0)
            + u8(layer) + u8(0) + u8(0) + u8(0) + blob() + blob() + b''.join(children))


def label(id, x, y, w, h, s, colour=0xFFFFFFFF, layer=5):
    """Type 8 text (TextBubble; `name` is the text, `lines` after layout): align, u8 anchorX,
    u8 anchorY, int24 colour, x, y, w, h, u8 id, int flags4, u8 layer, text, u8 kind4 (0 plain),
    u8 n + n script bytes, extras, tag."""
    return (u8(8) + be16(0) + u8(0) + u8(0) + rgb24(colour) + be16(x) + be16(y) + be16(w)
            + be16(h) + u8(id) + be32(0) + u8(layer) + text(s) + u8(0) + u8(0) + blob() + blob())


def button(id, x, y, w, h, frames, s='', colour=0xFFFFFFFF, layer=7):
    """Type 12 button (TextButton, kind -62): align, u8 anchorX, u8 anchorY, int24 text colour,
    u16 frame-set id (pendingAction), u8 normal group, u8 column, u8 tap frame (-1 none),
    u8 pressed group (-1 none), x, y, w, h, u8 id, int flags4 (2 draw name, 4 pressed outline),
    u8 layer, name (the word drawn), touch label, extras, tag."""
    return (u8(12) + be16(0) + u8(0) + u8(0) + rgb24(colour) + be16(frames) + u8(0) + u8(0)
            + u8(-1) + u8(-1) + be16(x) + be16(y) + be16(w) + be16(h) + u8(id)
            + be32(6 if s else 0) + u8(layer) + text(s) + text('') + blob() + blob())


def textbox(id, x, y, w, h, s='', max_len=8, password=False, layer=7):
    """Type 9 edit box (TextBox, kind -58; a tap opens the Android input form): align,
    u8 anchorX, u8 anchorY, u8 style (1 border, 2 read-only, 4 wrap, 8 scroll), u8 max length,
    x, y, w, h, u8 id, int flags4 (1 white back, 4 frame, 0x2000 password, 0x1000 digits),
    u8 layer, rich-text records, text, u8 kind4, u8 tick, u8 loops, extras, tag."""
    flags4 = 1 | 4 | (0x2000 if password else 0)
    return (u8(9) + be16(0) + u8(0) + u8(0) + u8(1) + u8(max_len) + be16(x) + be16(y)
            + be16(w) + be16(h) + u8(id) + be32(flags4) + u8(layer) + blob() + text(s)
            + u8(0) + u8(0) + u8(0) + blob() + blob())


def bar(id, x, y, w, h, fill, outline=0xFFC0C0C0, s='', layer=5):
    """Type 10 bar (ProgressBar): align, u8 anchorX, u8 anchorY, image id, int24 outline colour,
    int24 highlight colour, x, y, w, h, u8 id, int flags4 (2 draw name, 4 outline), u8 layer,
    name, tag text, u8 kind4, 2 bytes, u8 n + params (kind -55 bar: radius, direction 1 =
    horizontal, radius, 0, int24 fill colour, start percent), extras, tag."""
    params = u8(-55) + u8(3) + u8(1) + u8(3) + u8(0) + rgb24(fill) + u8(0)
    return (u8(10) + be16(0) + u8(0) + u8(0) + be16(0) + rgb24(outline) + rgb24(outline)
            + be16(x) + be16(y) + be16(w) + be16(h) + u8(id) + be32(6) + u8(layer) + text(s)
            + text('') + u8(0) + b'\0\0' + u8(len(params)) + params + blob() + blob())


def image(id, x, y, w, h, image_id, layer=5):
    """Type 3 picture (AnimatedSprite, kind -53; image id in `delay`): align, u8 anchorX,
    u8 anchorY, image id, u8 n + frame list (0 = whole image), frame w, frame h, x, y, w, h, u8 id,
    int flags4, u8 layer, name, label, extras, tag."""
    return (u8(3) + be16(0) + u8(0) + u8(0) + be16(image_id) + u8(0) + be16(0) + be16(0)
            + be16(x) + be16(y) + be16(w) + be16(h) + u8(id) + be32(0) + u8(layer) + text('')
            + text('') + blob() + blob())


def layout(lid, data):
    write('d/%s_%d.d' % (PREFIX, lid), data)


# ---- 0.d --------------------------------------------------------------------------------

def boot_file():
    """d/0.d, read by GameView.run (see notes/assets.md for every byte)."""
    out = PNG_HEAD + PNG_IEND               # 0-27 image header/trailer for the .r packs
    out += bytes(16)                        # 28-43 control code sent with enter-world
    out += bytes(16)                        # 44-59 ResourceClient session key
    out += u8(0) + u8(20) + u8(-6) + u8(-7)  # 60 debug log (off), 61 font size, 62-63 colours
    out += u8(RESOLUTION) + u8(0)           # 64 resolution level, 65 HintThread input mode
    out += u8(36) + u8(18)                  # 66-67 tile size (replaced from the level)
    out += be16(2) + be16(2) + be16(2) + be16(2)   # 68-75 extra grid cells l, r, t, b
    out += b''.join(text(h) for h in HOSTS)        # 76- game, login, file server
    out += u8(0) + u8(0)                    # key byte (unused), language
    out += be32(0) + be32(1)                # resource version, app version (versionCode wins)
    out += be16(0)                          # screenScale (sent to the servers)
    out += be16(UPDATER_LAYOUT) + be16(LOGIN_LAYOUT)
    out += rgb24(0x101820) + be16(BOOT_FRAME_SET)  # boot animation: background, frame set,
    out += u8(0) + be16(500)                # then (action, pause ms) until the end of the file
    write('d/0.d', out)


def silent_mp3(frames=8):
    """MPEG-1 Layer III, 128 kbit/s, 44.1 kHz frames of silence (417 bytes each)."""
    return (b'\xff\xfb\x90\x64' + bytes(413)) * frames


def main():
    boot_file()
    # images 10-19 (pack 1): one solid shape each
    image_pack(1, [png(8, 8, (255, 255, 160)),      # 10 cursor
                   png(160, 80, (40, 150, 150)),    # 11 boot picture
                   png(100, 32, (50, 90, 200)),     # 12 button: log in
                   png(100, 32, (40, 150, 70)),     # 13 button: register
                   png(100, 32, (130, 70, 160)),    # 14 button: website
                   png(100, 6, (230, 140, 30)),     # 15 banner strip
                   png(24, 24, (230, 200, 40)),     # 16 loading icon
                   png(250, 12, (70, 70, 80)),      # 17 bar back
                   png(250, 12, (60, 180, 90)),     # 18 bar fill
                   png(90, 30, (190, 60, 60))])     # 19 button: updater
    # touch cursor and walk marker (HintThread): groups 0 plain, 1 auto-battle, 2 drag, 3 boot,
    # 4 a skill waiting for its target (SkillWheelScene.showSpeech); marker group 1
    solid_set(73, 10, 8, 8, groups=5, tick=10, x=-4, y=-4)
    solid_set(BOOT_FRAME_SET, 11, 160, 80, tick=2)
    solid_set(702, 12, 100, 32)
    solid_set(703, 13, 100, 32)
    solid_set(704, 14, 100, 32)
    solid_set(705, 15, 100, 6)
    solid_set(706, 19, 90, 30)
    solid_set(707, 17, 250, 12)
    solid_set(708, 18, 250, 12)

    # A: resource update screen (ResourceUpdater.handleMessage -31)
    layout(UPDATER_LAYOUT, window([
        label(1, 10, 8, 90, 20, ''), label(2, 105, 8, 90, 20, ''),
        label(3, 200, 8, 90, 20, ''), label(4, 295, 8, 90, 20, ''),
        group(11, 10, 36, 380, 110, [
            label(5, 10, 6, 360, 20, '', 0xFFFFE080),
            bar(6, 10, 34, 300, 18, 0xFF3CB45A),
            label(7, 320, 34, 50, 18, ''),
            bar(8, 10, 70, 300, 18, 0xFF3C78DC, layer=4),   # shown by ResourceUpdater
            label(9, 320, 70, 50, 18, '', layer=4)], fill=0xFF2C3640),
        button(10, 300, 160, 90, 30, 706, '重置')], 400, 200, fill=0xFF202830))

    # B: login screen (LoginScene.handleMessage): group 1 holds edit boxes 1 and 2, group 2 the
    # buttons 11 log in, 12 register, 13 website and the sliding banners 14, 15.
    layout(LOGIN_LAYOUT, window([
        label(0, 0, 8, 400, 22, '登录', 0xFFFFE080, layer=5 | 1 << 4),
        group(1, 40, 36, 320, 92, [
            label(21, 10, 10, 60, 30, '帐号'), textbox(1, 80, 10, 220, 30),
            label(22, 10, 52, 60, 30, '密码'), textbox(2, 80, 52, 220, 30, password=True)],
            fill=0xFF2E3E52),
        group(2, 0, 136, 400, 100, [
            button(11, 30, 8, 100, 32, 702, '登录'),
            button(12, 150, 8, 100, 32, 703, '注册'),
            button(13, 270, 8, 100, 32, 704, '官网'),
            button(14, 0, 62, 100, 6, 705, layer=5),
            button(15, 200, 80, 100, 6, 705, layer=5)])], 400, 240))

    # 86: loading bar (ProgressBarView.load): picture 1, bar back 2/3, bar fill 4/5
    layout(86, window([
        image(1, 8, 18, 24, 24, 16),
        button(2, 40, 24, 250, 12, 707, layer=5), button(3, 40, 24, 250, 12, 0, layer=5),
        button(4, 40, 24, 250, 12, 708, layer=5), button(5, 40, 24, 250, 12, 0, layer=5)],
        300, 60, fill=0xFF202830))

    write('Music/1.mp3', silent_mp3())

    # the other screens: one module a part of the game, tools/assets_*.py, each with build(m)
    here = os.path.dirname(os.path.abspath(__file__))
    for path in sorted(glob.glob(os.path.join(here, 'assets_*.py'))):
        spec = importlib.util.spec_from_file_location(os.path.basename(path)[:-3], path)
        part = importlib.util.module_from_spec(spec)
        spec.loader.exec_module(part)
        part.build(sys.modules[__name__])


if __name__ == '__main__':
    main()
