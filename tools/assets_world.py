"""World data: the map files, the tiles, and the sprites of the hero, the other
players, the monsters and the NPCs, as plain placeholders. Run by tools/make_assets.py (build(m)).

Ids: frame sets 800-1999 and image packs 10-29 (image ids 100-299) are this module's; the common
sets GameView.loadCommonResources loads by fixed ids (5001, 5002, 96-100, 20000... see COMMON) are
world sprites too and are written here.

Map files (read by GameView.loadMap and friends, DataInputStream = big-endian), laid out in the
assets root as the file server serves them and the client stores them (basePath/N.ext):
  N.m   background: fontEffect, music, minimap image (bkIndex), rows, cols, tileW, tileH,
        tileCount (shorts), layerCount byte (-1: one atlas image), atlas image id short, atlas
        cols byte, atlas rows byte, short 0; then rows x cols tile bytes.
  N.n   NPCs and map objects (PlayerRecord): short count; per record: byte name length (bytes),
        UTF-16LE name, shorts id (levelC), tileX (left), tileY (top), width (right), height
        (bottom), rangeX (levelA), rangeY (levelB), frame set (spacing), script id (levelD);
        bytes action (flipY), kind (layer: 2/3/6 NPC sprite, 0/1 scenery), tracked (flagA).
  N.b   scenery: short count; per item: shorts tileX, tileY, right, bottom, frame set; bytes
        flipX, flipY, layer.
  N.ec  monster finder: short count; per entry: byte name length, UTF-16LE name, shorts
        tileX (right), tileY (bottom), monster id (left), level (top).
  0.no  NPC spawn table (NpcSpawn): short count; per entry int id, short kind, int data.
The blocked tiles of a map are the server's (WorldPart.MAPS sends them in 0x16); MAPS below holds
the same rectangles so the art shows where the walls are.
"""

TILE_W, TILE_H = 36, 18          # walking tile at resolution level 2 (GameView.tileSizes[2])

# map id -> (cols, rows, blocked rectangles (x, y, w, h), water rectangles) -- keep equal to
# stubs/com/BriraRix/stubs/WorldPart.java MAPS
MAPS = {
    1: (32, 40, [(12, 4, 1, 14), (4, 24, 10, 1)], [(20, 22, 5, 4)]),
}

# images (pack 10): tile atlas, minimap, hero, other player, monster, NPC, shadow
IMG_TILES, IMG_MINIMAP, IMG_HERO, IMG_HERO2, IMG_PLAYER, IMG_MONSTER, IMG_NPC = 100, 101, 102, 103, 104, 105, 106
IMG_MARK, IMG_DOT = 107, 108

GRASS, ROCK, WATER = (70, 130, 60), (120, 118, 128), (50, 90, 170)


def be16(v):
    return bytes([(v >> 8) & 0xFF, v & 0xFF])


def be32(v):
    return bytes([(v >> 24) & 0xFF, (v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF])


def tiles_png(m):
    """Atlas of 3 tiles side by side: 0 grass, 1 rock, 2 water."""
    import struct
    import zlib
    w, h = TILE_W * 3, TILE_H
    row = b'\0' + b''.join(bytes(c) * TILE_W for c in (GRASS, ROCK, WATER))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (m.PNG_SIG + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def tile_grid(mid):
    cols, rows, walls, water = MAPS[mid]
    grid = [[0] * cols for _ in range(rows)]
    for kind, rects in ((1, walls), (2, water)):
        for (x, y, w, h) in rects:
            for yy in range(y, y + h):
                for xx in range(x, x + w):
                    grid[yy][xx] = kind
    return grid


def map_file(m, mid):
    cols, rows = MAPS[mid][0], MAPS[mid][1]
    out = be16(0) + be16(0) + be16(IMG_MINIMAP)          # no particles, no music, minimap image
    out += be16(rows) + be16(cols) + be16(TILE_W) + be16(TILE_H) + be16(3)
    out += m.u8(-1) + be16(IMG_TILES) + m.u8(3) + m.u8(1) + be16(0)
    out += b''.join(bytes(r) for r in tile_grid(mid))
    m.write('%d.m' % mid, out)


def unit_set(m, fid, image_id, w, h, rows=(2, 4, 2, 2, 2, 2, 2, 2, 2), cols=8, tick=4, steps=None):
    """A unit's frame set (TileWalker, BattleUnit, NpcSprite, MainUser draw it): group g = action
    (0 idle, 1 walk, 2-7 one-shot, 8 loop), column = direction (MainUser.directionOf), row =
    frame; each frame the whole image, standing on the tile. Anchor (SpriteLayer.width/height) puts
    the image centred on its tile with its foot on the tile's lower edge. Walk offsets (codes x,
    flags8 y) move one tile in the walk group's frames; the rect trailer (one per column) is the
    touch box and the label line."""
    ax, ay = (w - TILE_W) // 2, h - TILE_H
    half = rows[1]                       # two steps of rows[1] / 2 frames each
    per = rows[1] // 2
    step_x = [TILE_W // per] * half if steps is None else [steps] * half
    step_y = [TILE_H // per] * half if steps is None else [steps] * half
    out = m.le16(h) + m.le16(w) + m.le16(-1) + m.u8(0) + m.le16(ax) + m.le16(ay)
    out += m.u8(tick) + m.u8(half) + m.u8(1)
    out += bytes(v & 0xFF for v in step_y) + bytes(v & 0xFF for v in step_x)
    out += m.u8(1) + m.u8(0) + m.le16(image_id)
    out += m.u8(len(rows))
    for r in rows:
        out += m.u8(cols) + m.u8(r)
        for _c in range(cols):
            for _r in range(r):
                out += m.u8(1) + m.piece(0, w, h)
    for r in rows:
        for _c in range(cols):
            out += m.le16(0) + m.le16(0) + m.le16(w) + m.le16(h)
    m.write('g/%s_%d.g' % (m.PREFIX, fid), out)


def build(m):
    m.image_pack(10, [tiles_png(m),                          # 100 tile atlas
                      m.png(144, 90, (60, 100, 60)),         # 101 minimap picture
                      m.png(24, 40, (210, 60, 50)),          # 102 hero (set 5001)
                      m.png(24, 40, (220, 110, 150)),        # 103 hero, second look (set 5002)
                      m.png(24, 40, (230, 150, 40)),         # 104 other player
                      m.png(30, 30, (140, 60, 170)),         # 105 monster
                      m.png(24, 40, (230, 210, 60)),         # 106 NPC
                      m.png(10, 10, (250, 250, 120)),        # 107 NPC marker
                      m.png(4, 4, (255, 255, 255))])         # 108 minimap dot
    for mid in MAPS:
        map_file(m, mid)
    unit_set(m, 5001, IMG_HERO, 24, 40)
    unit_set(m, 5002, IMG_HERO2, 24, 40)
    build_hud(m)
    build_minimap(m)
    build_units(m)
    build_fight(m)
    build_rings(m)
    build_joystick(m)
    build_autobattle(m)


# ---- layouts of the world HUD ----------------------------------------------------------------

IMG_HP, IMG_MP, IMG_DIGITS, IMG_BUFF = 110, 111, 112, 113


def bar_ex(m, id, x, y, w, h, image_id, params, layer=5):
    """Type 10 bar (ProgressBar) with a picture (a -55 bar draws only over its loaded picture) and
    its params: -55 [radius, direction (1 horizontal), radius, 0, fill, start %] or -56 pie
    [start angle BE16, sweep BE16, fill, start %]."""
    return (m.u8(10) + m.be16(0) + m.u8(0) + m.u8(0) + m.be16(image_id) + m.rgb24(0xFFC0C0C0)
            + m.rgb24(0xFFC0C0C0) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id)
            + m.be32(4) + m.u8(layer) + m.text('') + m.text('') + m.u8(0) + b'\0\0'
            + m.u8(len(params)) + params + m.blob() + m.blob())


def hbar(m, id, x, y, w, h, image_id, fill):
    return bar_ex(m, id, x, y, w, h, image_id, m.u8(-55) + m.u8(2) + m.u8(1) + m.u8(2) + m.u8(0)
                  + m.rgb24(fill) + m.u8(100))


def pie(m, id, x, y, w, h, image_id, start, sweep, fill):
    return bar_ex(m, id, x, y, w, h, image_id, m.u8(-56) + m.be16(start) + m.be16(sweep)
                  + m.rgb24(fill) + m.u8(100))


def picture(m, id, x, y, w, h, image_id, frames, fw, fh, layer=5):
    """Type 3 picture (AnimatedSprite) showing `frames` cells (fw x fh) of image_id side by side."""
    return (m.u8(3) + m.be16(0) + m.u8(0) + m.u8(0) + m.be16(image_id) + m.u8(len(frames))
            + bytes(frames) + m.be16(fw) + m.be16(fh) + m.be16(x) + m.be16(y) + m.be16(w)
            + m.be16(h) + m.u8(id) + m.be32(0) + m.u8(layer) + m.text('') + m.text('')
            + m.blob() + m.blob())


def unit_frame(m, lid, arcs):
    """ChallengeScreen (a HUD unit frame: the player's own, layout 20, bars by width; the
    target's, layout 21, bars by angle): 1 face (TextButton showing the unit's sprite), 2 HP,
    3 MP, 4 level digits (3 cells of the digit strip), 5 first buff slot, 6 name, 7 reward slot,
    8 speed mark."""
    if arcs:
        bars = [pie(m, 2, 4, 4, 36, 36, IMG_HP, 90, 180, 0xFFD03C3C),
                pie(m, 3, 4, 4, 36, 36, IMG_MP, 270, 180, 0xFF3C64D0)]
    else:
        # a bar's fill colour is its background, under the picture's shown part: grey, so the
        # lost part shows
        bars = [hbar(m, 2, 44, 20, 100, 8, IMG_HP, 0xFF585858),
                hbar(m, 3, 44, 30, 100, 6, IMG_MP, 0xFF585858)]
    m.layout(lid, m.window([
        m.button(1, 4, 4, 36, 36, 0, layer=5)] + bars + [
        picture(m, 4, 120, 2, 24, 12, IMG_DIGITS, [10, 10, 10], 8, 12),
        m.button(5, 44, 40, 16, 16, 0, layer=5),
        m.label(6, 44, 2, 76, 16, ''),
        m.button(7, 130, 40, 16, 16, 0, layer=4),
        m.button(8, 146, 40, 16, 16, 0, layer=4)], 150, 58, fill=0xC0202830, align=0))


def build_hud(m):
    m.image_pack(11, [m.png(100, 8, (210, 60, 60)),       # 110 HP fill
                      m.png(100, 6, (60, 100, 210)),      # 111 MP fill
                      m.png(88, 12, (240, 240, 240)),     # 112 digit strip (11 cells: 0-9, blank)
                      m.png(16, 16, (90, 200, 120))])     # 113 buff icon
    unit_frame(m, 20, False)
    unit_frame(m, 21, True)


# ---- the minimap HUD (GameScene, layout 29) ---------------------------------------------------

SET_HUD_BTN = 800        # face of the minimap buttons (2 groups: normal, pressed; group 0's frame 1
                         # is what 寻找 and 玩家 show while pressed, GameScene.getPower)
MARKERS = 20066          # minimap markers: group = kind (0 hero, 1 own faction, 6 other, 7 hostile, ...)
MARK_COLOURS = [(255, 255, 255), (80, 220, 80), (230, 200, 60), (240, 140, 40), (200, 80, 200),
                (120, 200, 240), (240, 240, 90), (240, 60, 60), (160, 160, 160), (90, 90, 240)]


def script(m, kind, data):
    """Extras: one record (u8 kind 1-10 = dataOne..dataTen, short length, bytes)."""
    rec = m.u8(kind) + m.be16(len(data)) + bytes(data)
    return m.be16(len(rec)) + rec


def button_ex(m, id, x, y, w, h, frames, s, extras=None, layer=7):
    """m.button with extras (scripts)."""
    b = m.button(id, x, y, w, h, frames, s, layer=layer)
    if extras is None:
        return b
    tail = m.blob() + m.blob()
    assert b.endswith(tail)
    return b[:-len(tail)] + extras + m.blob()


def build_minimap(m):
    m.image_pack(12, [m.png(3, 3, c) for c in MARK_COLOURS])          # 120-129 marker dots
    m.image_pack(13, [m.png(32, 20, (60, 80, 120)),                   # 130 HUD button
                      m.png(32, 20, (110, 140, 190))])                # 131 HUD button pressed
    # groups 10, 11 (11: a dot of the path the full map plans, ScrollMapScene.getDodge): pack 18
    m.frame_set(MARKERS, 3, 3, list(range(120, 130)) + [IMG_MARK_10, IMG_PATH_DOT],
                [[[[m.piece(i, 3, 3, -1, -1)]]] for i in range(12)])
    m.frame_set(SET_HUD_BTN, 32, 20, [130, 131],
                [[[[m.piece(0, 32, 20)], [m.piece(1, 32, 20)]]], [[[m.piece(1, 32, 20)]]]])
    # 1 the map view; 2 full map, 3 finder, 4 players, 5 mail, 6 main menu (script 526)
    m.layout(29, m.window([
        picture(m, 1, 0, 0, 160, 64, 0, [], 160, 64),
        m.button(2, 0, 64, 32, 20, SET_HUD_BTN, '地图'),
        m.button(3, 32, 64, 32, 20, SET_HUD_BTN, '寻找'),
        m.button(4, 64, 64, 32, 20, SET_HUD_BTN, '玩家'),
        m.button(5, 96, 64, 32, 20, SET_HUD_BTN, '邮件'),
        button_ex(m, 6, 128, 64, 32, 20, SET_HUD_BTN, '菜单', script(m, 1, [0x02, 0x0E]))],
        160, 84, x=310, y=0, fill=0xC0202830, align=0))


# ---- units on the map: monsters, NPCs and the common unit sets ----------------------------------

SET_MONSTER, SET_NPC, SET_BOX = 900, 901, 902
IMG_SHADOW, IMG_PUFF, IMG_BOX = 140, 141, 142


def build_units(m):
    m.image_pack(14, [m.png(20, 6, (30, 50, 30)),                      # 140 shadow / aura
                      m.png(24, 24, (200, 200, 200)),                  # 141 death puff
                      m.png(20, 16, (150, 90, 40))])                   # 142 item box
    unit_set(m, SET_MONSTER, IMG_MONSTER, 30, 30)
    unit_set(m, SET_NPC, IMG_NPC, 24, 40)
    unit_set(m, SET_BOX, IMG_BOX, 20, 16)          # a dropped item box (GameView kind 4)
    unit_set(m, 6000, IMG_BOX, 20, 16)             # itemImages: the look every item box is drawn with
    unit_set(m, 98, IMG_PLAYER, 24, 40)            # imageSet10: a unit's look until its own set loads
    # imageSet9 (99): FrameAnimation's shadow/aura strip, groups 0-5 of one frame
    m.frame_set(99, 20, 6, [IMG_SHADOW], [[[[m.piece(0, 20, 6, -10, -3)]]]] * 6)
    # imageSet8 (100): the NPC marker over its head (group = PlayerRecord.flagB 0-8), and
    # sprites1 (20020): the same marks on the minimap
    m.frame_set(100, 10, 10, [IMG_MARK], [[[[m.piece(0, 10, 10)]]]] * 9)
    m.frame_set(20020, 3, 3, [IMG_MARK], [[[[m.piece(0, 3, 3, -1, -1)]]]] * 9)
    # iconImages (4424): the shared death animation of monsters (group 0, 2 frames)
    m.frame_set(4424, 24, 24, [IMG_PUFF], [[[[m.piece(0, 24, 24)], [m.piece(0, 24, 24)]]]])


# ---- fighting: damage numbers, the projectile -------------------------------------------------

IMG_DIGITS_HIT, IMG_DIGITS_HEAL, IMG_DIGITS_EXP, IMG_DIGITS_HURT, IMG_BOLT = 150, 151, 152, 153, 154
SET_BOLT, SET_BUFF, IMG_BUFF_ICON = 903, 904, 155
FONT = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
        '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']


def digits_png(m, rgb, scale=2):
    """The digits 0-9 side by side, 3x5 pixel glyphs scaled up, each cell (3*scale+2) wide."""
    import struct
    import zlib
    cw, ch = 3 * scale + 2, 5 * scale + 2
    w, h = cw * 10, ch
    rows = []
    for y in range(h):
        row = bytearray()
        for x in range(w):
            d, cx = divmod(x, cw)
            gx, gy = (cx - 1) // scale, (y - 1) // scale
            on = 0 <= gx < 3 and 0 <= gy < 5 and cx >= 1 and y >= 1 and FONT[d][gy * 3 + gx] == '1'
            row += bytes(rgb) if on else bytes((20, 20, 20))
        rows.append(b'\0' + bytes(row))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (m.PNG_SIG + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))


def number_set(m, fid, image_id, scale=2, frames=4, rise=4):
    """A NumberSprite set: group 0, column 0, `frames` rows (the number rising `rise` px a frame);
    each row holds `places` pieces flagged 10 = the digit slots (NumberSprite takes one per digit,
    left to right, and sets its bitmap x = digit * cell width). Header height = how far above the
    unit's middle it starts."""
    cw, ch = 3 * scale + 2, 5 * scale + 2
    places = 8
    rows = []
    for r in range(frames):
        rows.append([m.u8(0) + m.u8(10) + m.le16(k * cw) + m.le16(-r * rise) + m.le16(0) + m.le16(0)
                     + m.le16(cw) + m.le16(ch) for k in range(places)])
    out = m.le16(ch + 8) + m.le16(cw) + m.le16(-1) + m.u8(0) + m.le16(0) + m.le16(0) + m.u8(3) + m.u8(0) + m.u8(0)
    out += m.u8(1) + m.u8(0) + m.le16(image_id)
    out += m.u8(1) + m.u8(1) + m.u8(frames)
    for pieces in rows:
        out += m.u8(len(pieces)) + b''.join(pieces)
    m.write('g/%s_%d.g' % (m.PREFIX, fid), out)


def build_fight(m):
    m.image_pack(15, [digits_png(m, (255, 230, 60)),      # 150 damage dealt (imageSet3, set 96)
                      digits_png(m, (80, 230, 80)),       # 151 healed (imageSet4, set 83)
                      digits_png(m, (120, 200, 255)),     # 152 experience (imageSet12, set 85)
                      digits_png(m, (255, 80, 80)),       # 153 damage taken (imageSet13, set 84)
                      m.png(10, 10, (60, 230, 230)),      # 154 projectile
                      m.png(16, 16, (90, 200, 120))])     # 155 buff (icon in the HUD frame, mark on the unit)
    number_set(m, 96, IMG_DIGITS_HIT)
    number_set(m, 83, IMG_DIGITS_HEAL)
    number_set(m, 85, IMG_DIGITS_EXP)
    number_set(m, 84, IMG_DIGITS_HURT)
    # FightEffect: group 1 = the flight (8 directions x 4 frames, each moving one step), group 2 =
    # the hit at the target (2 frames)
    unit_set(m, SET_BOLT, IMG_BOLT, 10, 10, rows=(1, 4, 2), tick=2, steps=1)
    m.solid_set(SET_BUFF, IMG_BUFF_ICON, 16, 16, groups=2)


# ---- the skill ring (layout 18, bottom right) and the item ring (layout 17, bottom left) -------
# SkillWheelScene: 1 centre button, 2.. slot icons (the only touchable slot parts: a tap uses the
# slot, a press starts a drag), 12.. cooldown bars, 22.. shadows, 32.. bodies (frame 3 normal, 4
# picked), 42..44 item counts (item ring), 50 mount, 51 auto-battle (skill ring). The slots lie on a
# circle round the pivot: the window's bottom-right corner (skill ring), bottom-left (item ring).

SET_RING_BODY, SET_SLOT_FACE, SET_COUNTS = 905, 20005, 20002
IMG_RING_BODY, IMG_RING_PICKED, IMG_SLOT_FACE, IMG_COUNT = 160, 161, 162, 163


def ring(m, lid, n, w, h, x, y, radius, angles, right, extra):
    import math
    slot = 30
    bodies, shadows, bars, icons, counts = [], [], [], [], []
    for k in range(n):
        a = math.radians(angles[k])
        cx = (w - radius * math.cos(a)) if right else radius * math.cos(a)
        cy = h - radius * math.sin(a)
        sx, sy = int(cx - slot / 2), int(cy - slot / 2)
        bodies.append(m.button(32 + k, sx, sy, slot, slot, SET_RING_BODY, layer=5))
        shadows.append(m.button(22 + k, sx, sy, slot, slot, 0, layer=5))
        bars.append(m.bar(12 + k, sx, sy + slot - 4, slot, 4, 0xFF50C8FF))
        icons.append(m.button(2 + k, sx + 3, sy + 3, slot - 6, slot - 6, 0, layer=7))
        if lid == 17:
            counts.append(m.button(42 + k, sx, sy + slot - 10, slot, 10, 0, layer=5))
    # flags4 16384: the effect layer (Panel.pressState 3), drawn under the dialog layer and hit after
    # it, so the 菜单 bar and the windows over a ring take their taps first
    m.layout(lid, m.window(bodies + shadows + bars + icons + counts + extra, w, h, x=x, y=y,
                           fill=0x00000000, align=0, id=lid, flags4=16384))


def build_rings(m):
    m.image_pack(16, [m.png(30, 30, (70, 70, 90)),          # 160 ring slot
                      m.png(30, 30, (200, 200, 120)),       # 161 picked slot
                      m.png(24, 24, (110, 110, 130)),       # 162 empty slot face
                      m.png(60, 10, (240, 240, 240))])      # 163 item count strip
    # skill icons (WorldPart.SET_SKILL_ICON + book row): one colour per row
    m.image_pack(17, [m.png(24, 24, c) for c in ((230, 90, 40), (40, 160, 230), (160, 40, 230),
                                                 (90, 90, 90), (90, 90, 90), (230, 230, 40))])
    for row in range(6):
        m.solid_set(910 + row, 170 + row, 24, 24, groups=2)
    m.frame_set(SET_RING_BODY, 30, 30, [IMG_RING_BODY, IMG_RING_PICKED],
                [[[[m.piece(0, 30, 30)]]]] * 4 + [[[[m.piece(1, 30, 30)]]]])
    m.solid_set(SET_SLOT_FACE, IMG_SLOT_FACE, 24, 24, groups=4)
    m.frame_set(SET_COUNTS, 18, 10, [IMG_COUNT], [[[[m.piece(0, 6, 10), m.piece(0, 6, 10, 6), m.piece(0, 6, 10, 12)]]]])
    # the window holds its parts and no more: a window takes every tap in its box, so a bare part of
    # it kept taps from what the map draws there (a monster beside the ring)
    ring(m, 18, 4, 120, 120, 350, 200, 105, (10, 36, 62, 88), True, [
        m.button(1, 82, 82, 36, 36, SET_HUD_BTN, '攻'),
        m.button(50, 2, 2, 32, 20, SET_HUD_BTN, '骑'),
        m.button(51, 2, 22, 32, 20, SET_HUD_BTN, '挂')])
    ring(m, 17, 3, 120, 120, 0, 200, 85, (15, 45, 75), False, [
        m.button(1, 2, 92, 26, 26, SET_HUD_BTN, '聊')])


# ---- the joystick (JoystickController, layout 3): shown where a drag on the map starts ---------
# 1 the track, 2 the knob. JoystickController.init: travel radius = (track + knob widths) / 2, the
# track sits one knob width in from the window's corner, so the window is track + 2 knobs wide.

SET_STICK_TRACK, SET_STICK_KNOB = 806, 807
IMG_STICK_TRACK, IMG_STICK_KNOB, IMG_MARK_10, IMG_PATH_DOT = 180, 181, 182, 183


def build_joystick(m):
    m.image_pack(18, [m.png(80, 80, (40, 60, 90)),          # 180 track
                      m.png(40, 40, (200, 220, 250)),       # 181 knob
                      m.png(3, 3, (150, 150, 150)),         # 182 minimap marker group 10
                      m.png(3, 3, (255, 250, 200))])        # 183 planned path dot (marker group 11)
    m.solid_set(SET_STICK_TRACK, IMG_STICK_TRACK, 80, 80)
    m.solid_set(SET_STICK_KNOB, IMG_STICK_KNOB, 40, 40)
    m.layout(3, m.window([
        m.button(1, 40, 40, 80, 80, SET_STICK_TRACK, layer=5),
        m.button(2, 60, 60, 40, 40, SET_STICK_KNOB, layer=5)], 160, 160, fill=0, align=0, id=3, flags4=1))


# ---- auto-battle settings (AutoHangUp, layout 37: main menu 挂机, ring button 51) -------------
# 10 the settings group: 30 radius (1-3: 5 / 15 / 25 tiles), 31 potions (1-3 HP below 10 / 40 / 70 %,
# 4-6 MP), 32 switches (1 recover, 2 skills, 3 move, 4-9 the six pick-up switches sent with a box,
# config[6..11]), 33 attack skills and 34 team skills (AutoHangUp adds a toggle per skill; it takes
# an empty group out of the list, so both lie between others), 35 (1 pick up, 2 no buff skill, the
# buff skills join it). 45 save and start, 46 save. Back or a tap outside closes it (flags 8, 128).

def toggle(m, id, x, y, w, h, s, group=0):
    """Type 11 choice (TextLabel2): align, u8 anchorX, u8 anchorY, u8 selected, u8 radio group (0 a
    plain toggle; neighbours of one group form a chain), x, y, w, h, u8 id, int flags4, u8 layer,
    name, text, u8 kind4, u8 n + n bytes ([0] tick, [1-3] text colour), extras, tag."""
    return (m.u8(11) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(0) + m.u8(group) + m.be16(x)
            + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(0) + m.u8(7) + m.text(s)
            + m.text(s) + m.u8(0) + m.u8(4) + m.u8(0) + m.rgb24(0xFFFFFF) + m.blob() + m.blob())


def build_autobattle(m):
    W = 300
    rows = [
        (30, 22, [m.label(0, 0, 2, 40, 18, '范围')]
         + [toggle(m, k + 1, 44 + 80 * k, 2, 76, 18, t, 1) for k, t in enumerate(('5格', '15格', '25格'))]),
        (31, 44, [m.label(0, 0, 2, 40, 18, '补血'), m.label(0, 0, 24, 40, 18, '补蓝')]
         + [toggle(m, k + 1, 44 + 80 * k, 2, 76, 18, '血<%d%%' % t, 2) for k, t in enumerate((10, 40, 70))]
         + [toggle(m, k + 4, 44 + 80 * k, 24, 76, 18, '蓝<%d%%' % t, 3) for k, t in enumerate((10, 40, 70))]),
        (32, 66, [toggle(m, k + 1, 4 + 94 * (k % 3), 2 + 22 * (k // 3), 90, 18, t) for k, t in enumerate(
            ('自动回复', '自动技能', '自动移动', '拾白', '拾绿', '拾蓝', '拾紫', '拾橙', '拾任务'))]),
        (33, 22, [m.label(0, 244, 2, 40, 18, '技能')]),     # AutoHangUp lays the toggles from the left
        (34, 22, [m.label(0, 244, 2, 40, 18, '群体')]),
        (35, 22, [toggle(m, 1, 4, 2, 76, 18, '拾取'), toggle(m, 2, 94, 2, 76, 18, '无增益', 1)]),
    ]
    groups, y = [], 0
    for gid, h, kids in rows:
        groups.append(m.group(gid, 0, y, W - 12, h, kids))
        y += h + 2
    m.layout(37, m.window([
        m.label(0, 6, 4, 120, 18, '挂机设置'),
        m.group(10, 6, 26, W - 12, y, groups),
        m.button(45, 40, 34 + y, 90, 24, SET_HUD_BTN, '开始挂机'),
        m.button(46, 170, 34 + y, 90, 24, SET_HUD_BTN, '保存')], W, y + 66, id=37, flags4=8 | 128))
