"""Account area (start, login, register, server list, roles, settings): layouts and art.

Run through tools/make_assets.py, which calls build(m). Only the controls the screens look up or
bind, with the ids they use (ResourceUpdater, TimedTipDialog, MessageDialog, MapScene,
RoleSelectScene, RoleCreateScreen, AccountScreen, AccountSettingsScreen, SettingsScene,
LatencyTestScreen). Ranges: frame sets 710-799, image packs 2-6 (image ids 20-69).
"""

# frame sets: plain button faces
SET_BLUE, SET_GREEN, SET_RED, SET_GREY, SET_GOLD = 710, 711, 712, 713, 714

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
    # pack 2: 20-24 button faces blue, green, red, grey, gold
    m.image_pack(2, [png(80, 26, (50, 90, 200)), png(80, 26, (40, 150, 70)),
                     png(80, 26, (190, 60, 60)), png(80, 26, (110, 110, 120)),
                     png(80, 26, (200, 150, 40)),
                     png(90, 26, (235, 215, 150))])      # 25 light picture button
    # pack 3: 30 register screen back (its edit boxes take the window fill's alpha over it)
    m.image_pack(3, [png(430, 270, (34, 48, 63))])
    for fid, image in ((SET_BLUE, 20), (SET_GREEN, 21), (SET_RED, 22), (SET_GREY, 23),
                       (SET_GOLD, 24)):
        m.solid_set(fid, image, 80, 26)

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

    account_screen(m)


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
        m.label(0, 16, 34, 80, 26, '手机号', layer=1),
        box(m, 1, 100, 34, 200, 26, max_len=11, digits=True),
        pic(m, 20, 316, 34, 90, 26, 25, '快速注册')] + rows + [
        pic(m, 21, 316, 182, 90, 26, 25, '注册'),
        btn(m, 50, 316, 226, 80, 26, SET_GREY, '返回', layer=3)],
        430, 270, title='注册帐号', fill=0x30000000, bg=30))
