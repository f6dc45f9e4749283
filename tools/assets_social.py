"""Social screens' data: chat, players, player menu, mail, clan, team, challenges.

build(m) is run by tools/make_assets.py (m = that module). Only the controls the code looks up or
binds, with their ids; placeholder art is one solid shape each. Ids: frame sets 3000-3999, image
packs 40-49 (image ids 400-499); the chat face set 21901 is fixed by GameView.loadCommonResources
(slot 22 -> GameView.monsterImages), which the chat screens read, and so is the party list's 20007.
"""

# images 400-409 (pack 40): buttons; 410-419 (pack 41): chat faces
BTN_BLUE, BTN_GREEN, BTN_RED, BTN_GREY, SLOT = 400, 401, 402, 403, 404
SET_BLUE, SET_GREEN, SET_RED, SET_GREY, SET_SLOT = 3000, 3001, 3002, 3003, 3004
SET_TEAM_MARK, SET_TEAM_BUTTON = 3005, 3006
TAB_STRIP, TAB_SELECTED = 407, 408
FACE_SET = 21901
LEADER_SET = 20007
FACES = 10

# align bits: 2 << 6 fills the width, 2 << 8 the height (of the parent's content area)
FILL = 2 << 6 | 2 << 8
SHOWN, TOUCH, FIXED = 1, 2, 4       # layer bits: shown, takes touches, fixed (not scrolled) list


def win(m, children, w, h, x=0, y=0, fill=0xFF1E2A3A, align=4 | 4 << 3, layer=3, id=0, flags4=0,
        name='', header=0, footer=0):
    """Type 2 window (Panel) with a name (a tab's label) and header/footer heights
    (flags4 2 / 256); record as make_assets.window."""
    rec = (m.u8(2) + m.u8(len(children)) + m.u8(0) + m.be16(align) + m.u8(0) + m.u8(0)
           + m.be32(fill) + m.be16(0) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h)
           + m.u8(header) + m.u8(footer) + m.u8(id) + m.be32(flags4) + m.u8(layer) + m.text(name)
           + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob() + b''.join(children))
    _PAGE_NAMES[rec] = name
    return rec


def tabs(m, pages, others, w, h, x=0, y=0, fill=0xFF1E2A3A, align=4 | 4 << 3, header=20,
         footer=0, flags4=2, tab_w=52, id=0, layer=SHOWN | TOUCH):
    """Type 7 tab window (TabPanel, GameScene2.readSpriteDialog): u8 child count, u8 tab count,
    u8 default child, align, u8 anchorX, u8 anchorY, int fill, short background image (0),
    short tab strip image, short selected-tab strip image (TabPanel draws its tabs only from
    these two: each tab shows its own slice), (u8 gap, u8 width) per tab, u8 strip side (0 top),
    x, y, w, h, u8 header h, u8 footer h, u8 id, int flags4 (2 strip, 256 footer), u8 layer, name,
    3 bytes, extras, tag, children. pages: win() records without layer bit 2 (the tab list);
    others: controls with layer bit 2. The pages' names are drawn as labels over the strip."""
    n = len(pages)
    offsets = b''.join(m.u8(0) + m.u8(tab_w) for _ in range(n))
    if footer:
        flags4 |= 256
    names = [text(m, 0, 3 + i * tab_w, 3, tab_w, header - 2, name, 0xFFFFFFFF, layer=SHOWN | FIXED | 1 << 4)
             for i, name in enumerate(page_names(pages))]
    others = names + list(others)
    return (m.u8(7) + m.u8(n + len(others)) + m.u8(n) + m.u8(0) + m.be16(align) + m.u8(0) + m.u8(0)
            + m.be32(fill) + m.be16(0) + m.be16(TAB_STRIP) + m.be16(TAB_SELECTED) + offsets + m.u8(0)
            + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(header) + m.u8(footer)
            + m.u8(id) + m.be32(flags4) + m.u8(layer) + m.text('') + m.u8(0) + m.u8(0)
            + m.u8(0) + m.blob() + m.blob() + b''.join(pages) + b''.join(others))


_PAGE_NAMES = {}


def page_names(pages):
    return [_PAGE_NAMES[p] for p in pages]


def rich(m, id, x, y, w, h, style=2 | 4 | 8, flags4=0, layer=SHOWN | TOUCH | FIXED, align=0):
    """Type 9 text box (TextBox) used as a rich-text view: style 2 read-only, 4 wrap, 8 scroll;
    record as make_assets.textbox."""
    return (m.u8(9) + m.be16(align) + m.u8(0) + m.u8(0) + m.u8(style) + m.u8(60) + m.be16(x)
            + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(flags4) + m.u8(layer)
            + m.blob() + m.text('') + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob())


def edit(m, id, x, y, w, h, s='', max_len=16, digits=False, layer=SHOWN | TOUCH | FIXED):
    """Type 9 edit box, light grey (no flags4 1: its black text reads); a tap opens the Android
    input form. digits: flags4 0x1000."""
    flags4 = 4 | (0x1000 if digits else 0)
    return (m.u8(9) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(1) + m.u8(max_len) + m.be16(x)
            + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(flags4) + m.u8(layer)
            + m.blob() + m.text(s) + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob())


def grid(m, id, x, y, w, h, col_widths, cell_h=20, selection=1, layer=SHOWN | TOUCH | FIXED,
         align=0, name=''):
    """Type 5 list (GridView, GameScene2.readList): align, u8 anchorX, u8 anchorY, u8 config
    length + config (u8 mode, short cell height, u8 column count, short width per column,
    u8 selection slots, short first selected cell, int background, ten int24 colours: the block
    GridView reads when the config is 41 + 2 x columns long), x, y, w, h, u8 id, int flags4, u8 layer,
    name, extras, tag, then the cells: short count (0: rows are added by the code), short, short."""
    colours = (m.be32(0xFF18222E) + b''.join(m.rgb24(c) for c in (
        0x506070,    # border
        0xFFE080,    # header text
        0x304050,    # header back
        0xE0E8F0,    # text (focusColor: the cells' colorOff)
        0xFFFFFF,    # text of the cursor cell (cursorColor: colorOn)
        0x3A5A80,    # selected row
        0x2A3A4A,    # grid lines
        0xFFE080,    # selection outline
        0x607080,    # scroll bar
        0x4A70A0)))  # selected row with focus
    config = (m.u8(0) + m.be16(cell_h) + m.u8(len(col_widths))
              + b''.join(m.be16(c) for c in col_widths) + m.u8(selection) + m.be16(0) + colours)
    return (m.u8(5) + m.be16(align) + m.u8(0) + m.u8(0) + m.u8(len(config)) + config
            + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(0) + m.u8(layer)
            + m.text(name) + m.blob() + m.blob() + m.be16(0) + m.be16(0) + m.be16(0))


def pic(m, id, x, y, w, h, image_id, s='', layer=SHOWN | TOUCH | FIXED):
    """Type 3 picture (AnimatedSprite) with a word drawn on it (flags4 2 name, 4 border);
    record as make_assets.image."""
    return (m.u8(3) + m.be16(0) + m.u8(0) + m.u8(0) + m.be16(image_id) + m.u8(0) + m.be16(0)
            + m.be16(0) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id)
            + m.be32(6 if s else 0) + m.u8(layer) + m.text(s) + m.text('') + m.blob() + m.blob())


def btn(m, id, x, y, w, h, s, frames=SET_BLUE, layer=SHOWN | TOUCH | FIXED):
    return m.button(id, x, y, w, h, frames, s, layer=layer)


def text(m, id, x, y, w, h, s='', colour=0xFFFFFFFF, layer=SHOWN | FIXED):
    return m.label(id, x, y, w, h, s, colour, layer=layer)


def toggle(m, id, x, y, w, h, s):
    """A tappable word standing for an on/off control (TextButton)."""
    return m.button(id, x, y, w, h, SET_GREY, s)


CHANNELS = ['综合', '私聊', '附近', '队伍', '家族', '帮派', '国家', '世界']


def build(m):
    m.image_pack(40, [m.png(60, 22, (50, 90, 200)),     # 400 button blue
                      m.png(60, 22, (40, 150, 70)),     # 401 button green
                      m.png(60, 22, (190, 60, 60)),     # 402 button red
                      m.png(60, 22, (90, 90, 100)),     # 403 button grey / toggle
                      m.png(30, 30, (120, 100, 60)),    # 404 item slot
                      m.png(16, 16, (230, 200, 80)),    # 405 team row: member mark / level
                      m.png(18, 16, (200, 80, 80)),     # 406 team row: the member's button
                      m.png(416, 20, (40, 60, 100)),    # 407 tab strip
                      m.png(416, 20, (70, 130, 200)),   # 408 tab strip, the selected tab
                      m.png(88, 8, (240, 220, 120))])   # 409 level digits strip (11 cells of 8)
    face_colours = [(250, 210, 60), (240, 120, 40), (220, 60, 60), (200, 60, 160), (120, 80, 220),
                    (60, 120, 230), (40, 190, 210), (50, 190, 100), (150, 200, 50), (170, 170, 170)]
    m.image_pack(41, [m.png(16, 16, c) for c in face_colours])   # 410-419 faces
    m.solid_set(SET_BLUE, BTN_BLUE, 60, 22)
    m.solid_set(SET_GREEN, BTN_GREEN, 60, 22)
    m.solid_set(SET_RED, BTN_RED, 60, 22)
    m.solid_set(SET_GREY, BTN_GREY, 60, 22)
    m.solid_set(SET_SLOT, SLOT, 30, 30)
    # team row mark: 24 actions (StationScreen.setSpeedUp shows 21/22), each the mark and three
    # level-digit cells 8 px apart (updateDigits sets each cell's tile and source x = digit x 8)
    mark = [m.piece(0, 8, 8)] + [m.piece(0, 8, 8, 8 * i, 0) for i in range(1, 4)]
    m.frame_set(SET_TEAM_MARK, 32, 8, [409] * 11, [[[mark]]] * 24)
    m.solid_set(SET_TEAM_BUTTON, 406, 18, 16)
    # the party list's leader column (common set 20007, GameView.mapImages): 0 leader, 1 member
    m.frame_set(LEADER_SET, 16, 16, [405, 403], [[[[m.piece(0, 16, 16)]]], [[[m.piece(1, 16, 16)]]]])
    # chat faces: one action (group) a face, read as monsterImages; "#NN" draws group NN
    m.frame_set(FACE_SET, 16, 16, [410 + i for i in range(FACES)],
                [[[[m.piece(i, 16, 16)]]] for i in range(FACES)])

    # 119: chat overlay (ChatScene.update): rich text 1 at the bottom between the rings, shown 4 s;
    # in the menu layer (flags4 1024): drawn over the windows and the 菜单 bar, hit after them and
    # the rings
    m.layout(119, win(m, [rich(m, 1, 0, 0, 250, 100, align=FILL)], 250, 100, x=100, y=215,
                      align=0, fill=0x90101820, flags4=1024))
    # 116: chat history (SlotScene.init): 8 tabs, each a page holding rich text 1 and pictures
    # 1-7 that open the chat form for that channel (getPower(kind -53, channel)); 50 closes.
    # A tab window passes touches inside its content area to the shown page only, so its own
    # controls sit in the tab strip, right of the tabs.
    def channel_buttons():
        b = [pic(m, c, 2 + (c - 1) * 52, 230, 48, 20, BTN_BLUE, '发言' if c == 2 else CHANNELS[c][:2])
             for c in range(1, 8)]
        return b
    pages = [win(m, [rich(m, 1, 0, 0, 418, 224)] + channel_buttons(), 420, 250, align=0,
                 fill=0xFF18222E, id=i + 1, name=n) for i, n in enumerate(CHANNELS)]
    m.layout(116, tabs(m, pages, [pic(m, 50, 364, 2, 60, 18, BTN_RED, '关闭')], 430, 280, tab_w=44))
    # 118: face picker (CodeInsertScene): list 1, a cell a face; 50 closes
    m.layout(118, win(m, [grid(m, 1, 10, 10, 200, 60, [20] * 8, cell_h=20),
                          pic(m, 50, 150, 80, 60, 22, BTN_RED, '关闭')], 220, 110))
    # 117: item picker (ItemLinkScene): list 1, a cell a bag item; 50 closes
    m.layout(117, win(m, [grid(m, 1, 10, 10, 200, 96, [40] * 5, cell_h=32),
                          pic(m, 50, 150, 112, 60, 22, BTN_RED, '关闭')], 220, 140))
    # 121: announcement popup (TextPage.loadPage): rich text 1; closes when focus leaves
    m.layout(121, win(m, [rich(m, 1, 6, 6, 288, 60)], 300, 72, align=4, y=30, flags4=128,
                      fill=0xE0302818))

    # 41: player menu (PlayerActionMenu): name 1, actions 2-13, 24 party list, 50 close
    actions = [(2, '查看'), (3, '组队'), (4, '交易'), (5, '私聊'), (6, '选中'), (7, '打招呼'),
               (8, '加好友'), (12, '写信'), (10, '招家人'), (11, '招帮众'), (24, '队伍'), (50, '关闭')]
    items = [text(m, 1, 8, 6, 184, 20, '', 0xFFFFE080)]
    for k, (aid, word) in enumerate(actions):
        items.append(btn(m, aid, 8 + (k % 3) * 64, 30 + (k // 3) * 26, 60, 22, word,
                         SET_RED if aid == 50 else SET_BLUE))
    m.layout(41, win(m, items, 204, 140))
    # 113 / 114 / 115: team menus (PlayerActionMenu from the team HUD and the party list) on a
    # member's row when leading (20 hand over the lead, 25 put out), when not, and on one's own
    # row (21 leave); name 1, 24 party list, 50 close
    for lid, actions in [(113, [(20, '移交队长'), (25, '踢出队伍')]), (114, []), (115, [(21, '离开队伍')])]:
        actions = actions + [(24, '队伍'), (50, '关闭')]
        items = [text(m, 1, 8, 6, 120, 20, '', 0xFFFFE080)]
        for k, (aid, word) in enumerate(actions):
            items.append(btn(m, aid, 8 + (k % 2) * 64, 30 + (k // 2) * 26, 60, 22, word,
                             SET_RED if aid == 50 else SET_BLUE))
        m.layout(lid, win(m, items, 140, 36 + (len(actions) + 1) // 2 * 26))

    # 71: players (PlayerListScreen): tab 1 nearby (list 1), tab 2 online (list 2, next page
    # 12, previous page 13); 104 the "loading" sign; 100 closes
    cols = [70, 160, 60]
    near = win(m, [grid(m, 1, 0, 0, 10, 10, cols, align=FILL)], 300, 160, align=0, id=1,
               name='附近')
    online = win(m, [grid(m, 2, 0, 0, 290, 150, cols),
                     pic(m, 12, 230, 152, 60, 20, BTN_BLUE, '下页'),
                     pic(m, 13, 160, 152, 60, 20, BTN_BLUE, '上页')], 300, 180, align=0, id=2,
                 name='在线')
    m.layout(71, tabs(m, [near, online], [
        m.button(104, 250, 2, 100, 18, SET_GREY, '读取中', layer=FIXED),
        m.button(100, 364, 2, 60, 18, SET_RED, '关闭')], 430, 240, tab_w=80))

    build_mail(m)
    build_challenges(m)
    build_clan(m)
    build_sheet(m)
    # 112: party list (RankListPanel, player menu 24): list 10 (level, name, state, mark, leader
    # frames), 11 closes
    m.layout(112, win(m, [grid(m, 10, 4, 4, 232, 110, [44, 100, 40, 24, 24], cell_h=22),
                          btn(m, 11, 172, 118, 64, 22, '关闭', SET_RED)], 240, 146, id=112))

    # 88: team HUD (StationScreen.<init>): templates of one member row: bar 1 HP, bar 2 MP,
    # button 3 (its frame set: the mark/level frames), button 4 (its frame set: the row's button,
    # tapped as 4-7); the rows are built from them, 16 px apart
    m.layout(88, win(m, [m.bar(1, 20, 0, 80, 6, 0xFFD03030, layer=SHOWN | FIXED),
                         m.bar(2, 20, 8, 80, 6, 0xFF3060D0, layer=SHOWN | FIXED),
                         m.button(3, 0, 0, 16, 16, SET_TEAM_MARK, layer=SHOWN | FIXED),
                         m.button(4, 102, 0, 18, 16, SET_TEAM_BUTTON)],
                     122, 70, x=2, y=70, align=0, flags4=1, layer=SHOWN | TOUCH))


def digits(m, id, x, y):
    """A 3-digit count (AnimatedSprite whose frame list is the 3 digits; 10 = blank)."""
    return (m.u8(3) + m.be16(0) + m.u8(0) + m.u8(0) + m.be16(0) + m.u8(3) + bytes([10, 10, 10])
            + m.be16(0) + m.be16(0) + m.be16(x) + m.be16(y) + m.be16(24) + m.be16(10) + m.u8(id)
            + m.be32(0) + m.u8(SHOWN | FIXED) + m.text('') + m.text('') + m.blob() + m.blob())


def radio(m, id, x, y, w, h, s, selected=False, group=1, layer=SHOWN | TOUCH | FIXED):
    """Type 11 toggle (TextLabel2, GameScene2.readButton): align, u8 anchorX, u8 anchorY,
    u8 selected, u8 radio group (0 = plain toggle), x, y, w, h, u8 id, int flags4, u8 layer, name,
    text, u8 kind4 (0), u8 n + n bytes (TextLabel2 reads [0] a tick, [1-3] the text colour),
    extras, tag. Neighbours with the same group
    form one radio chain."""
    return (m.u8(11) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(1 if selected else 0) + m.u8(group)
            + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(0) + m.u8(layer)
            + m.text(s) + m.text(s) + m.u8(0) + m.u8(4) + m.u8(0) + m.rgb24(0xFFFFFF) + m.blob()
            + m.blob())


def build_mail(m):
    # 141: mail (MailScreen.update): page 1 the list (list 11 icon/sender/title/time; 12 newer,
    # 13 older; 104 the "loading" sign), page 2 compose (21 recipient, 22 title, 23 body,
    # 34 money; 32/33/36 pay/charge/none; slots 24-27, their frames 37-40, counts 28-31;
    # 35 send); 50 closes
    lst = win(m, [grid(m, 11, 0, 0, 410, 150, [30, 110, 150, 110]),
                  pic(m, 12, 250, 154, 70, 22, BTN_BLUE, '刷新'),
                  pic(m, 13, 330, 154, 70, 22, BTN_BLUE, '更多'),
                  m.button(104, 8, 154, 100, 22, SET_GREY, '读取中', layer=FIXED)],
              420, 180, align=0, id=1, name='收件箱')
    compose = [text(m, 0, 4, 4, 50, 20, '收信人'), edit(m, 21, 56, 2, 120, 22),
               text(m, 0, 184, 4, 40, 20, '标题'), edit(m, 22, 226, 2, 180, 22),
               edit(m, 23, 4, 28, 402, 44, max_len=60),
               radio(m, 32, 4, 78, 60, 20, '付钱'), radio(m, 33, 68, 78, 60, 20, '收费'),
               radio(m, 36, 132, 78, 60, 20, '无', selected=True),
               text(m, 0, 200, 80, 40, 20, '金额'), edit(m, 34, 242, 78, 100, 22, digits=True)]
    for i in range(4):
        x = 4 + i * 60
        compose += [m.button(24 + i, x, 104, 30, 30, SET_SLOT),
                    m.button(37 + i, x + 32, 104, 20, 30, 0, layer=SHOWN | FIXED),
                    digits(m, 28 + i, x, 136)]
    compose.append(pic(m, 35, 330, 150, 70, 22, BTN_GREEN, '发送'))
    m.layout(141, tabs(m, [lst, win(m, compose, 420, 180, align=0, id=2, name='写信')],
                       [pic(m, 50, 364, 2, 60, 18, BTN_RED, '关闭')], 430, 270, tab_w=80))
    # 142: the row popup (MailScreen.getPower 11): text 1 (attachments or not); pictures
    # 51 read, 52 take, 53 delete, 54 return; closes on focus loss (getRange 142)
    m.layout(142, win(m, [text(m, 1, 4, 4, 132, 18, '')] + [
        pic(m, 51 + k, 4 + (k % 2) * 68, 26 + (k // 2) * 26, 64, 22, BTN_BLUE, w)
        for k, w in enumerate(['阅读', '提取', '删除', '退信'])], 140, 80, align=0, id=142,
        flags4=128))
    # 144: the filled-slot popup: 110 take the item out, 111 pick another; closes on focus loss
    m.layout(144, win(m, [pic(m, 110, 4, 4, 64, 22, BTN_RED, '取出'),
                          pic(m, 111, 72, 4, 64, 22, BTN_BLUE, '更换')], 140, 30, align=0, id=144,
                      flags4=128))
    # 143: the mail reader (GameScreen): 61 sender, 62 title, 63 note, 64 body, 77/69 money;
    # slots 65-68, frames 80-83, counts 20-23; 70 return, 71 reply, 72 take, 60 close
    reader = [text(m, 0, 4, 4, 50, 18, '发信人'), text(m, 61, 56, 4, 150, 18),
              text(m, 0, 210, 4, 40, 18, '标题'), text(m, 62, 252, 4, 160, 18),
              text(m, 63, 4, 24, 400, 18), rich(m, 64, 4, 44, 406, 60, style=1 | 2 | 4 | 8, flags4=1),
              text(m, 77, 4, 146, 60, 18, '金钱：'), text(m, 69, 66, 146, 80, 18, '0')]
    for i in range(4):
        x = 4 + i * 60
        reader += [m.button(65 + i, x, 108, 30, 30, SET_SLOT),
                   m.button(80 + i, x + 32, 108, 20, 30, 0, layer=SHOWN | FIXED),
                   digits(m, 20 + i, x, 138)]
    reader += [pic(m, 70, 150, 170, 60, 22, BTN_BLUE, '退信'), pic(m, 71, 214, 170, 60, 22, BTN_BLUE, '回复'),
               pic(m, 72, 278, 170, 60, 22, BTN_GREEN, '提取'), pic(m, 60, 350, 170, 60, 22, BTN_RED, '关闭')]
    m.layout(143, win(m, reader, 416, 200, id=143))
    # 139: item picker for attachments (MailScreen2): list 1 (7 x 6 cells); 42 pick, 50 close
    m.layout(139, win(m, [grid(m, 1, 4, 4, 238, 204, [34] * 7, cell_h=34),
                          pic(m, 42, 250, 150, 60, 22, BTN_GREEN, '选择'),
                          pic(m, 50, 250, 180, 60, 22, BTN_RED, '关闭')], 316, 214))


def scroll(m, id, x, y, w, h, s='', colour=0xFFFFFFFF, layer=SHOWN | FIXED):
    """Type 4 one-line text (ScrollText, GameScene2.readText): align, u8 anchorX, u8 anchorY,
    int24 colour, u8 0, x, y, w, h, u8 id, int flags4, u8 layer, name, text, u8 kind4 (0),
    u8 n + [0, int24 colour], extras, tag."""
    return (m.u8(4) + m.be16(0) + m.u8(0) + m.u8(0) + m.rgb24(colour) + m.u8(0) + m.be16(x)
            + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(0) + m.u8(layer) + m.text(s)
            + m.text(s) + m.u8(0) + m.u8(4) + m.u8(0) + m.rgb24(colour) + m.blob() + m.blob())


def build_challenges(m):
    # 75: challenge board (ChallengeBoard, opened by 0xE00C): group 1 holds title 1, counters
    # 10 (world) and 11 (own country), list 12 (name, level, range/state, levels, stake) and the
    # "loading" sign 104; buttons 13 publish, 14 refresh, 15 next page, 17 recall, 50 close
    m.layout(75, win(m, [m.group(1, 0, 0, 440, 270, [
        text(m, 1, 6, 4, 90, 18, '挑战令', 0xFFFFE080),
        text(m, 10, 100, 4, 160, 18), text(m, 11, 270, 4, 160, 18),
        grid(m, 12, 6, 26, 428, 180, [100, 60, 80, 100, 80]),
        m.button(104, 6, 210, 100, 22, SET_GREY, '读取中', layer=SHOWN | FIXED),
        btn(m, 13, 6, 240, 64, 22, '发布', SET_GREEN), btn(m, 14, 76, 240, 64, 22, '刷新'),
        btn(m, 15, 146, 240, 64, 22, '下页'), btn(m, 17, 216, 240, 64, 22, '收回'),
        btn(m, 50, 370, 240, 64, 22, '关闭', SET_RED)])], 440, 270, id=75))
    # 78: a challenge (ChallengeBoard.getPower 12): 20 the owner's name (tap: their sheet),
    # 21 their level; 22 accept; closes on focus loss (getRange 78)
    m.layout(78, win(m, [text(m, 0, 6, 6, 60, 18, '挑战者'), scroll(m, 20, 70, 6, 120, 18),
                         text(m, 0, 6, 28, 60, 18, '等级'), text(m, 21, 70, 28, 60, 18),
                         btn(m, 22, 70, 54, 64, 22, '应战', SET_GREEN)], 204, 86, id=78,
                     flags4=128))
    # 76: publish (ChallengePublish): group 10 holds the stake choice 1 (0 = free); edit box 13
    # the level range (0-30); 12 publish
    m.layout(76, win(m, [m.group(10, 6, 6, 200, 24, [radio(m, 1, 0, 0, 120, 22, '免费', True, 0)]),
                         text(m, 0, 6, 36, 80, 20, '等级范围'), edit(m, 13, 90, 34, 80, 22, '5',
                                                                   max_len=2, digits=True),
                         btn(m, 12, 70, 64, 64, 22, '发布', SET_GREEN)], 214, 96, id=76,
                     flags4=128))
    # 82 (to the challenge owner) / 83 (to the other side): the 30-second invitation
    # (CountdownScreen2): 1 seconds left, 10 the other player's name (tap: their sheet),
    # 11 agree, 12 refuse
    for lid, word in ((82, '有人应战'), (83, '对方邀请')):
        m.layout(lid, win(m, [text(m, 0, 6, 6, 80, 18, word, 0xFFFFE080), text(m, 1, 170, 6, 30, 18, '30'),
                              scroll(m, 10, 6, 28, 190, 18),
                              btn(m, 11, 20, 54, 64, 22, '同意', SET_GREEN),
                              btn(m, 12, 110, 54, 64, 22, '拒绝', SET_RED)], 206, 86, id=lid))


def menu(m, lid, actions, w=204):
    """A player menu (PlayerActionMenu): name 1, then a button per (action id, word), 3 a row;
    50 closes."""
    items = [text(m, 1, 8, 6, w - 20, 20, '', 0xFFFFE080)]
    for k, (aid, word) in enumerate(actions):
        items.append(btn(m, aid, 8 + (k % 3) * 64, 30 + (k // 3) * 26, 60, 22, word,
                         SET_RED if aid == 50 else SET_BLUE))
    m.layout(lid, win(m, items, w, 36 + ((len(actions) + 2) // 3) * 26))


def with_tag(record, tag):
    """A record with its tag (the last blob, empty in the writers) set to tag."""
    return record[:-2] + tag


def build_clan(m):
    # 110: clan, alliance and contacts (ClanPanel, main menu 5). A tab window (id 110: its tab
    # switch reaches getDodge 110) of three pages; each page's first scrolled control is a tab
    # window of its own (ClanPanel reads children[n].firstTopChild). Page 1: contact lists 40-42.
    # Page 2: clan info (1 name, 2 members, 3 rank, 4 count/capacity, 5 level, 6 points, edit
    # box 10 the notice, 12 dissolve/leave, 13 publish, 30 the "no clan" sign) and the members
    # (list 43: icon, name, role, contribution). Page 3: the alliance, the same with 1-7, 10,
    # 22, 23, 30 and list 44. 104 is the "loading" sign, 50 closes.
    cols = [24, 150, 80]
    contacts = tabs(m, [win(m, [grid(m, 40 + k, 0, 0, 400, 180, cols)], 410, 190, align=0, id=k + 1,
                            name=n) for k, n in enumerate(['好友', '仇人', '黑名单'])],
                    [], 414, 216, align=0, tab_w=70)

    def info_page(labels, dissolve_id, publish_id, no_word):
        words = ['名称', '人数', '排名', '成员', '等级', '资金', '繁荣']
        items = []
        for k, lid in enumerate(labels):
            y = 2 + k * 20
            items += [text(m, 0, 4, y, 40, 18, words[k]), text(m, lid, 48, y, 120, 18)]
        items += [edit(m, 10, 176, 2, 228, 100, max_len=60),
                  scroll(m, dissolve_id, 176, 110, 100, 20, '退出', layer=SHOWN | TOUCH | FIXED),
                  scroll(m, publish_id, 290, 110, 100, 20, '发布公告', layer=SHOWN | TOUCH | FIXED),
                  m.button(30, 4, 150, 300, 22, SET_GREY, no_word, layer=SHOWN | FIXED)]
        return win(m, items, 410, 190, align=0, id=1, name='信息')

    clan = tabs(m, [info_page([1, 2, 3, 4, 5, 6], 12, 13, '你还没有加入家族'),
                    win(m, [grid(m, 43, 0, 0, 400, 180, [24, 150, 80, 80])], 410, 190, align=0, id=2,
                        name='成员')], [], 414, 216, align=0, tab_w=70)
    alliance = tabs(m, [info_page([1, 2, 3, 4, 5, 6, 7], 22, 23, '你的家族还没有加入帮派'),
                        win(m, [grid(m, 44, 0, 0, 400, 180, [24, 150, 80, 80])], 410, 190, align=0,
                            id=2, name='成员')], [], 414, 216, align=0, tab_w=70)
    pages = [win(m, [inner], 420, 222, align=0, id=k + 1, name=n)
             for k, (inner, n) in enumerate([(contacts, '联系人'), (clan, '家族'), (alliance, '帮派')])]
    m.layout(110, tabs(m, pages, [m.button(104, 250, 2, 100, 18, SET_GREY, '读取中', layer=FIXED),
                                  pic(m, 50, 364, 2, 60, 18, BTN_RED, '关闭')],
                       430, 250, tab_w=70, id=110))
    # 12: the clan's confirm dialog (MessageDialog.show type 12): the window's name is the first
    # line, 10 the title, 11 the question; 1 yes, 2 no (the tapped id goes to the server); both
    # close it (tag 1)
    m.layout(12, win(m, [text(m, 10, 10, 6, 280, 18, '', 0xFFFFE080), text(m, 11, 10, 28, 280, 40),
                         with_tag(btn(m, 1, 60, 76, 80, 24, '确定', SET_GREEN), m.blob(b'\x01')),
                         with_tag(btn(m, 2, 160, 76, 80, 24, '取消', SET_GREY), m.blob(b'\x01'))],
                     300, 110, header=0))
    # the menus on a row (ClanPanel.handleEvent): 50-52 contacts, 53 a clan member, 54 a clan
    # member for the leader (100 role, 101 kick), 57 the roles (104 leader, 105 deputy,
    # 106 member), 59 the kick (112); the alliance's: 55 a member, 56 a member for the head
    # (102 rank, 103 kick the clan), 58 the ranks (107 head, 108 deputy, 109 elder, 110 member),
    # 60 the clan's kick (111)
    for lid in (50, 51, 52):
        menu(m, lid, [(2, '查看'), (5, '私聊'), (12, '写信'), (50, '关闭')])
    menu(m, 53, [(2, '查看'), (5, '私聊'), (50, '关闭')])
    menu(m, 54, [(2, '查看'), (5, '私聊'), (100, '职位'), (101, '逐出'), (50, '关闭')])
    menu(m, 57, [(104, '族长'), (105, '副族长'), (106, '成员'), (50, '关闭')])
    menu(m, 59, [(112, '逐出家族'), (50, '取消')])
    menu(m, 55, [(2, '查看'), (5, '私聊'), (50, '关闭')])
    menu(m, 56, [(2, '查看'), (5, '私聊'), (102, '职位'), (103, '逐出'), (50, '关闭')])
    menu(m, 58, [(107, '帮主'), (108, '副帮主'), (109, '长老'), (110, '帮众'), (50, '关闭')])
    menu(m, 60, [(111, '逐出帮派'), (50, '取消')])


SET_ITEM_ICON, SET_MOUNT = 3010, 3011   # an equipment's icon, a mount's look (ids the stand-in sends)
STATS = ['力量', '敏捷', '体质', '智力', '精神', '幸运']


def slot(m, icon_id, x, y, step=20):
    """One equipment slot of the sheet: icon (tappable; no frame set of its own: the sheet draws
    it from the item cell set 20000) and, over it, the item (icon id + step),
    its badge (+ 2 step) and its quality frame (+ 3 step), which take no touches. Gear: step 20
    (10 / 30 / 50 / 70); mount: 11 / 21 / 41 / 61."""
    still = SHOWN | FIXED
    return [m.button(icon_id, x, y, 30, 30, 0),
            m.button(icon_id + step, x + 3, y + 3, 24, 24, 0, layer=still),
            m.button(icon_id + (2 * step if step == 20 else 30), x + 20, y, 10, 10, 0, layer=still),
            m.button(icon_id + (3 * step if step == 20 else 50), x, y, 30, 30, 0, layer=still)]


def build_sheet(m):
    m.image_pack(42, [m.png(24, 24, (220, 220, 240)),     # 420 an equipment's icon
                      m.png(48, 48, (160, 110, 60))])     # 421 a mount
    m.solid_set(SET_ITEM_ICON, 420, 24, 24)
    m.solid_set(SET_MOUNT, 421, 48, 48)
    # 107: the character sheet (DisciplePanel, main menu 1 / player menu 2): a tab window (id 107:
    # its close 100; 105 the "loading" sign) of four pages chained in order, whose ids the taps
    # report: 101 equipment, 102 attributes, 103 mount, 104 relations.
    equip = []
    ids = list(range(10, 21)) + [26, 27, 28]
    for k, i in enumerate(ids):
        equip += slot(m, i, 4 + (k // 7) * 34, 2 + (k % 7) * 32)
    equip += [m.button(1, 80, 2, 100, 150, 0, layer=SHOWN | FIXED),
              m.button(9, 184, 2, 24, 24, 0, layer=SHOWN | FIXED),
              m.button(25, 184, 30, 24, 24, 0, layer=SHOWN | FIXED),
              m.button(3, 184, 58, 24, 24, 0, layer=SHOWN | FIXED),
              m.button(29, 184, 86, 24, 24, 0, layer=SHOWN | FIXED),
              scroll(m, 2, 80, 156, 130, 18), scroll(m, 8, 80, 176, 130, 18),
              btn(m, 24, 80, 200, 40, 20, '<', SET_GREY), btn(m, 23, 140, 200, 40, 20, '>', SET_GREY)]
    for k, (lid, word) in enumerate([(4, '攻击'), (5, '防御'), (6, '速度'), (7, '命中')]):
        equip += [text(m, 0, 220, 4 + k * 22, 40, 18, word), text(m, lid, 262, 4 + k * 22, 150, 18)]
    attr = []
    for k, (lid, word) in enumerate([(41, '职业'), (1, '名字'), (2, '等级'), (3, '生命'), (4, '法力'),
                                     (5, '经验'), (6, '攻击'), (7, '防御'), (8, '速度'), (9, '命中'),
                                     (10, '闪避'), (11, '暴击'), (20, '体力')]):
        x, y = 4 + (k // 7) * 140, 2 + (k % 7) * 22
        attr += [text(m, 0, x, y, 40, 18, word), text(m, lid, x + 42, y, 94, 18)]
    for k, word in enumerate(STATS):
        y = 2 + k * 22
        attr += [text(m, 0, 290, y, 40, 18, word), text(m, 14 + k, 330, y, 50, 18),
                 pic(m, 24 + k, 382, y, 18, 18, BTN_RED, '-'), pic(m, 34 + k, 404, y, 18, 18, BTN_GREEN, '+')]
    attr += [text(m, 0, 290, 140, 40, 18, '点数'), text(m, 12, 330, 140, 50, 18),
             pic(m, 13, 330, 164, 64, 22, BTN_GREEN, '提交')]
    mount = []
    for k in range(5):
        mount += slot(m, 11 + k, 4, 2 + k * 32, step=10)
    mount += [m.button(1, 60, 2, 100, 120, 0, layer=SHOWN | FIXED),
              btn(m, 50, 60, 130, 40, 20, '<', SET_GREY), btn(m, 51, 120, 130, 40, 20, '>', SET_GREY),
              text(m, 2, 170, 2, 150, 18)]
    for k, (lid, word) in enumerate([(30, '等级'), (31, '经验'), (32, '生命'), (33, '攻击'),
                                     (34, '防御'), (35, '速度'), (36, '暴击'), (37, '闪避')]):
        mount += [text(m, 0, 170, 24 + k * 20, 40, 18, word), text(m, lid, 212, 24 + k * 20, 100, 18)]
    info = []
    for k, word in enumerate(['阵营', '称号', '帮派', '帮派职位', '家族', '家族职位', '声望',
                              '徒弟一', '徒弟二', '荣誉', '功勋', '杀敌']):
        x, y = 4 + (k // 6) * 200, 2 + (k % 6) * 22
        info += [text(m, 0, x, y, 60, 18, word), text(m, k + 1, x + 62, y, 130, 18)]
    info += [text(m, 0, 4, 140, 40, 18, '师父'), scroll(m, 20, 48, 140, 120, 18, layer=SHOWN | TOUCH | FIXED),
             text(m, 0, 4, 164, 40, 18, '徒弟'), scroll(m, 21, 48, 164, 120, 18, layer=SHOWN | TOUCH | FIXED),
             scroll(m, 22, 180, 164, 120, 18, layer=SHOWN | TOUCH | FIXED)]
    pages = [win(m, items, 430, 230, align=0, id=pid, name=name)
             for items, pid, name in ((equip, 101, '装备'), (attr, 102, '属性'), (mount, 103, '坐骑'),
                                      (info, 104, '关系'))]
    m.layout(107, tabs(m, pages, [m.button(105, 250, 2, 100, 18, SET_GREY, '读取中', layer=FIXED),
                                  pic(m, 100, 364, 2, 60, 18, BTN_RED, '关闭')],
                       440, 260, tab_w=60, id=107))
    # 108: the popup on a mentor / apprentice name (id 108): 31 view their sheet, 32 break off;
    # closes on focus loss
    m.layout(108, win(m, [btn(m, 31, 4, 4, 64, 22, '查看'), btn(m, 32, 72, 4, 64, 22, '解除', SET_RED)],
                      140, 30, align=0, id=108, flags4=128))
