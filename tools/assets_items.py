"""Items area (bag, item details, sell/split dialogs, NPC shop, purchase, top-up): layouts and art.

Run through tools/make_assets.py, which calls build(m). Only the controls the screens look up or
bind, with the ids they use (BagScene, ItemDetailPanel, ConnectScreen, CharacterPreviewScreen,
PurchaseDialog, TradeItemPanel, ShopScene, PacketHandler.buildItemTooltip). Ranges: frame sets
2000-2999, image packs 30-39 (image ids 300-399). Frame sets 20000/20001 are the item cell art
the code loads by fixed id (GameView.loadCommonResources tags 6/7: npcImages, effectImages); only
item cells draw them.
"""

# item icons: frame set id = template id of the stand-in ItemPart (its icon field)
ICONS = [(2001, (220, 40, 40)),    # red potion
         (2002, (40, 80, 220)),    # blue potion
         (2003, (180, 180, 190)),  # sword
         (2004, (120, 90, 60)),    # armour (other job)
         (2005, (90, 110, 130)),   # helmet (level 30)
         (2006, (220, 120, 190)),  # dress (other sex)
         (2007, (240, 230, 180)),  # quest letter
         (2008, (230, 20, 90)),    # ruby (valuable)
         (2009, (110, 100, 90))]   # ore

# pack 33 (330-333): icons of the materials and the inlay gem (frame set id = template id)
ICONS2 = [(2011, (200, 200, 170)),   # paper (also the blueprints' icon)
          (2012, (90, 90, 100)),     # forging stone
          (2014, (160, 120, 200)),   # drill stone
          (2015, (40, 120, 230))]    # sapphire (inlay gem)

BTN_BLUE, BTN_GREEN, BTN_RED, BTN_GOLD = 2900, 2901, 2902, 2903
SET_RESULT = 2904   # work result picture: group 1 failed (red), 2 done (green)
SET_HOLES = 20036   # GameView.buffImages (loadCommonResources tag 16): socket holes
CELL = 36   # bag cell size


def pic(m, id, x, y, w, h, image_id, frames=(0,), s='', layer=7):
    """Type 3 picture (AnimatedSprite, kind -53): align, u8 anchorX, u8 anchorY, image id,
    u8 n + frame list (frameIndexes; PurchaseDialog/CharacterPreviewScreen set [0]), frame w,
    frame h (a frame list needs them: here the control's size, one frame a picture), x, y, w, h,
    u8 id, int flags4 (2 draw the name), u8 layer, name, label, extras, tag."""
    return (m.u8(3) + m.be16(0) + m.u8(0) + m.u8(0) + m.be16(image_id) + m.u8(len(frames))
            + b''.join(m.u8(f) for f in frames) + m.be16(w) + m.be16(h)
            + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(2 if s else 0)
            + m.u8(layer) + m.text(s) + m.text('') + m.blob() + m.blob())


def grid(m, id, x, y, cols, cell_w, cell_h, rows_shown, flags4=512 | 4, layer=7, header=''):
    """Type 5 list (GridView, readList): align, u8 anchorX, u8 anchorY, u8 n + config
    [u8 mode, s16 cell height, u8 columns, s16 width per column, u8 selection slots, s16 anchor
    cell], x, y, w, h, u8 id, int flags4 (2 header, 4 border, 512 scroll bars), u8 layer, header
    text (with flag 2: one label a column, split by '|'),
    extras, tag; then the cells (GridView.loadCells): s16 count 0, s16 0, s16 hint 0. The screens
    add their cells (growCells/addRows)."""
    cfg = (m.u8(0) + m.be16(cell_h) + m.u8(cols) + b''.join(m.be16(cell_w) for _ in range(cols))
           + m.u8(1) + m.be16(0))
    return (m.u8(5) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(len(cfg)) + cfg
            + m.be16(x) + m.be16(y) + m.be16(cols * cell_w + 14) + m.be16(rows_shown * cell_h + 4)
            + m.u8(id) + m.be32(flags4) + m.u8(layer) + m.text(header) + m.blob() + m.blob()
            + m.be16(0) + m.be16(0) + m.be16(0))


def page(m, name, children, w, h, id=0, x=0, y=0, fill=0xFF263445, layer=3):
    """A type 2 window record inside another (Panel): a tab page (its name is the tab's label;
    layer without bit 2, so it goes in firstTopChild, where the screens walk the pages through
    `parent`), or a panel that a screen casts to Panel."""
    return (m.u8(2) + m.u8(len(children)) + m.u8(0) + m.be16(0) + m.u8(0) + m.u8(0)
            + m.be32(fill) + m.be16(0) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h)
            + m.u8(0) + m.u8(0) + m.u8(id) + m.be32(0) + m.u8(layer) + m.text(name)
            + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob() + b''.join(children))


def choice(m, id, x, y, w, h, s, group=1, layer=7):
    """Type 11 choice (TextLabel2, kind -61; a tap reports its id): align, u8 anchorX,
    u8 anchorY, u8 selected, u8 group, x, y, w, h, u8 id, int flags4 (4 underline), u8 layer,
    name, text, u8 kind4 (0 plain), u8 n + state bytes ([0] tick, then the text colour),
    extras, tag."""
    return (m.u8(11) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(0) + m.u8(group) + m.be16(x)
            + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(0) + m.u8(layer) + m.text(s)
            + m.text(s) + m.u8(0) + m.u8(4) + m.u8(0) + m.rgb24(0xFFFFFF) + m.blob() + m.blob())


def tabs(m, id, x, y, w, h, pages, tab_w=56):
    """Type 7 tab panel (TabPanel, readSpriteDialog): u8 child count, u8 tab count, u8 default
    child id, align, u8 anchorX, u8 anchorY, int fill, short background image, short tab image,
    short selected tab image (TabPanel draws each tab as its slice of these two and no word: the
    pages' names are labels over the strip, after the pages), (u8 gap, u8 width) per tab, u8 strip
    side (0 top), x, y, w, h, u8 strip height (255 = one text line), u8 footer, u8 id, int flags4,
    u8 layer, name, u8 kind4, u8 cache, u8 loops, extras, tag, the pages, the labels. The strips
    are assets_social's images 407 / 408 (416 x 20)."""
    n = len(pages)

    def name(p, i=29):   # page(): the name's UTF-16 text from byte 29
        while p[i:i + 2] != b'\0\0':
            i += 2
        return p[29:i].decode('utf-16-le')
    words = [m.label(0, 2 + i * (tab_w + 2), 2, tab_w, 18, name(p), layer=5 | 1 << 4)
             for i, p in enumerate(pages)]
    return (m.u8(7) + m.u8(n + n) + m.u8(n) + m.u8(0) + m.be16(0) + m.u8(0) + m.u8(0)
            + m.be32(0xFF1E2A3A) + m.be16(0) + m.be16(407) + m.be16(408)
            + b''.join(m.u8(2) + m.u8(tab_w) for _ in range(n)) + m.u8(0)
            + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(22) + m.u8(0) + m.u8(id)
            + m.be32(4) + m.u8(7) + m.text('') + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob()
            + b''.join(pages) + b''.join(words))


def tabs_ex(m, id, x, y, w, h, pages, extra, tab_w=56):
    """tabs() with more children after the pages (the tab count stays the page count)."""
    t = tabs(m, id, x, y, w, h, pages, tab_w)
    return m.u8(7) + m.u8(t[1] + len(extra)) + t[2:] + b''.join(extra)


def check_strip(m):
    """5003: four 16 x 16 cells; TextLabel2 draws cell 0/2 when off (dark), 1/3 when on (bright, a mark)."""
    import struct, zlib

    def pixel(x, y):
        cell, cx = x // 16, x % 16
        if cx == 0 or cx == 15 or y == 0 or y == 15:
            return (200, 200, 200)
        if cell % 2 == 0:
            return (50, 55, 65)
        if abs((cx - 8) - (y - 8)) <= 1 or abs((cx - 8) + (y - 8)) <= 1:
            return (255, 255, 255)
        return (60, 180, 80)

    raw = b''.join(b'\0' + bytes(c for x in range(64) for c in pixel(x, y)) for y in range(16))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (m.PNG_SIG + chunk(b'IHDR', struct.pack('>IIBBBBB', 64, 16, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def number_box(m, id, x, y, w, h, s, max_len):
    """m.textbox whose text is also its first rich-text record (type 0: s16 length little-endian
    (GameConnection.readShort), int24 colour, UTF-16LE text), so the box has a TextBlock2 child
    (NumberInputScreen edits its lines[0])."""
    t = s.encode('utf-16-le')
    n = 3 + len(t)
    rec = m.u8(0) + bytes([n & 0xFF, n >> 8 & 0xFF]) + m.rgb24(0xFF000000) + t
    return (m.u8(9) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(1) + m.u8(max_len) + m.be16(x) + m.be16(y)
            + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(1 | 4) + m.u8(7) + m.blob(rec) + m.text(s)
            + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob())


def build(m):
    png = m.png
    # pack 30: item icons 300-308
    m.image_pack(30, [png(28, 28, c) for _, c in ICONS])
    # pack 31: 310-313 buttons blue/green/red/gold, 314 cell, 315 unusable cell, 316 valuable
    # cell, 317 bind mark, 318 forge picture, 319 currency icon
    m.image_pack(31, [png(60, 24, (50, 90, 200)), png(60, 24, (40, 150, 70)),
                      png(60, 24, (190, 60, 60)), png(60, 24, (200, 150, 40)),
                      png(CELL, CELL, (70, 78, 92)), png(CELL, CELL, (120, 50, 50)),
                      png(CELL, CELL, (150, 120, 40)), png(8, 8, (250, 250, 250)),
                      png(60, 40, (150, 110, 60)), png(16, 16, (230, 200, 60))])
    # pack 500: the common pictures GameView.loadCommonResources loads by id (no other module
    # writes them): 5001 map marks strip (12 cells; ScrollText pads by a cell), 5002 list cursor
    # (ActorSprite), 5003 check icons strip (4 cells; every TextLabel2 needs it)
    m.image_pack(500, [png(4, 4, (0, 0, 0)), png(96, 8, (200, 200, 120)), png(8, 14, (240, 220, 90)),
                       check_strip(m)])
    # an icon set holds three groups alike: an item ring slot shows the placeholder's group of
    # its place (0-2) and keeps it a moment after its icon set comes (SkillWheelScene case 1)
    for k, (fid, _) in enumerate(ICONS):
        m.solid_set(fid, 300 + k, 28, 28, groups=3, x=4, y=4)
    m.solid_set(BTN_BLUE, 310, 60, 24)
    m.solid_set(BTN_GREEN, 311, 60, 24)
    m.solid_set(BTN_RED, 312, 60, 24)
    m.solid_set(BTN_GOLD, 313, 60, 24)
    # 20000 item cell backgrounds (npcImages): group = cell frame 0-7, +8 when the hero cannot use
    # the item (BagScene.fillSlot); frames 3-6 are valuable, 7 is an empty cell
    cell = lambda img: [[[m.piece(0, CELL, CELL)]]]
    m.frame_set(20000, CELL, CELL, [314, 315, 316],
                [[[[m.piece(2 if 3 <= g < 7 else 0, CELL, CELL)]]] for g in range(8)]
                + [[[[m.piece(1, CELL, CELL)]]] for g in range(8)])
    # 77 item tier badges (faceImages, loadCommonResources tag 23): group 0 none, 1 and 2 the
    # badges of quality 3 and 4 equipment (ItemDetailPanel's level bar 4); pack 32: 320, 321
    m.image_pack(32, [png(10, 10, (120, 200, 255)), png(10, 10, (255, 160, 40))])
    badges = [[[[]]], [[[m.piece(0, 10, 10)]]], [[[m.piece(1, 10, 10)]]]]
    m.frame_set(77, 10, 10, [320, 321], badges)
    # 20022, 20024 (tags 11, 12: GameView.badgeImages, the item details' badge 4): the same badges;
    # 20022 is also petImages, the mail list's icon (MailScreen: group = attachments, frame = read)
    m.frame_set(20022, 10, 10, [320, 321], [[g[0] * 2] for g in badges])
    m.frame_set(20024, 10, 10, [320, 321], badges)
    # 20001 bind marks (effectImages): group 0 none, group 1 a small mark in the corner
    m.frame_set(20001, CELL, CELL, [317], [[[[]]], [[[m.piece(0, 8, 8, 26, 2)]]]])

    btn = lambda id, x, y, s, f=BTN_BLUE: m.button(id, x, y, 60, 24, f, s)

    # 98: the bag (BagScene): grid 1 (6 columns, 42 cells), gold 2, silver 3, forge picture 16
    # (its top bounds the detail popup), buttons 13 split, 14 sort, 15 sell, 10 close
    m.layout(98, m.window([
        m.label(0, 8, 4, 120, 20, '背包', 0xFFFFE080),
        grid(m, 1, 8, 26, 6, CELL, CELL, 6),
        m.label(0, 236, 30, 30, 20, '金'), m.label(2, 266, 30, 60, 20, '0', 0xFFFFE080),
        m.label(0, 236, 54, 30, 20, '银'), m.label(3, 266, 54, 60, 20, '0', 0xFFE0E0E0),
        btn(13, 240, 84, '拆分'), btn(14, 240, 114, '整理'), btn(15, 240, 144, '出售'),
        pic(m, 16, 240, 200, 60, 40, 318, s='锻造'),
        btn(10, 240, 250, '关闭', BTN_RED)], 310, 282))

    # 96: split dialog: name 21, count 22, -1 23, -10 24, +1 25, +10 26, confirm 27
    m.layout(96, m.window([
        m.label(0, 10, 6, 200, 20, '拆分数量', 0xFFFFE080),
        m.label(21, 10, 30, 120, 20, ''), m.label(22, 140, 30, 60, 20, '1', 0xFFFFE080),
        m.button(23, 10, 58, 40, 24, BTN_BLUE, '-1'), m.button(24, 55, 58, 40, 24, BTN_BLUE, '-10'),
        m.button(25, 100, 58, 40, 24, BTN_BLUE, '+1'), m.button(26, 145, 58, 40, 24, BTN_BLUE, '+10'),
        btn(27, 70, 90, '确定', BTN_GREEN)], 200, 124, flags4=8))

    # 95: sell dialog: name 31, count 32, confirm 33
    m.layout(95, m.window([
        m.label(0, 10, 6, 180, 20, '出售物品', 0xFFFFE080),
        m.label(31, 10, 30, 110, 20, ''), m.label(32, 125, 30, 60, 20, ''),
        btn(33, 70, 62, '出售', BTN_GREEN)], 200, 96, flags4=8))

    # 80: confirm the sale of a valuable item (ConnectScreen): name 1, confirm 34
    m.layout(80, m.window([
        m.label(0, 10, 6, 200, 20, '确定出售贵重物品？', 0xFFFFE080),
        m.label(1, 10, 32, 180, 20, ''),
        btn(34, 70, 62, '确定', BTN_GOLD)], 210, 96, flags4=8))

    # 6: item detail popup (ItemDetailPanel): title 1, count 2, element 3, level badge 4, quick
    # slot picture 42 (its name is the panel's word, e.g. 快捷), quality frame 43, icon 44 (tap:
    # details), bind mark 45. Layout 6 is also the updater's id in 0.d: written only once moved.
    # No flag 128 (close on losing focus): the 快捷 window (layout 15) takes the focus while the
    # popup stays, and the popup's close (ItemDetailPanel.getRange) closes that window too.
    if m.UPDATER_LAYOUT != 6:
        m.layout(6, m.window([
            m.label(1, 8, 6, 120, 20, ''),
            m.button(2, 150, 6, 10, 10, 0, layer=5),
            m.label(3, 128, 6, 30, 20, ''),
            m.button(4, 160, 6, 10, 10, 0, layer=5),
            m.button(43, 8, 32, CELL, CELL, 0, layer=5),
            m.button(44, 8, 32, CELL, CELL, 0, '详情'),
            m.button(45, 8, 32, CELL, CELL, 0, layer=5),
            pic(m, 42, 60, 38, 60, 24, 310, s='快捷')], 180, 76, x=0, y=0, align=0))

    # 25: item details (0xA9 -> PacketHandler.buildItemTooltip): name 1, tier 2, element 3,
    # badge 4, lines group 5 (the details text is added there), quality 43, icon 44, bind 45
    m.layout(25, m.window([
        m.label(1, 50, 6, 150, 20, ''),
        m.button(2, 200, 6, 10, 10, 0, layer=5),
        m.label(3, 210, 6, 30, 20, ''),
        m.button(4, 230, 6, 10, 10, 0, layer=5),
        m.button(43, 8, 6, CELL, CELL, 0, layer=5),
        m.button(44, 8, 6, CELL, CELL, 0, layer=5),
        m.button(45, 8, 6, CELL, CELL, 0, layer=5),
        m.group(5, 8, 46, 244, 120, [], fill=0xFF26303C)], 260, 176, flags4=8 | 128))

    # 36: items gained popup (TradeItemPanel): list 1, one column, one row shown (it scrolls to
    # the newest). Its layer (4) is drawn under the other windows: it sits at the top, between
    # the own frame and the minimap, above the shop (150). While shown it takes every touch; its
    # id hands those off its list row to TradeItemPanel.getPower, which passes them on (126)
    m.layout(36, m.window([grid(m, 1, 4, 1, 1, 130, CELL, 1, flags4=0, layer=5)],
                          154, 42, x=154, y=0, align=0, fill=0xC0202830, id=36))

    # 150: NPC shop (CharacterPreviewScreen, layout id sent in 0xE004 by the stand-in): title 2,
    # bound silver 3, silver 4, bound-silver icon 6, currency icon 7, close picture 8; list 1
    # holding the good template 1: name 1, icon 2, price 3, level 4, buy picture 5, quality 6,
    # currency 7 (the other goods are cloned from it). It stands below the items-gained popup (36)
    m.layout(150, m.window([
        m.label(2, 10, 6, 150, 20, '', 0xFFFFE080),
        pic(m, 6, 170, 6, 16, 16, 319, layer=5), m.label(3, 190, 6, 70, 20, '0'),
        pic(m, 7, 270, 6, 16, 16, 319, layer=5), m.label(4, 290, 6, 70, 20, '0'),
        pic(m, 8, 370, 4, 60, 24, 312, s='关闭'),
        m.group(1, 6, 34, 428, 186, [
            m.group(1, 2, 2, 210, 44, [
                m.label(1, 42, 2, 90, 20, ''),
                m.button(2, 2, 4, CELL, CELL, 0, layer=5),
                m.label(3, 42, 22, 60, 20, ''),
                m.label(4, 104, 22, 40, 20, ''),
                pic(m, 5, 146, 10, 60, 24, 311, s='购买'),
                m.button(6, 2, 4, CELL, CELL, 0, layer=5),
                pic(m, 7, 130, 24, 12, 12, 319, layer=5)], fill=0xFF2E3E52)],
            fill=0xFF202830)], 440, 226, y=42, align=4))

    # 11: purchase quantity (PurchaseDialog): quantity box 6 (typed; holds 1, the quantity the
    # dialog opens with, in its first record, which the step buttons rewrite), total 7, name 8,
    # icon 9, currency 10, frame 11, buttons 1 buy, 2 +1, 3 -1, 4 +10, 5 -10
    m.layout(11, m.window([
        m.label(8, 50, 6, 150, 20, ''),
        m.button(9, 8, 6, CELL, CELL, 0, layer=5),
        m.button(11, 8, 6, CELL, CELL, 0, layer=5),
        number_box(m, 6, 50, 30, 110, 26, '1', 4),
        m.label(0, 8, 62, 40, 20, '总价'), m.label(7, 50, 62, 80, 20, '0', 0xFFFFE080),
        pic(m, 10, 132, 64, 16, 16, 319, layer=5),
        m.button(3, 166, 30, 36, 24, BTN_BLUE, '-1'), m.button(2, 206, 30, 36, 24, BTN_BLUE, '+1'),
        m.button(5, 166, 58, 36, 24, BTN_BLUE, '-10'), m.button(4, 206, 58, 36, 24, BTN_BLUE, '+10'),
        btn(1, 90, 90, '购买', BTN_GREEN)], 250, 124, flags4=8))

    # 138: warehouse (WarehouseScene, opened by 0xE009): the bag's grid 1 (6 x 42 cells); tab
    # panel 2 with three pages, each a grid 10/20/30 of 42 cells and a cover button 11/21/31 that
    # unlocks the page (shown while it is locked; routed 11/21/31 to the 0xE009 target); button
    # 100 in the tab panel (shown while a page is locked); close picture 50
    def store_page(k):
        return page(m, '第%d页' % (k + 1), [
            grid(m, 10 + 10 * k, 2, 2, 6, 32, 32, 5),
            m.button(11 + 10 * k, 40, 60, 130, 28, BTN_GOLD, '开启(10金)')], 210, 172)
    m.layout(138, m.window([
        m.label(0, 8, 4, 100, 20, '背包', 0xFFFFE080),
        grid(m, 1, 6, 26, 6, 32, 32, 5),
        tabs_ex(m, 2, 222, 4, 212, 200, [store_page(k) for k in range(3)],
                [m.button(100, 6, 176, 200, 20, 0, '未开启的页可用金币开启', layer=5)]),
        pic(m, 50, 374, 206, 60, 24, 312, s='关闭')], 440, 236))

    # 61: top-up (ShopScene): balance 1, tabs 3 (0 pay service, 1-3 phone cards, 4 history);
    # every page holds a panel 1 with the face values, texts 13-15 (value, coins, unit) and on
    # card pages the card number 20 and password 21; button 26 pays; the history page's panel 1
    # holds the list 1 and a waiting mark 2; button 50 closes
    values = [[5, 10, 20, 30, 50, 100], [10, 20, 30, 50, 100, 300], [20, 30, 50, 100, 300, 500],
              [50, 100]]

    def pay_page(name, k, card):
        inner = [m.label(13, 4, 4, 150, 20, '%d元人民币可兑换' % values[k][0] if k == 0 else
                         '%d元面值充值卡可兑换' % values[k][0]),
                 m.label(14, 160, 4, 50, 20, str(values[k][0] * 10), 0xFFFFE080),
                 m.label(15, 214, 4, 40, 20, '元宝')]
        for j, v in enumerate(values[k]):
            inner.append(choice(m, j + 1, 4 + j * 66, 28, 62, 22, '%d元' % v))
        if card:
            inner += [m.label(0, 4, 56, 50, 20, '卡号'), m.textbox(20, 56, 54, 200, 24, max_len=20),
                      m.label(0, 4, 84, 50, 20, '密码'), m.textbox(21, 56, 82, 200, 24, max_len=20)]
        return page(m, name, [
            page(m, '', inner, 410, 112, id=1, x=2, y=2, fill=0xFF2E3E52, layer=7),
            m.button(26, 170, 118, 70, 24, BTN_GREEN, '充值')], 420, 148)

    m.layout(61, m.window([
        m.label(0, 8, 6, 60, 20, '余额', 0xFFFFE080), m.label(1, 60, 6, 100, 20, '0', 0xFFFFE080),
        m.button(50, 380, 4, 50, 22, BTN_RED, '关闭'),
        tabs(m, 3, 6, 30, 428, 180, [
            pay_page('支付', 0, False), pay_page('移动', 1, True), pay_page('联通', 2, True),
            pay_page('电信', 3, True),
            page(m, '记录', [page(m, '', [
                grid(m, 1, 2, 2, 4, 98, 22, 5, flags4=512 | 4 | 2, header='方式|金额|元宝|状态'),
                m.button(2, 150, 120, 120, 20, 0, '查询中...', layer=5)], 410, 140, id=1, x=2, y=2,
                fill=0xFF2E3E52, layer=7)], 420, 148)])], 440, 220))

    # ---- work screens: forge 14, craft 23, sockets 24 (each: tab panel 1 with two pages, bag
    # list 8, bind-silver choice 3, cost 2, rate 4, bound silver 9, silver 10, pictures 6 auto
    # fill / 7 start, result picture 11 shown for a moment after a reply) ----
    m.image_pack(33, [png(28, 28, c) for _, c in ICONS2])
    for k, (fid, _) in enumerate(ICONS2):
        m.solid_set(fid, 330 + k, 28, 28, groups=3, x=4, y=4)
    m.frame_set(SET_RESULT, 60, 24, [311, 312],
                [[[[]]], [[[m.piece(1, 60, 24)]]], [[[m.piece(0, 60, 24)]]]])
    # holes: groups 0-7 a gem of that quality, 8 an empty hole, 9 not drilled
    m.frame_set(SET_HOLES, 24, 24, [316, 314, 315],
                [[[[m.piece(0, 24, 24)]]]] * 8 + [[[[m.piece(1, 24, 24)]]], [[[m.piece(2, 24, 24)]]]])

    def slot(ids, x, y):
        """A work slot: quality frame, item icon (a tap takes the item back), bind mark."""
        return [m.button(ids[0], x, y, CELL, CELL, 0, layer=5),
                m.button(ids[1], x, y, CELL, CELL, 0),
                m.button(ids[2], x, y, CELL, CELL, 0, layer=5)]

    def work(lid, start, pages, note):
        m.layout(lid, m.window([
            tabs(m, 1, 6, 4, 214, 176, pages),
            grid(m, 8, 226, 4, 5, CELL, CELL, 4),
            m.label(0, 6, 184, 36, 20, '费用'), m.label(2, 42, 184, 60, 20, ' ', 0xFFFFE080),
            m.label(0, 106, 184, 36, 20, '概率'), m.label(4, 142, 184, 80, 20, ' '),
            m.label(5, 142, 204, 80, 20, ' '),
            choice(m, 3, 6, 208, 120, 22, '使用绑定银子'),
            m.label(0, 226, 158, 36, 20, '绑银'), m.label(9, 262, 158, 60, 20, '0'),
            m.label(0, 326, 158, 36, 20, '银子'), m.label(10, 362, 158, 70, 20, '0'),
            pic(m, 6, 226, 184, 60, 24, 310, s='自动'), pic(m, 7, 292, 184, 60, 24, 311, s=start),
            m.label(0, 226, 212, 210, 20, note, 0xFFB0B0B0),
            m.button(11, 80, 70, 60, 24, SET_RESULT, layer=4),
            # 关闭: its tap script (command 1, window 0: its own) disposes the window, whose
            # getRange (ForgePanel, CraftPanel, SocketScreen) then lets the screen go
            m.button(50, 370, 184, 60, 24, BTN_RED, '关闭')[:-4]
            + m.blob(m.u8(1) + m.blob(m.be16(1) + m.be16(0))) + m.blob()], 440, 236, flags4=8))

    # 14: forge (ForgePanel, bag picture 16): page 1 strengthen (3x3 grid 21, centre = the
    # equipment, the others gems; hint anchor 22), page 2 merge (grid 31, anchor 32)
    def forge_page(name, pid, gid):
        return page(m, name, [grid(m, gid, 40, 4, 3, CELL, CELL, 3, flags4=4),
                              m.button(gid + 1, 4, 130, 10, 10, 0, layer=5)], 210, 150, id=pid)
    work(14, '强化', [forge_page('强化', 1, 21), forge_page('合成', 2, 31)], '点两下放入，返回点格子')

    # 23: craft (CraftPanel, opened by the server 0xE005): page 1 draw (equipment 13-15, paper
    # 16-18), page 2 craft (blueprint 26-28, forging stone 29-31)
    work(23, '开始', [page(m, '绘图', slot((13, 14, 15), 20, 40) + slot((16, 17, 18), 120, 40)
                           + [m.label(0, 20, 80, 80, 20, '装备'), m.label(0, 120, 80, 80, 20, '图纸')],
                           210, 150, id=1),
                      page(m, '打造', slot((26, 27, 28), 20, 40) + slot((29, 30, 31), 120, 40)
                           + [m.label(0, 20, 80, 80, 20, '图谱'), m.label(0, 120, 80, 80, 20, '打造石')],
                           210, 150, id=2)], '点两下放入')

    # 24: sockets (SocketScreen, opened by the server 0xE006): page 1 drill (equipment 12-14,
    # drill stone 15-17, hole rows 18/19 .. 26/27), page 2 inlay (equipment 25-27, gem 28-30,
    # hole rows 51/52 .. 59/60: a tap on 51, 53 .. picks the hole)
    def holes(first):
        out = []
        for k in range(5):
            out.append(m.button(first + 2 * k, 6 + 40 * k, 90, 24, 24, 0, layer=5))
            out.append(m.button(first + 2 * k + 1, 6 + 40 * k, 90, 24, 24, 0, layer=5))
        return out

    def touch_holes(first):
        out = []
        for k in range(5):
            out.append(m.button(first + 2 * k, 6 + 40 * k, 90, 24, 24, 0))
            out.append(m.button(first + 2 * k + 1, 6 + 40 * k, 90, 24, 24, 0, layer=5))
        return out
    work(24, '开始', [page(m, '开孔', slot((12, 13, 14), 20, 30) + slot((15, 16, 17), 120, 30)
                           + holes(18), 210, 150, id=1),
                      page(m, '镶嵌', slot((25, 26, 27), 20, 30) + slot((28, 29, 30), 120, 30)
                           + touch_holes(51), 210, 150, id=2)], '点两下放入')

    # 15: the item quick slots (LoadScene kind 1, the 快捷 of the item details): slot i of the
    # item ring shows its icon on button 30+i; a tap on button i+1 puts the item there; bar 20
    # sits above marker 21/22/23 (the ring's page)
    ring = []
    for i in range(9):
        x, y = 10 + (i % 3) * 46, 30 + (i // 3) * 46
        ring.append(m.button(30 + i, x, y, CELL, CELL, 0, layer=5))
        ring.append(m.button(i + 1, x, y, CELL, CELL, 0, str(i + 1)))
    m.layout(15, m.window([m.label(0, 8, 4, 140, 20, '放入快捷栏', 0xFFFFE080)] + ring + [
        m.label(21, 150, 30, 6, 6, ''), m.label(22, 150, 76, 6, 6, ''), m.label(23, 150, 122, 6, 6, ''),
        pic(m, 20, 150, 0, 6, 6, 317, layer=5)], 170, 172, flags4=8 | 128))

    # 16: the skill quick slots (LoadScene kind 0, button 5 of the skill details): the same for the
    # skill ring's 12 slots (icons 30-41, taps 1-12)
    ring = []
    for i in range(12):
        x, y = 10 + (i % 4) * 46, 30 + (i // 4) * 46
        ring.append(m.button(30 + i, x, y, CELL, CELL, 0, layer=5))
        ring.append(m.button(i + 1, x, y, CELL, CELL, 0, str(i + 1)))
    m.layout(16, m.window([m.label(0, 8, 4, 140, 20, '放入快捷栏', 0xFFFFE080)] + ring + [
        m.label(21, 196, 30, 6, 6, ''), m.label(22, 196, 76, 6, 6, ''), m.label(23, 196, 122, 6, 6, ''),
        pic(m, 20, 196, 0, 6, 6, 317, layer=5)], 216, 172, flags4=8 | 128))

    # 42: trade with a player (TradeScreen): names 2 (partner) and 4 (me), their grids 6 and 7
    # (6 cells), gold 3 (partner) and 5 (mine; the keypad writes it), texts 18 and 8, the bag's
    # unbound items 9 (one tap: details, whose 交易 puts it in), pictures 10 出价 (keypad) and
    # 11 确认, button 1 取消
    m.layout(42, m.window([
        m.label(0, 8, 4, 100, 20, '交易', 0xFFFFE080),
        m.label(2, 10, 26, 120, 20, '', 0xFF80E0FF), grid(m, 6, 10, 48, 3, CELL, CELL, 2),
        m.label(0, 10, 128, 40, 20, '金币'), m.label(3, 50, 128, 80, 20, '0', 0xFFFFE080),
        m.label(4, 150, 26, 120, 20, '', 0xFF80FF80), grid(m, 7, 150, 48, 3, CELL, CELL, 2),
        m.label(0, 150, 128, 40, 20, '金币'), m.label(5, 190, 128, 80, 20, '0', 0xFFFFE080),
        m.label(18, 290, 26, 60, 20, ''), m.label(8, 290, 150, 60, 20, ''),
        pic(m, 10, 290, 52, 60, 24, 313, s='出价'), pic(m, 11, 290, 84, 60, 24, 311, s='确认'),
        btn(1, 290, 116, '取消', BTN_RED),
        m.label(0, 10, 152, 100, 20, '背包'),
        grid(m, 9, 10, 172, 8, CELL, CELL, 2)], 360, 256, flags4=8))

    # 43: the keypad (NumberInputScreen): box 14 (the number), title 15, range 16, digits 1-9,
    # 10 zero, 11 back, 13 reset, 120 确定, 17 close
    keys = [m.button(k, 10 + (k - 1) % 3 * 60, 58 + (k - 1) // 3 * 32, 54, 28, BTN_BLUE, str(k))
            for k in range(1, 10)]
    keys += [m.button(10, 10, 154, 54, 28, BTN_BLUE, '0'), m.button(11, 70, 154, 54, 28, BTN_BLUE, '←'),
             m.button(13, 130, 154, 54, 28, BTN_BLUE, '复原'),
             m.button(120, 10, 188, 84, 28, BTN_GREEN, '确定'), m.button(17, 100, 188, 84, 28, BTN_RED, '关闭')]
    m.layout(43, m.window([
        m.label(15, 10, 4, 80, 20, '', 0xFFFFE080), m.label(16, 100, 4, 90, 20, ''),
        number_box(m, 14, 10, 28, 174, 24, '0', 9)] + keys, 194, 224, flags4=8))

