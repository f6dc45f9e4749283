"""System area: main menu, skill book, server windows and pickers, timers, kicked /
server-closed dialogs. Run by tools/make_assets.py (build(m)); formats: notes/assets.md.

Only the controls the screens look up or bind, with their ids (MainMenuScreen, SkillUpgradeScene,
SkillDetailScene, ScriptRunner 570/574, CountdownTimer, GameConnection 0xE7/0xEB) and the windows
the stand-in server names (stubs SystemPart). Ids: frame sets 4000-4999, image pack 50 (image ids
500-509). Layouts read here but written by the account area: 8 wait tip, 9 question, 10 message.

Scripts (a control's extras, dataOne = tap): a big-endian command number then its arguments
(ScriptRunner.runCommand): 1 (u16 window 0 = own window) closes a window; 509 (u16 target, u16 sub,
u8 mode) sends routed sub to target; 561 (u16 target, u16 sub, u8 mode, u8 child) sends the child's
text; 5 (u8 input type, int max length, 3 UTF-16Z texts: label, title, default '#' = the control's
text) opens the Android input form; 591 sends the picked option; 526 toggles the main menu.
"""

# images (pack 50)
IMG_BLUE, IMG_GOLD, IMG_GREEN, IMG_GREY, IMG_ICONS, IMG_ACTIONS, IMG_LEARNED, IMG_UNLEARNED, \
    IMG_RED = range(500, 509)
# frame sets
SET_MENU, SET_SKILL, SET_GREEN, SET_RED, SET_GREY = 4000, 4001, 4002, 4003, 4004
TAB_STRIP, TAB_SELECTED = 407, 408   # images of assets_social (416 x 20): tab strip, shown tab

MENU_LAYOUT = 91
SKILL_BOOK_BASE = 30          # SkillUpgradeScene loads careerIndex + 30
SKILL_DETAIL_LAYOUT = 35
PICKER_LAYOUTS = (131, 132)   # scripts 570 / 574
TIMER_LAYOUT = 38             # CountdownTimer (0xE4)
KICKED_LAYOUT, CLOSED_LAYOUT = 72, 74
SERVICES_LAYOUT = 160         # named by the stand-in (0x12) in answer to main menu 9
PROGRESS_LAYOUT = 161         # named by the stand-in (0x39)
NOTICE_LAYOUT = 162           # named by the stand-in (0xE3)
STATUS_LAYOUT = 163           # named by the stand-in (0xE2)
ROUTED_TARGET = 247           # main menu 9 sends routed (target 247, sub 1)

MENU = ['角色', '背包', '任务', '队伍', '联盟', '挂机', '技能', '设置', '系统']

# The skill book of each class (careerIndex 1-4, as the stand-in sends it; classes 5 and 6 have
# none, -1: 35/36 are the skill detail's and another screen's): three tabs of (name, required
# level). KEEP EQUAL to stubs/com/BriraRix/stubs/SystemPart.java SKILLS.
SKILLS = {
    1: [[('重击', 1), ('旋风斩', 3), ('破甲', 10)], [('坚韧', 1), ('怒意', 15)], [('冲锋', 20)]],
    2: [[('火球', 1), ('冰箭', 3), ('雷击', 10)], [('冥想', 1), ('法力', 15)], [('传送', 20)]],
    3: [[('射击', 1), ('连射', 3), ('穿云', 10)], [('鹰眼', 1), ('疾风', 15)], [('陷阱', 20)]],
    4: [[('治疗', 1), ('驱散', 3), ('祝福', 10)], [('虔诚', 1), ('圣光', 15)], [('复活', 20)]],
}
TABS = ['攻击', '被动', '辅助']
PICKER_OPTIONS = [('力量', 1), ('敏捷', 2), ('智力', 3)]

SHOWN, TOUCH, FIXED = 1, 2, 4
CENTRE = 4 | 4 << 3


def script(cmd, args=b''):
    return bytes([(cmd >> 8) & 0xFF, cmd & 0xFF]) + args


def extras(m, tap=None):
    """Extras blob: one record (kind 1 = dataOne, the tap script) or none."""
    if tap is None:
        return m.blob()
    return m.blob(m.u8(1) + m.be16(len(tap)) + tap)


def win(m, children, w, h, title='', x=0, y=0, fill=0xFF22303F, align=CENTRE, layer=SHOWN | TOUCH,
        id=0, flags4=0, tag=b'', name=''):
    """Type 2 window (Panel); with a title, flags4 2 draws it (the name) in a header strip;
    name alone names a tab page."""
    if title:
        flags4 |= 2
        name = title
    return (m.u8(2) + m.u8(len(children)) + m.u8(0) + m.be16(align) + m.u8(0) + m.u8(0)
            + m.be32(fill) + m.be16(0) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h)
            + m.u8(20 if title else 0) + m.u8(0) + m.u8(id) + m.be32(flags4) + m.u8(layer)
            + m.text(name) + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob(tag)
            + b''.join(children))


def tabs(m, id, pages, names, x, y, w, h, fill=0xFF2A3A4C, tab_w=60):
    """Type 7 tab window (TabPanel) as a child: pages are win() records without layer bit 2.
    Record as assets_social.tabs, with an id: TabPanel draws each tab tab_w wide as its slice of
    the strip images (TAB_STRIP, TAB_SELECTED for the shown page) and no words, so the names are
    labels over the strip."""
    n = len(pages)
    offsets = b''.join(m.u8(0) + m.u8(tab_w) for _ in range(n))
    words = [label(m, 0, 3 + i * tab_w, 3, tab_w, 18, s, layer=SHOWN | FIXED | 1 << 4)
             for i, s in enumerate(names)]
    return (m.u8(7) + m.u8(n + n) + m.u8(n) + m.u8(0) + m.be16(0) + m.u8(0) + m.u8(0)
            + m.be32(fill) + m.be16(0) + m.be16(TAB_STRIP) + m.be16(TAB_SELECTED) + offsets + m.u8(0)
            + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(20) + m.u8(0)
            + m.u8(id) + m.be32(2) + m.u8(SHOWN | TOUCH | FIXED) + m.text('') + m.u8(0) + m.u8(0)
            + m.u8(0) + m.blob() + m.blob() + b''.join(pages) + b''.join(words))


def label(m, id, x, y, w, h, s='', colour=0xFFFFFFFF, layer=SHOWN | FIXED, tag=b''):
    """Type 8 text (TextBubble) with a tag (userData)."""
    return (m.u8(8) + m.be16(0) + m.u8(0) + m.u8(0) + m.rgb24(colour) + m.be16(x) + m.be16(y)
            + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(0) + m.u8(layer) + m.text(s) + m.u8(0)
            + m.u8(0) + m.blob() + m.blob(tag))


def button(m, id, x, y, w, h, frames, s='', tap=None, normal=0, layer=SHOWN | TOUCH | FIXED):
    """Type 12 button (TextButton) with a normal frame group and a tap script."""
    return (m.u8(12) + m.be16(0) + m.u8(0) + m.u8(0) + m.rgb24(0xFFFFFFFF) + m.be16(frames)
            + m.u8(normal) + m.u8(0) + m.u8(-1) + m.u8(-1) + m.be16(x) + m.be16(y) + m.be16(w)
            + m.be16(h) + m.u8(id) + m.be32(6 if s else 0) + m.u8(layer) + m.text(s) + m.text('')
            + extras(m, tap) + m.blob())


def pic(m, id, x, y, w, h, image_id, s='', frame=0, frame_w=0, frame_h=0,
        layer=SHOWN | TOUCH | FIXED):
    """Type 3 picture (AnimatedSprite): image, frame list [frame], frame size (0 = the control's
    size; AnimatedSprite.initFrames divides by it); flags4 2 draws the name on it."""
    return (m.u8(3) + m.be16(0) + m.u8(0) + m.u8(0) + m.be16(image_id) + m.u8(1) + m.u8(frame)
            + m.be16(frame_w or w) + m.be16(frame_h or h) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h)
            + m.u8(id) + m.be32(2 if s else 0) + m.u8(layer) + m.text(s) + m.text('')
            + m.blob() + m.blob())


def group(m, id, x, y, w, h, children, fill=0xFF33465A, layer=SHOWN | TOUCH | FIXED):
    """Type 13 container (Creature, kind -102)."""
    return (m.u8(13) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(len(children)) + m.be16(0)
            + m.be32(fill) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id)
            + m.be32(0) + m.u8(layer) + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob()
            + b''.join(children))


def option_grid(m, id, x, y, w, h, options, cell_h=24, tap=None):
    """Type 5 list (GridView, GameScene2.readList / GridView.loadCells), one column, single
    selection; cells from the layout: flag 2|4 = caption (+ u8 captionX) and a BE value, the
    option code the picker sends."""
    config = m.u8(0) + m.be16(cell_h) + m.u8(1) + m.be16(w) + m.u8(1) + m.be16(0)
    cells = b''.join(m.u8(2 | 4) + m.text(s) + m.u8(8) + m.be16(v) for s, v in options)
    return (m.u8(5) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(len(config)) + config
            + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(0)
            + m.u8(SHOWN | TOUCH | FIXED) + m.text('') + extras(m, tap) + m.blob()
            + m.be16(len(options)) + m.be16(0) + m.be16(0) + cells)


def strip_png(m, frames, w, h, colours):
    """A sheet of `frames` w x h frames side by side, frame i filled with colours[i]."""
    import struct
    import zlib
    row = b'\0' + b''.join(bytes(colours[i]) * w for i in range(frames))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (m.PNG_SIG + chunk(b'IHDR', struct.pack('>IIBBBBB', w * frames, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


CLOSE = script(1, b'\0\0')   # close the control's own window


def skill_book(m, job):
    """careerIndex + 30: text 1 skill points, tab window 2 with three pages; each page's tag[0] =
    its row count, the window's tag[0] = all rows. Row r (numbered across the tabs from 1) is a
    group with picture 0 (icon, frame 7 = can learn / learned, 0 = not yet), button 1 (learned
    mark), text 2 (name), text 3 (level; tag[0] = required level), picture 4 (learn / upgrade,
    hidden until the level allows)."""
    pages, n = [], 0
    for t, rows in enumerate(SKILLS[job]):
        items = []
        for i, (name, need) in enumerate(rows):
            n += 1
            items.append(group(m, n, 4, 4 + 34 * i, 300, 30, [
                pic(m, 0, 3, 3, 24, 24, IMG_ICONS, frame_w=24, frame_h=24, layer=SHOWN | FIXED),
                button(m, 1, 30, 3, 24, 24, SET_SKILL, normal=1, layer=SHOWN | FIXED),
                label(m, 2, 60, 5, 90, 20, name),
                label(m, 3, 150, 5, 70, 20, '%d级学习' % need, tag=bytes([need])),
                pic(m, 4, 230, 4, 60, 22, IMG_GREEN, '学习', layer=TOUCH | FIXED)]))
        pages.append(win(m, items, 310, 110, name=TABS[t], align=0, fill=0xFF2A3A4C, layer=SHOWN | TOUCH,
                         tag=bytes([len(rows)])))
    m.layout(SKILL_BOOK_BASE + job, win(m, [
        label(m, 0, 10, 26, 60, 20, '技能点'), label(m, 1, 70, 26, 60, 20, '0', 0xFFFFE080),
        tabs(m, 2, pages, TABS, 10, 50, 320, 140, tab_w=34),
        button(m, 9, 270, 24, 60, 22, SET_GREY, '关闭', tap=CLOSE)],
        340, 200, '技能', tag=bytes([n])))


def build(m):
    png = m.png
    m.image_pack(50, [png(44, 26, (50, 90, 200)),        # 500 menu button
                      png(44, 26, (210, 160, 40)),       # 501 menu button, picked
                      png(60, 22, (40, 150, 70)),        # 502 green button
                      png(60, 22, (100, 100, 110)),      # 503 grey button
                      strip_png(m, 8, 24, 24, [(90, 90, 100)] * 7 + [(230, 130, 40)]),  # 504 skill icons
                      strip_png(m, 3, 60, 22, [(40, 150, 70), (60, 180, 90), (100, 100, 110)]),  # 505
                      png(24, 24, (240, 200, 60)),       # 506 learned mark
                      png(24, 24, (70, 70, 80)),         # 507 not learned
                      png(60, 22, (190, 60, 60))])       # 508 red button
    m.frame_set(SET_MENU, 44, 26, [IMG_GOLD, IMG_BLUE],
                [[[[m.piece(0, 44, 26)]]], [[[m.piece(1, 44, 26)]]]])   # group 0 picked, 1 idle
    m.frame_set(SET_SKILL, 24, 24, [IMG_LEARNED, IMG_UNLEARNED],
                [[[[m.piece(0, 24, 24)]]], [[[m.piece(1, 24, 24)]]]])   # 0 learned, 1 not
    m.solid_set(SET_GREEN, IMG_GREEN, 60, 22)
    m.solid_set(SET_RED, IMG_RED, 60, 22)
    m.solid_set(SET_GREY, IMG_GREY, 60, 22)

    # 91: main menu (MainMenuScreen): buttons 1-9 (frame group 1 idle, 0 picked); the window's
    # tag = BE x extent of the last button (taken off the centring), 0 here; centred by
    # MainMenuScreen, at the bottom.
    m.layout(MENU_LAYOUT, win(m, [button(m, i + 1, 4 + 48 * i, 4, 44, 26, SET_MENU, s, normal=1)
                                  for i, s in enumerate(MENU)],
                              436, 34, align=5 << 3, fill=0xFF1A2430, tag=m.be16(0)))

    for job in SKILLS:
        skill_book(m, job)

    # 35: skill detail (SkillDetailScene): picture 1 (icon copy), button 2 (mark copy), text 3
    # (name), pictures 4 explain (routed 6), 5 set on the ring, 6 use (frame 0 on, 2 off),
    # button 7 close.
    m.layout(SKILL_DETAIL_LAYOUT, win(m, [
        pic(m, 1, 10, 28, 24, 24, IMG_ICONS, frame_w=24, frame_h=24, layer=SHOWN | FIXED),
        button(m, 2, 40, 28, 24, 24, SET_SKILL, layer=SHOWN | FIXED),
        label(m, 3, 70, 30, 120, 20, ''),
        pic(m, 4, 10, 60, 60, 22, IMG_ACTIONS, '说明', frame_w=60, frame_h=22),
        pic(m, 5, 75, 60, 60, 22, IMG_ACTIONS, '快捷', frame_w=60, frame_h=22),
        pic(m, 6, 140, 60, 60, 22, IMG_ACTIONS, '使用', frame_w=60, frame_h=22),
        button(m, 7, 205, 60, 60, 22, SET_GREY, '关闭')], 280, 92, '技能详情'))

    # 131 / 132: option pickers (scripts 570 / 574): list 1 (a tap sends the picked option's
    # code, 591, and closes), button 2 cancel (591 sends -1, then closes).
    for lid in PICKER_LAYOUTS:
        m.layout(lid, win(m, [
            option_grid(m, 1, 10, 26, 180, 24 * len(PICKER_OPTIONS), PICKER_OPTIONS,
                        tap=script(591) + CLOSE),
            button(m, 2, 70, 30 + 24 * len(PICKER_OPTIONS), 60, 22, SET_GREY, '取消',
                   tap=script(591) + CLOSE)], 200, 64 + 24 * len(PICKER_OPTIONS), '请选择'))

    # 38: one timer (CountdownTimer, 0xE4): text 1 its name, text 2 mm:ss; top right.
    m.layout(TIMER_LAYOUT, win(m, [label(m, 1, 2, 2, 90, 18, ''),
                                   label(m, 2, 96, 2, 60, 18, '', 0xFFFFE080)],
                               160, 22, align=5, y=30, fill=0xCC202830, layer=SHOWN))

    # 72 / 74: kicked (0xE7) / server closed (0xEB): the message, button 1 closes.
    for lid, s in ((KICKED_LAYOUT, '您的帐号在别处登录，已断开连接。'),
                   (CLOSED_LAYOUT, '服务器已关闭，连接已断开。')):
        m.layout(lid, win(m, [label(m, 1, 10, 30, 260, 40, s),
                              button(m, 2, 110, 76, 60, 22, SET_RED, '确定', tap=CLOSE)],
                          280, 108, '提示', id=lid))

    # 160: the services window named by the stand-in (0x12) in answer to main menu 9: group 1
    # is filled by the server with one button per service; button 2 closes.
    m.layout(SERVICES_LAYOUT, win(m, [
        group(m, 1, 6, 26, 288, 100, [], fill=0xFF2A3A4C),
        button(m, 2, 234, 132, 60, 22, SET_GREY, '关闭', tap=CLOSE)], 300, 160, '系统'))

    # 161: progress window (0x39, GameScene2.handleCreateWindow): bar 1, button 2 closes.
    m.layout(PROGRESS_LAYOUT, win(m, [
        m.bar(1, 10, 30, 220, 16, 0xFF3CB45A),
        button(m, 2, 90, 54, 60, 22, SET_GREY, '关闭', tap=CLOSE)], 240, 84, '进度'))

    # 162: notice window (0xE3, GameScene2.handleItemUpdate): text box 1 gets the server's rich
    # text; button 2 closes.
    m.layout(NOTICE_LAYOUT, win(m, [
        m.u8(9) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(2 | 4) + m.u8(200) + m.be16(10)
        + m.be16(28) + m.be16(260) + m.be16(70) + m.u8(1) + m.be32(0) + m.u8(SHOWN | FIXED)
        + m.blob() + m.text('') + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob(),
        button(m, 2, 110, 104, 60, 22, SET_GREY, '关闭', tap=CLOSE)], 280, 132, '说明'))

    # 163: status window (0xE2, GameScene2.handleWindowUpdate -> handleUpdateChildren): text 1
    # named by the server, panel 2 filled by it (a Panel: the open window's refill casts it);
    # 更改 opens the other option picker (script 574, the answer routed to 247 sub 217); 关闭 closes.
    m.layout(STATUS_LAYOUT, win(m, [
        label(m, 1, 10, 26, 200, 18, ''),
        win(m, [], 220, 64, x=10, y=48, fill=0xFF2A3A4C, align=0, layer=SHOWN | TOUCH | FIXED,
            id=2),
        button(m, 3, 10, 118, 60, 22, SET_GREEN, '更改',
               tap=script(574, m.be16(ROUTED_TARGET) + m.be16(217) + m.u8(1))),
        button(m, 4, 170, 118, 60, 22, SET_GREY, '关闭', tap=CLOSE)], 240, 148, '状态'))
