"""Account area (start, login, register, server list, roles, settings): layouts and art.

Run through tools/make_assets.py, which calls build(m). Only the controls the screens look up or
bind, with the ids they use (ResourceUpdater, TimedTipDialog, MessageDialog, MapScene,
RoleSelectScene, RoleCreateScreen, AccountScreen, AccountSettingsScreen, SettingsScene,
LatencyTestScreen). Ranges: frame sets 710-799, image packs 2-6 (image ids 20-69).
"""

# frame sets: plain button faces
SET_BLUE, SET_GREEN, SET_RED, SET_GREY, SET_GOLD = 710, 711, 712, 713, 714
# server list: a set whose groups 0-3 are the frames the server record picks (green, gold, red,
# grey: MapScene shows a closed server's button with frame 3), wide and small
SET_SERVER, SET_SERVER_ICON = 715, 716
# role select: slot faces (26 groups: even = a role, odd = the same selected; 24/25 empty),
# slot frames (7 groups), class icons (7 groups); role create: a choice (one group, row 0 off,
# row 1 on) and the gender mark (group 0 female, 1 male)
SET_SLOT, SET_SLOT_FRAME, SET_CLASS_ICON, SET_CHOICE, SET_GENDER = 717, 718, 719, 720, 721

# ResourceUpdater layout ("A" in 0.d). Layout 6 is the item detail popup (ItemDetailPanel
# loads it by that fixed id), so the updater, whose id only 0.d names, takes one no code loads.
UPDATER_LAYOUT = 200


def win(m, children, w, h, title='', x=0, y=0, fill=0xFF22303F, align=4 | 4 << 3, layer=3,
        id=0, flags4=0, header=-1, bg=0):
    """Type 2 window (Panel) like m.window, with a title strip when `title` is given: flags4
    bit 2 draws it with the window's name (MessageDialog sets the name to its first line);
    header height 255 (-1) = a text line and a quarter. bg: background picture (effectId; the
    screens that bind it draw it over the fill)."""
    if title:
        flags4 |= 2
    return (m.u8(2) + m.u8(len(children)) + m.u8(0) + m.be16(align) + m.u8(0) + m.u8(0)
            + m.be32(fill) + m.be16(bg) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h)
            + m.u8(header if title else 0) + m.u8(0) + m.u8(id) + m.be32(flags4) + m.u8(layer)
            + m.text(title) + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob()
            + b''.join(children))


def btn(m, id, x, y, w, h, frames, s='', tag=b'', layer=7, colour=0xFFFFFFFF, normal=0):
    """Type 12 button (TextButton) like m.button, with a tag (userData: a dialog button whose tag
    starts with 1 closes the dialog) and a normal frame group."""
    return (m.u8(12) + m.be16(0) + m.u8(0) + m.u8(0) + m.rgb24(colour) + m.be16(frames)
            + m.u8(normal) + m.u8(0) + m.u8(-1) + m.u8(-1) + m.be16(x) + m.be16(y) + m.be16(w)
            + m.be16(h) + m.u8(id) + m.be32(6 if s else 0) + m.u8(layer) + m.text(s) + m.text('')
            + m.blob() + m.blob(tag))


def pic(m, id, x, y, w, h, image_id, s='', layer=3):
    """Type 3 picture (AnimatedSprite, kind -53; a tap reports its id): align, u8 anchorX,
    u8 anchorY, image id, u8 n + frame list (none: the whole image is the one frame), frame w,
    frame h, x, y, w, h, u8 id, int flags4 (2 draws the name, dark, centred), u8 layer, name,
    label, extras, tag."""
    return (m.u8(3) + m.be16(0) + m.u8(0) + m.u8(0) + m.be16(image_id) + m.u8(0) + m.be16(0)
            + m.be16(0) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id)
            + m.be32(2 if s else 0) + m.u8(layer) + m.text(s) + m.text('') + m.blob() + m.blob())


def box(m, id, x, y, w, h, max_len=8, password=False, digits=False, layer=7):
    """Type 9 edit box (TextBox) like m.textbox, but with its grey back painted (flags4 bit 1
    clear; the grey takes the alpha of the window fill): the screens that clear the box's
    border colour (hintColor 0) show the box by its back."""
    flags4 = 4 | (0x2000 if password else 0) | (0x1000 if digits else 0)
    return (m.u8(9) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(1) + m.u8(max_len) + m.be16(x)
            + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(flags4) + m.u8(layer)
            + m.blob() + m.text('') + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob())


def build(m):
    png = m.png
    updater(m)
    # pack 2: 20-24 button faces blue, green, red, grey, gold
    m.image_pack(2, [png(80, 26, (50, 90, 200)), png(80, 26, (40, 150, 70)),
                     png(80, 26, (190, 60, 60)), png(80, 26, (110, 110, 120)),
                     png(80, 26, (200, 150, 40)),
                     png(90, 26, (235, 215, 150)),       # 25 light picture button
                     png(80, 26, (75, 75, 85))])         # 26 grey pressed (the 返回 buttons)
    # pack 4: 40-43 server frames (wide) green, gold, red, grey; 44-47 the same as small icons
    colours = [(40, 150, 70), (200, 150, 40), (190, 60, 60), (110, 110, 120)]
    m.image_pack(4, [png(90, 26, c) for c in colours] + [png(20, 20, c) for c in colours])
    m.frame_set(SET_SERVER, 90, 26, [40, 41, 42, 43],
                [[[[m.piece(k, 90, 26)]]] for k in range(4)])
    m.frame_set(SET_SERVER_ICON, 20, 20, [44, 45, 46, 47],
                [[[[m.piece(k, 20, 20)]]] for k in range(4)])
    # pack 5: 50 slot with a role, 51 the same selected, 52 empty slot, 53 empty selected,
    # 54 slot frame, 55 emptied slot frame, 56 delete mark, 57 choice off, 58 choice on,
    # 59 create picture
    m.image_pack(5, [png(150, 44, (40, 90, 110)), png(150, 44, (60, 150, 170)),
                     png(150, 44, (70, 70, 78)), png(150, 44, (110, 110, 120)),
                     png(160, 50, (150, 120, 50)), png(160, 50, (60, 60, 60)),
                     png(50, 22, (240, 160, 160)), png(70, 26, (70, 80, 100)),
                     png(70, 26, (220, 170, 60)), png(90, 26, (235, 215, 150))])
    m.frame_set(SET_SLOT, 150, 44, [50, 51, 52, 53],
                [[[[m.piece(2 + (g & 1) if g >= 24 else g & 1, 150, 44)]]] for g in range(26)])
    m.frame_set(SET_SLOT_FRAME, 160, 50, [54, 55],
                [[[[m.piece(1 if g == 6 else 0, 160, 50)]]] for g in range(7)])
    # pack 6: 60-65 class colours, 66 none, 67 female mark, 68 male mark, 69 create screen back
    classes = [(200, 70, 60), (70, 110, 220), (90, 180, 90), (160, 90, 190), (220, 180, 60),
               (60, 190, 190), (90, 90, 90)]
    m.image_pack(6, [png(20, 20, c) for c in classes]
                 + [png(40, 40, (230, 120, 170)), png(40, 40, (90, 140, 230)),
                    png(430, 270, (34, 48, 63))])
    m.frame_set(SET_CLASS_ICON, 20, 20, list(range(60, 67)),
                [[[[m.piece(g, 20, 20)]]] for g in range(7)])
    m.frame_set(SET_CHOICE, 70, 26, [57, 58], [[[[m.piece(0, 70, 26)], [m.piece(1, 70, 26)]]]])
    m.frame_set(SET_GENDER, 40, 40, [67, 68], [[[[m.piece(g, 40, 40)]]] for g in range(2)])
    # pack 3: 30 register screen back (its edit boxes take the window fill's alpha over it),
    # 31/32 the role preview figures, male and female
    m.image_pack(3, [png(430, 270, (34, 48, 63)), png(40, 80, (70, 120, 230)),
                     png(40, 80, (230, 110, 170))])
    # 82 / 81: the role select preview looks (loadCommonResources slots 20/21 -> imageSet5 for
    # sex 1, imageSet6 for sex 2; RoleSelectScene copies one into its preview 60)
    m.solid_set(82, 31, 40, 80)
    m.solid_set(81, 32, 40, 80)
    for fid, image in ((SET_BLUE, 20), (SET_GREEN, 21), (SET_RED, 22), (SET_GREY, 23),
                       (SET_GOLD, 24)):
        m.solid_set(fid, image, 80, 26, pressed=26 if fid == SET_GREY else None)

    # 8: wait tip (TimedTipDialog): text 1 (its width is set to the text's)
    m.layout(8, win(m, [_centred_label(m, 1, 280, 24)], 300, 44, fill=0xFF303848))

    # 9: confirm dialog (MessageDialog.showWithCallback): title strip = the window's name,
    # text 10 (title, may be empty), 11 (the question); button 1 yes (RoleSelectScene: id 1 from
    # another panel deletes the selected role), 2 no; both close the dialog (tag 1).
    m.layout(9, win(m, [
        m.label(10, 10, 6, 300, 20, '', 0xFFFFE080),
        m.label(11, 10, 30, 300, 60, ''),
        btn(m, 1, 60, 100, 80, 26, SET_GREEN, '确定', tag=b'\x01'),
        btn(m, 2, 180, 100, 80, 26, SET_GREY, '取消', tag=b'\x01')],
        320, 168, title=' '))

    # 10: message dialog (MessageDialog.showInSlot / show): the window's name is the first line,
    # text 11 the message; button 2 closes it (tag 1).
    m.layout(10, win(m, [
        m.label(11, 10, 8, 280, 50, ''),
        btn(m, 2, 110, 66, 80, 26, SET_BLUE, '确定', tag=b'\x01')],
        300, 130, title=' '))

    update_dialogs(m)
    account_screen(m)
    server_list(m)
    role_select(m)
    role_create(m)
    settings(m)
    account_settings(m)
    latency_test(m)


def _centred_label(m, id, w, h):
    """Text `id` centred in its window (align 4/4)."""
    return (m.u8(8) + m.be16(4 | 4 << 3) + m.u8(0) + m.u8(0) + m.rgb24(0xFFFFE080) + m.be16(0)
            + m.be16(0) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(0) + m.u8(5 | 1 << 4)
            + m.text('') + m.u8(0) + m.u8(0) + m.blob() + m.blob())


def account_screen(m):
    """46: register (AccountScreen): phone box 1 and picture 20 (quick signup by phone alone);
    boxes 11 account, 12 password, 13 password again, 14 phone and picture 21 (signup by the
    form); button 50 back. The screen binds the art of the unfixed list (layer bit 2 clear) and
    the background picture; the boxes' grey takes the fill's alpha, so the fill is faint."""
    rows = []
    for i, (word, pw, n) in enumerate((('帐号', False, 8), ('密码', True, 8),
                                       ('确认密码', True, 8), ('手机号', False, 11))):
        rows += [m.label(0, 16, 86 + 32 * i, 80, 26, word, layer=1),
                 box(m, 11 + i, 100, 86 + 32 * i, 200, 26, max_len=n, password=pw, digits=n == 11)]
    m.layout(46, win(m, [
        m.label(0, 16, 6, 200, 22, '注册帐号', 0xFFFFE080, layer=1),
        m.label(0, 16, 34, 80, 26, '手机号', layer=1),
        box(m, 1, 100, 34, 200, 26, max_len=11, digits=True),
        pic(m, 20, 316, 34, 90, 26, 25, '快速注册')] + rows + [
        pic(m, 21, 316, 182, 90, 26, 25, '注册'),
        btn(m, 50, 316, 226, 80, 26, SET_GREY, '返回', layer=3)],
        430, 270, fill=0x30000000, bg=30))


def group(m, id, x, y, w, h, children, layer=3, tag=b''):
    """Type 13 group (Creature) like m.group, unfilled, in the unfixed list, with a tag."""
    return (m.u8(13) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(len(children)) + m.be16(0)
            + m.be32(0) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(1)
            + m.u8(layer) + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob(tag)
            + b''.join(children))


def server_list(m):
    """2: server list (MapScene). Buttons 1-4: the recommended server's name frame, its button
    (trigger 20: log in there), load icon, status icon. Group 5: two template rows of the same
    four, ids 1-4 and 5-8 (button 2 / 6 is the server's; further rows are cloned from them; the
    tag of button 1 is the BE row step). Button 50: back to login. The screen binds the frame
    sets of the unfixed lists (layer bit 2 clear)."""
    def row(base, y):
        return [btn(m, base, 10, y, 90, 26, SET_SERVER, '服务器', layer=3,
                    tag=m.be16(34) if base == 1 else b''),
                btn(m, base + 1, 110, y, 90, 26, SET_SERVER, '选择', layer=3),
                btn(m, base + 2, 210, y + 3, 20, 20, SET_SERVER_ICON, layer=3),
                btn(m, base + 3, 236, y + 3, 20, 20, SET_SERVER_ICON, layer=3)]
    m.layout(2, win(m, [
        m.label(0, 16, 8, 200, 22, '选择服务器', 0xFFFFE080, layer=1),
        m.label(0, 16, 40, 90, 26, '推荐', layer=1),
        btn(m, 1, 110, 40, 90, 26, SET_SERVER, '推荐', layer=3),
        btn(m, 2, 210, 40, 90, 26, SET_SERVER, '进入游戏', layer=3),
        btn(m, 3, 310, 43, 20, 20, SET_SERVER_ICON, layer=3),
        btn(m, 4, 336, 43, 20, 20, SET_SERVER_ICON, layer=3),
        group(m, 5, 16, 84, 400, 110, row(1, 0) + row(5, 36)),
        btn(m, 50, 330, 214, 80, 26, SET_GREY, '返回', layer=3)],
        430, 260))


def text_pic(m, id, x, y, w, h, layer=1):
    """A picture with no image (AnimatedSprite): RoleSelectScene draws its userData text into it
    (GameView.renderText)."""
    return pic(m, id, x, y, w, h, 0, layer=layer)


def role_select(m):
    """4: role select (RoleSelectScene). Per slot i (0-3, a column on the left): frame 11+i, slot
    button 1+i (a tap selects, a second tap enters the world or opens role create), class icon
    21+i, name 31+i and level 41+i (text drawn by the screen), delete mark 51+i (shown on the
    selected role). 60: the preview (the hero's look; a tap enters the world). 50: back to the
    server list. All in the unfixed list, whose art the screen binds."""
    slots = []
    for i in range(4):
        y = 36 + 54 * i
        slots += [btn(m, 11 + i, 10, y - 3, 160, 50, SET_SLOT_FRAME, layer=1),
                  btn(m, 1 + i, 15, y, 150, 44, SET_SLOT, layer=3, normal=24),
                  btn(m, 21 + i, 20, y + 12, 20, 20, SET_CLASS_ICON, layer=1, normal=6),
                  text_pic(m, 31 + i, 46, y + 4, 110, 18),
                  text_pic(m, 41 + i, 46, y + 24, 60, 16),
                  pic(m, 51 + i, 176, y + 11, 50, 22, 56, '删除', layer=2)]
    m.layout(4, win(m, [m.label(0, 10, 8, 200, 22, '选择角色', 0xFFFFE080, layer=1)] + slots + [
        btn(m, 60, 250, 40, 160, 150, 0, '进入游戏', layer=3 | 1 << 4 | 1 << 6),
        btn(m, 50, 330, 210, 80, 26, SET_GREY, '返回', layer=3)],
        430, 260))


def role_create(m):
    """5: role create (RoleCreateScreen): choices 1 (female) and 2 (male), 11-16 the classes
    (row 1 of the choice set marks the chosen one), 20 the gender mark (its group tells the
    gender sent), 21 the name box (a tap opens the Android form), 22 the create picture,
    50 back. Unfixed list (the screen binds its art), faint fill over the back picture."""
    classes = ['职业一', '职业二', '职业三', '职业四', '职业五', '职业六']
    m.layout(5, win(m, [
        m.label(0, 16, 6, 200, 22, '创建角色', 0xFFFFE080, layer=1),
        btn(m, 20, 16, 40, 40, 40, SET_GENDER, layer=1),
        btn(m, 1, 70, 47, 70, 26, SET_CHOICE, '女', layer=3),
        btn(m, 2, 150, 47, 70, 26, SET_CHOICE, '男', layer=3)] + [
        btn(m, 11 + i, 16 + 80 * (i % 3), 96 + 34 * (i // 3), 70, 26, SET_CHOICE, c, layer=3)
        for i, c in enumerate(classes)] + [
        m.label(0, 16, 176, 60, 26, '名字', layer=1),
        box(m, 21, 80, 176, 180, 26, max_len=8),
        pic(m, 22, 280, 176, 90, 26, 59, '创建'),
        btn(m, 50, 330, 226, 80, 26, SET_GREY, '返回', layer=3)],
        430, 270, fill=0x30000000, bg=69))


def updater(m):
    """The resource update screen (ResourceUpdater.handleMessage -31), at UPDATER_LAYOUT: texts 1-4;
    group 11 with text 5, bar 6, text 7, bar 8 and text 9 (hidden until a resource download);
    button 10 reset. 0.d names the layout ("A"), so 0.d is written again with the new id."""
    m.UPDATER_LAYOUT = UPDATER_LAYOUT
    m.boot_file()
    m.layout(UPDATER_LAYOUT, m.window([
        m.label(1, 10, 8, 90, 20, ''), m.label(2, 105, 8, 90, 20, ''),
        m.label(3, 200, 8, 90, 20, ''), m.label(4, 295, 8, 90, 20, ''),
        m.group(11, 10, 36, 380, 110, [
            m.label(5, 10, 6, 360, 20, '', 0xFFFFE080),
            m.bar(6, 10, 34, 300, 18, 0xFF3CB45A),
            m.label(7, 320, 34, 50, 18, ''),
            m.bar(8, 10, 70, 300, 18, 0xFF3C78DC, layer=4),
            m.label(9, 320, 70, 50, 18, '', layer=4)], fill=0xFF2C3640),
        m.button(10, 300, 160, 90, 30, 706, '重置')], 400, 200, fill=0xFF202830))


def update_dialogs(m):
    """66: the resource download prompt (ResourceUpdater.showResUpdate): texts 1 (size left),
    2 (network), 3 (hint); 61 download, 62 quit. 0.ui (served by the file server at its top, as
    type 15 id 0, fetched when the program is outdated; ResourceUpdater.showNetworkDialog): texts 2
    (network), 3 (hint); 51 continue (asks for the program), 52 quit."""
    m.layout(66, win(m, [
        m.label(0, 10, 8, 280, 20, '发现新资源，需要下载', 0xFFFFE080),
        m.label(0, 10, 34, 60, 20, '大小'), m.label(1, 80, 34, 200, 20, ''),
        m.label(0, 10, 58, 60, 20, '网络'), m.label(2, 80, 58, 200, 20, ''),
        m.label(3, 10, 82, 280, 40, ''),
        btn(m, 61, 40, 130, 80, 26, SET_GREEN, '下载'),
        btn(m, 62, 180, 130, 80, 26, SET_GREY, '退出')], 300, 170, id=66))
    m.write('0.ui', win(m, [
        m.label(0, 10, 8, 280, 20, '游戏主程序有新版本', 0xFFFFE080),
        m.label(0, 10, 34, 60, 20, '网络'), m.label(2, 80, 34, 200, 20, ''),
        m.label(3, 10, 58, 280, 40, ''),
        btn(m, 51, 40, 110, 80, 26, SET_GREEN, '更新'),
        btn(m, 52, 180, 110, 80, 26, SET_GREY, '退出')], 300, 150, id=15))


SHOWN, TOUCH, FIXED = 1, 2, 4


def script(cmd, args=b''):
    """A script command (ScriptRunner.runCommand): BE command number, then its arguments."""
    return bytes([(cmd >> 8) & 0xFF, cmd & 0xFF]) + args


def sbtn(m, id, x, y, w, h, frames, s, tap):
    """Type 12 button whose tap runs a script (extras record kind 1 = dataOne) instead of telling
    its owner."""
    return (m.u8(12) + m.be16(0) + m.u8(0) + m.u8(0) + m.rgb24(0xFFFFFFFF) + m.be16(frames)
            + m.u8(0) + m.u8(0) + m.u8(-1) + m.u8(-1) + m.be16(x) + m.be16(y) + m.be16(w)
            + m.be16(h) + m.u8(id) + m.be32(6) + m.u8(SHOWN | TOUCH | FIXED) + m.text(s) + m.text('')
            + m.blob(m.u8(1) + m.be16(len(tap)) + tap) + m.blob())


def radio(m, id, x, y, w, h, s, group):
    """Type 11 toggle (TextLabel2, GameScene2.readButton) in radio group `group` (neighbours with
    the same group form one chain): align, u8 anchorX, u8 anchorY, u8 selected, u8 group, x, y,
    w, h, u8 id, int flags4, u8 layer, name, text, u8 kind4, u8 n + n bytes ([0] tick, [1-3] text
    colour), extras, tag."""
    return (m.u8(11) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(0) + m.u8(group)
            + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(0)
            + m.u8(SHOWN | TOUCH | FIXED) + m.text(s) + m.text(s) + m.u8(0) + m.u8(4) + m.u8(0)
            + m.rgb24(0xFFFFFF) + m.blob() + m.blob())


def grid(m, id, x, y, w, h, col_widths, cell_h=22):
    """Type 5 list (GridView, GameScene2.readList), rows added by the code: config (u8 mode,
    short cell height, u8 columns, short width each, u8 selection slots, short first selected,
    int background, ten int24 colours), x, y, w, h, u8 id, int flags4, u8 layer, name, extras,
    tag, short 0 cells, short, short."""
    colours = (m.be32(0xFF18222E) + b''.join(m.rgb24(c) for c in (
        0x506070, 0xFFE080, 0x304050, 0xE0E8F0, 0xFFFFFF, 0x3A5A80, 0x2A3A4A, 0xFFE080,
        0x607080, 0x4A70A0)))
    config = (m.u8(0) + m.be16(cell_h) + m.u8(len(col_widths))
              + b''.join(m.be16(c) for c in col_widths) + m.u8(1) + m.be16(0) + colours)
    return (m.u8(5) + m.be16(0) + m.u8(0) + m.u8(0) + m.u8(len(config)) + config
            + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h) + m.u8(id) + m.be32(0)
            + m.u8(SHOWN | TOUCH | FIXED) + m.text('') + m.blob() + m.blob() + m.be16(0)
            + m.be16(0) + m.be16(0))


def panel(m, id, x, y, w, h, children, fill=0xFF2A3A4C):
    """A type 2 window as a child (Panel: SettingsScene casts its child 10 to Panel)."""
    return (m.u8(2) + m.u8(len(children)) + m.u8(0) + m.be16(0) + m.u8(0) + m.u8(0)
            + m.be32(fill) + m.be16(0) + m.be16(x) + m.be16(y) + m.be16(w) + m.be16(h)
            + m.u8(0) + m.u8(0) + m.u8(id) + m.be32(0) + m.u8(SHOWN | TOUCH | FIXED) + m.text('')
            + m.u8(0) + m.u8(0) + m.u8(0) + m.blob() + m.blob() + b''.join(children))


def settings(m):
    """123: settings (SettingsScene, main menu 设置). Panel 10: radio pairs 1 music on / 2 off,
    3 sound on / 4 off, 5 screen kept on / 6 normal, 7-9 map detail (HintThread.moveThreshold
    column 0-2 of tileLayerSizes), text 20 the line in use. Buttons: 21 latency test, 12 close;
    scripted: 帐号 (531: change password / bind phone), 返回登录 (554 leave the world, then 558
    mode 1: back to the start screen), 退出游戏 (2: quit)."""
    rows = [('音乐', [(1, '开'), (2, '关')]), ('音效', [(3, '开'), (4, '关')]),
            ('屏幕', [(5, '常亮'), (6, '普通')]), ('地图', [(7, '低'), (8, '中'), (9, '高')])]
    children = []
    for r, (word, choices) in enumerate(rows):
        y = 6 + 28 * r
        children.append(m.label(0, 8, y, 60, 22, word))
        children += [radio(m, id, 70 + 70 * k, y, 64, 22, s, r + 1) for k, (id, s) in enumerate(choices)]
    children += [m.label(0, 8, 118, 60, 22, '线路'), m.label(20, 70, 118, 150, 22, '默认通道', 0xFFFFE080)]
    m.layout(123, win(m, [
        panel(m, 10, 10, 28, 300, 146, children),
        btn(m, 21, 320, 28, 70, 26, SET_BLUE, '测速'),
        sbtn(m, 31, 320, 62, 70, 26, SET_GOLD, '帐号', script(531)),
        sbtn(m, 32, 320, 96, 70, 26, SET_GREY, '返回登录', script(1, m.be16(0)) + script(554) + script(558, m.u8(1))),
        sbtn(m, 33, 320, 130, 70, 26, SET_RED, '退出游戏', script(2)),
        btn(m, 12, 320, 182, 70, 26, SET_GREY, '关闭')], 400, 220, title='设置'))


def account_settings(m):
    """73: change password / bind phone (AccountSettingsScreen, script 531). Group 1: boxes 1 old
    password, 2 new, 3 new again, 4 phone; 10 confirm, 11 cancel. 104: shown while the change is
    sent. Group 2 (hidden until the server answers): text 1, 11 close."""
    rows = [('原密码', 1, True, 8), ('新密码', 2, True, 8), ('确认密码', 3, True, 8), ('手机号', 4, False, 11)]
    boxes = []
    for i, (word, id, pw, n) in enumerate(rows):
        boxes += [m.label(0, 6, 4 + 30 * i, 80, 24, word),
                  box(m, id, 90, 4 + 30 * i, 180, 24, max_len=n, password=pw, digits=n == 11)]
    m.layout(73, win(m, [
        group(m, 1, 10, 28, 340, 160, boxes + [
            btn(m, 10, 60, 126, 80, 26, SET_GREEN, '确定'),
            btn(m, 11, 200, 126, 80, 26, SET_GREY, '取消')], layer=SHOWN | TOUCH | FIXED),
        m.label(104, 10, 196, 300, 20, '正在提交...', 0xFFFFE080, layer=FIXED),
        group(m, 2, 10, 28, 340, 160, [
            m.label(1, 10, 20, 320, 40, '设置完成'),
            btn(m, 11, 130, 100, 80, 26, SET_BLUE, '确定')], layer=TOUCH | FIXED)],
        360, 250, title='帐号设置'))


def latency_test(m):
    """47: latency test (LatencyTestScreen, settings 21): texts 1 the line in use, 2 the fastest,
    3 the chosen one; list 4 (line, delay) whose tap chooses a line; 5 shown while testing;
    pictures 10 start (asks first) and 11 save the chosen line."""
    m.layout(47, win(m, [
        m.label(0, 10, 26, 60, 20, '当前'), m.label(1, 70, 26, 120, 20, '---', 0xFFFFE080),
        m.label(0, 200, 26, 60, 20, '最快'), m.label(2, 260, 26, 120, 20, '---', 0xFFFFE080),
        grid(m, 4, 10, 52, 300, 120, [150, 150]),
        m.label(0, 10, 180, 60, 20, '选择'), m.label(3, 70, 180, 120, 20, '---', 0xFFFFE080),
        btn(m, 5, 320, 52, 70, 26, SET_GREY, '测速中', layer=FIXED),
        pic(m, 10, 320, 100, 90, 26, 25, '开始测速', layer=SHOWN | TOUCH | FIXED),
        pic(m, 11, 320, 140, 90, 26, 25, '保存', layer=SHOWN | TOUCH | FIXED)],
        420, 220, title='线路测速'))
