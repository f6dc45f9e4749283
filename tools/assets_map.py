"""Map screens' data: the full map, the NPC / monster finder, the
pick-up list and the quest log, as plain placeholders. Run by tools/make_assets.py (build(m)).

Ids: frame sets 1500-1999 and image packs 20-29 (image ids 200-299) are this module's. Ids fixed
by the code that reads them, written here because only these screens read them:
  layout 70  ScrollMapScene (minimap button 2): tab panel; page 1 > group 1 > picture 11 (the map,
             a tap walks there: getPower 11), page 2 > group 1 > picture 12 (the world picture);
             text 9 (name and tile), button 10 closes.
  layout 125 RankListScreen (minimap button 3): tab panel of three pages, each with list 1:
             NPCs, map objects (PlayerRecord.layer 6), monsters (N.ec).
  layout 97  FormationPanel (main menu 任务): tab panel, pages 进行中 / 可接 each with group 1 (the
             rows the code adds: mark, quest name, go button); button 100 closes.
  layout 13  the pick-up list (GameScene2.handleSkillBar, window id 13): list 1.
  image 25510            ScrollMapScene's second tab (the world picture).
  frame set 20068        ScrollMapScene: the mark at the end of a planned walk (group 0, 4 frames).
  frame set 70           GameView.sprites2 (loadCommonResources slot 26): the quest log's go button
                         (frame 1 while pressed, FormationPanel.getPower).
  N.n                    the map's own NPCs and objects (GameView.loadNpcFile; the finder lists
                         them): short count; per record byte name length (bytes), UTF-16LE name,
                         shorts id, tileX, tileY, width, height, rangeX, rangeY, frame set, script;
                         bytes action, kind (2 NPC, 6 object), tracked. Keep it equal to MapPart.
  N.ec                   the monster finder of map N (GameView.loadEnemySpawns): short count; per
                         entry byte name length (bytes), UTF-16LE name, shorts tileX, tileY,
                         monster id, level. Keep it equal to WorldPart's monsters.
"""

SET_BUTTON, SET_GO, SET_END_MARK = 1500, 70, 20068
IMG_BUTTON, IMG_GO, IMG_END_MARK, IMG_WORLD = 200, 201, 202, 25510

# align bits: 2 << 6 fills the width, 2 << 8 the height of the parent's content area
SHOWN, TOUCH, FIXED = 1, 2, 4

# map id -> monster finder entries (name, tile x, tile y, monster id, level): WorldPart's frogs
SPAWNS = {1: [('青蛙', 5, 12, 1, 1)]}
# map id -> the map's own NPCs (name, id, tile x, tile y, range x, range y, kind: 2 NPC, 6 object
# (the finder's 物件 page)): keep equal to stubs/com/BriraRix/stubs/MapPart.java MAP_NPCS
MAP_NPCS = {1: [('向导', 6, 3, 14, 2, 2, 2), ('告示牌', 7, 10, 6, 2, 2, 6)]}
SET_NPC = 901          # tools/assets_world.py's NPC look
FINDER_TABS = ('NPC', '物件', '怪物')
QUEST_TABS = ('进行中', '可接')


def page(m, name, children, w, h, id=0, fill=0xFF263445):
    """A tab page: a type 2 window record without layer bit 2 (it goes in the tab panel's
    firstTopChild list, the order the screens walk the pages in)."""
    return (m.u8(2) + m.u8(len(children)) + m.u8(0) + m.be16(0) + m.u8(0) + m.u8(0)
            + m.be32(fill) + m.be16(0) + m.be16(0) + m.be16(0) + m.be16(w) + m.be16(h)
            + m.u8(0) + m.u8(0) + m.u8(id) + m.be32(0) + m.u8(SHOWN | TOUCH) + m.text(name)
            + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob() + b''.join(children))


def tabs(m, x, y, w, h, pages, names, extra, tab_w=60, id=0):
    """Type 7 tab panel (TabPanel, GameScene2.readSpriteDialog): u8 child count, u8 tab count,
    u8 default child, align, u8 anchorX, u8 anchorY, int fill, short background image, short tab
    image, short selected tab image (0: the tabs are the pages' names), (u8 gap, u8 width) per
    tab, u8 strip side (0 top), x, y, w, h, u8 strip height, u8 footer, u8 id, int flags4, u8 layer,
    name, 3 bytes, extras, tag, the pages, then the other children (layer bit 2: fixed), the
    first of them labels with the tabs' names (TabPanel draws no words on its tabs)."""
    n = len(pages)
    extra = [m.label(0, 2 + i * (tab_w + 2), 2, tab_w, 18, name, layer=SHOWN | FIXED | 1 << 4)
             for i, name in enumerate(names)] + list(extra)
    return (m.u8(7) + m.u8(n + len(extra)) + m.u8(n) + m.u8(0) + m.be16(4 | 4 << 3) + m.u8(0)
            + m.u8(0) + m.be32(0xFF1E2A3A) + m.be16(0) + m.be16(0) + m.be16(0)
            + b''.join(m.u8(2) + m.u8(tab_w) for _ in range(n)) + m.u8(0)
            + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(22) + m.u8(0) + m.u8(id)
            + m.be32(4) + m.u8(SHOWN | TOUCH) + m.text('') + m.u8(0) + m.u8(0) + m.u8(0)
            + m.blob() + m.blob() + b''.join(pages) + b''.join(extra))


def grid(m, id, x, y, w, h, cell_h=22):
    """Type 5 list (GridView, GameScene2.readList), one column: align, u8 anchorX, u8 anchorY,
    u8 n + config [u8 mode, s16 cell height, u8 columns, s16 width per column, u8 selection
    slots, s16 first selected cell], x, y, w, h, u8 id, int flags4 (4 border, 512 scroll bars),
    u8 layer, header, extras, tag; then the cells: s16 count 0 (the screens add the rows), 0, 0."""
    cfg = m.u8(0) + m.be16(cell_h) + m.u8(1) + m.be16(w - 14) + m.u8(1) + m.be16(0)
    return (m.u8(5) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(len(cfg)) + cfg
            + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(512 | 4)
            + m.u8(SHOWN | TOUCH | FIXED) + m.text('') + m.blob() + m.blob()
            + m.be16(0) + m.be16(0) + m.be16(0))


def group(m, id, x, y, w, h, children, flags4=1, layer=SHOWN | TOUCH | FIXED):
    """Type 13 group (Creature); flags4 1 = no fill, 0x200 = its children scroll."""
    return (m.u8(13) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(len(children)) + m.be16(0)
            + m.be32(0) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id)
            + m.be32(flags4) + m.u8(layer) + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob()
            + b''.join(children))


def picture(m, id, x, y, w, h, layer=SHOWN | TOUCH | FIXED):
    """Type 3 picture (AnimatedSprite) with no image of its own (the screen gives it a bitmap);
    a tap reports its id to the owner."""
    return (m.u8(3) + m.be16(0) + m.u8(0) + m.u8(0) + m.be16(0) + m.u8(0) + m.be16(0)
            + m.be16(0) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(0)
            + m.u8(layer) + m.text('') + m.text('') + m.blob() + m.blob())


def scroll_text(m, id, x, y, w, h, s=''):
    """Type 4 text (ScrollText, GameScene2.readText): align, u8 anchorX, u8 anchorY, int24 colour,
    u8 hotkey (-1 none), x, y, w, h, u8 id, int flags4, u8 layer, text, second text, u8 states,
    u8 n + state bytes, extras, tag."""
    return (m.u8(4) + m.be16(0) + m.u8(0) + m.u8(0) + m.rgb24(0xFFFFE080) + m.u8(-1)
            + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(0)
            + m.u8(SHOWN | FIXED) + m.text(s) + m.text('') + m.u8(0) + m.u8(0) + m.blob() + m.blob())


def button(m, id, x, y, w, h, s):
    return m.button(id, x, y, w, h, SET_BUTTON, s, layer=SHOWN | TOUCH | FIXED)


def npcs_file(m, mid):
    out = m.be16(len(MAP_NPCS[mid]))
    for name, nid, x, y, rx, ry, kind in MAP_NPCS[mid]:
        raw = name.encode('utf-16-le')
        out += m.u8(len(raw)) + raw + b''.join(m.be16(v) for v in (nid, x, y, 1, 1, rx, ry, SET_NPC, 0))
        out += m.u8(0) + m.u8(kind) + m.u8(0)
    m.write('%d.n' % mid, out)


def spawns_file(m, mid):
    out = m.be16(len(SPAWNS[mid]))
    for name, x, y, monster, level in SPAWNS[mid]:
        raw = name.encode('utf-16-le')
        out += m.u8(len(raw)) + raw + m.be16(x) + m.be16(y) + m.be16(monster) + m.be16(level)
    m.write('%d.ec' % mid, out)


def build(m):
    m.image_pack(20, [m.png(56, 22, (60, 110, 170)),        # 200 button
                      m.png(30, 16, (60, 170, 90)),         # 201 quest go button
                      m.png(8, 8, (250, 80, 200)),          # 202 end-of-walk mark
                      m.png(30, 16, (35, 110, 55))])        # 203 quest go button pressed
    m.image_pack(2551, [m.png(200, 120, (90, 120, 160))])   # 25510 world picture
    m.solid_set(SET_BUTTON, IMG_BUTTON, 56, 22)
    m.solid_set(SET_GO, IMG_GO, 30, 16, pressed=203)
    m.frame_set(SET_END_MARK, 8, 8, [IMG_END_MARK], [[[[m.piece(0, 8, 8)]] * 4]])
    for mid in SPAWNS:
        spawns_file(m, mid)
    for mid in MAP_NPCS:
        npcs_file(m, mid)

    # 70: the full map (ScrollMapScene); the tab panel's id makes a tab switch call getDodge, which
    # draws the selected tab
    m.layout(70, tabs(m, 0, 0, 300, 220, [
        page(m, '地图', [group(m, 1, 0, 0, 296, 160, [picture(m, 11, 0, 0, 296, 160)])], 300, 170, id=1),
        page(m, '世界', [group(m, 1, 0, 0, 296, 160, [picture(m, 12, 0, 0, 296, 160)])], 300, 170, id=2)],
        ['地图', '世界'], [
        scroll_text(m, 9, 130, 3, 110, 18),
        button(m, 10, 244, 0, 56, 22, '关闭')], id=3))

    # 125: the NPC / monster finder (RankListScreen)
    m.layout(125, tabs(m, 0, 0, 240, 200, [
        page(m, name, [grid(m, 1, 2, 2, 232, 168)], 240, 176, id=k + 1)
        for k, name in enumerate(FINDER_TABS)], FINDER_TABS, [], tab_w=72))

    # 97: the quest log (FormationPanel); its rows are added by the code into group 1 of each page
    m.layout(97, tabs(m, 0, 0, 300, 220, [
        page(m, name, [group(m, 1, 0, 0, 296, 194, [], flags4=1 | 0x200)], 300, 196, id=k + 1)
        for k, name in enumerate(QUEST_TABS)], QUEST_TABS, [
        button(m, 100, 244, 0, 56, 22, '关闭')], tab_w=64))

    # 13: the pick-up list (window id 13; rows added by GameScene2.handleSkillBar)
    m.layout(13, m.window([
        m.label(0, 4, 2, 150, 18, '拾取', 0xFFFFE080),
        grid(m, 1, 4, 22, 192, 114, cell_h=24)], 200, 140, id=13))
