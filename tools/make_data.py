#!/usr/bin/env python3
"""Writes every packed data file the MIDlet opens into src/main/resources/.

Run from anywhere:  python3 tools/make_data.py

All content is placeholder data made from the readable definitions below: blank sprite sheets
(flat coloured rectangles, one colour per sheet), silent MIDI files, text pages whose strings are
their own page and index ("1:36"), rule tables and twelve small levels.

Container (GameCanvas.openDataFile/readEntry): an LZMA "alone" stream whose header carries the
real unpacked size (the decoder sizes its output from it). Unpacked: a count byte N, N
little-endian u32 offsets, then the data; entry i is off[i]..off[i+1], so there are N-1 entries.
An empty entry reads as null, so every entry here holds data.

Sprite layout (little-endian), as the Sprite class reads it:
  u8 P palettes, u8 C colours per palette, P*C ARGB u32,
  u16 M modules, M x (u8 w, u8 h),
  u16 F frame-modules, F x (u8 module, s8 ox, s8 oy, u8 flags),
  u16 N frames, N x u16 frame-module count (frame 0 starts at frame-module 0, consecutive),
  u16 A anims, A x u8 aframe count, then every aframe as (u8 frame, u8 time),
  u8 pixel encoding = 0: no pixels, every module is a flat rectangle of its palette's colour 0.
"""
import colorsys
import lzma
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
MAX_PACKED = 51200          # GameCanvas reads at most this many packed bytes
LEVELS = range(1, 13)


# ------------------------------------------------------------------------------------------------
# Container
# ------------------------------------------------------------------------------------------------

def pack(entries):
    """Count byte, u32 offsets, data."""
    assert 1 <= len(entries) <= 254
    for e in entries:
        assert len(e) > 0, 'an empty entry would read as null'
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    head = bytes([len(offsets)]) + b''.join(struct.pack('<I', o) for o in offsets)
    return head + b''.join(entries)


def write(name, entries):
    raw = pack(entries)
    packed = bytearray(lzma.compress(raw, format=lzma.FORMAT_ALONE))
    packed[5:13] = struct.pack('<Q', len(raw))   # real unpacked size instead of -1
    assert len(packed) < MAX_PACKED, name
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(packed)
    print('%-4s %3d entries %7d bytes unpacked %6d packed' % (name, len(entries), len(raw), len(packed)))


# ------------------------------------------------------------------------------------------------
# Sprites
# ------------------------------------------------------------------------------------------------

def argb(h, s, v):
    """Opaque ARGB colour from hue (degrees), saturation and value (0..1)."""
    r, g, b = colorsys.hsv_to_rgb((h % 360) / 360.0, s, v)
    return 0xFF000000 | int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


def sprite(palettes, modules, frames, anims=None):
    """palettes: list of colour lists; modules: [(w, h)]; frames: [[(module, ox, oy, flags)]];
    anims: [[(frame, time)]], by default one anim per frame (anim a shows frame a, time 1)."""
    if anims is None:
        anims = [[(f, 1)] for f in range(len(frames))]
    out = struct.pack('<BB', len(palettes), len(palettes[0]))
    out += b''.join(struct.pack('<I', c) for pal in palettes for c in pal)
    out += struct.pack('<H', len(modules)) + b''.join(struct.pack('<BB', w, h) for w, h in modules)
    fms = [fm for fr in frames for fm in fr]
    out += struct.pack('<H', len(fms)) + b''.join(struct.pack('<BbbB', *fm) for fm in fms)
    out += struct.pack('<H', len(frames)) + b''.join(struct.pack('<H', len(fr)) for fr in frames)
    out += struct.pack('<H', len(anims)) + bytes(len(a) for a in anims)
    out += b''.join(struct.pack('<BB', f, t) for a in anims for f, t in a)
    return out + b'\x00'


def place(w, h, anchor):
    """(ox, oy) of a w x h module for an anchor: 'tl' top-left, 'c' centre, 'bl' bottom-left,
    or explicit (ox, oy)."""
    if anchor == 'tl':
        return 0, 0
    if anchor == 'c':
        return -(w // 2), -(h // 2)
    if anchor == 'bl':
        return 0, -h
    return anchor


def sheet(colours, parts, pick=None):
    """Generic sheet: 256 frames and 256 anims of one aframe each (anim a = frame a, time 1).
    parts: list of (w, h, anchor); pick(frame) gives the part a frame shows, part 0 by default.
    Palettes: one per colour in colours."""
    modules = [(w, h) for w, h, _ in parts]
    frames = []
    for f in range(256):
        p = pick(f) if pick else 0
        w, h, anchor = parts[p]
        ox, oy = place(w, h, anchor)
        frames.append([(p, ox, oy, 0)])
    return sprite([[c] for c in colours], modules, frames)


def sides(hue):
    """Four palettes of one hue (bright to dark), for sheets drawn per side."""
    return [argb(hue, 0.75, v) for v in (1.0, 0.8, 0.6, 0.45)]


def font(colours, space, glyph, spacing=1):
    """Font: frame 0 holds 256 frame-modules, glyph g = frame-module g. Module 0 is the space cell
    (width = space advance, height = font height), module 1 the glyph box. Frame-module 0's ox is
    the character spacing and its oy the baseline lift."""
    frame0 = [(0, spacing, 0, 0)] + [(1, 0, 0, 0)] * 255
    return sprite([[c] for c in colours], [space, glyph], [frame0], [[(0, 1)]])


def terrain(colours):
    """Tile sheet: frame t = tile t, 24x24. Tile 1 (blocked) is four blocks, so it shows apart
    from the full tiles even though every module has the same colour."""
    blocks = [(1, 0, 0, 0), (1, 13, 0, 0), (1, 0, 13, 0), (1, 13, 13, 0)]
    frames = [blocks if t == 1 else [(0, 0, 0, 0)] for t in range(256)]
    return sprite([[c] for c in colours], [(24, 24), (11, 11)], frames)


def fog_masks(colour):
    """/dd10 entry 0: frame m (1..14) darkens the edges whose neighbour is fogged
    (fogBorderMask bits: 1 below, 2 above, 4 left, 8 right); other frames are one small square."""
    strips = {1: (0, 0, 18), 2: (0, 0, 0), 4: (1, 0, 0), 8: (1, 18, 0)}   # bit: (module, ox, oy)
    frames = []
    for f in range(256):
        fr = [(m, ox, oy, 0) for bit, (m, ox, oy) in sorted(strips.items()) if f < 16 and f & bit]
        frames.append(fr or [(2, 9, 9, 0)])
    return sprite([[colour]], [(24, 6), (6, 24), (6, 6)], frames)


def cursor(colour):
    """/dd5 entries 6 and 7: modules 0-4 are the hero portraits (built one by one for heroes
    present), module 5 a corner mark; frames 0-4 show portrait i, the others four corners of a
    24x24 cell."""
    corners = [(5, 0, 0, 0), (5, 20, 0, 0), (5, 0, 20, 0), (5, 20, 20, 0)]
    frames = [[(f, 0, 0, 0)] if f < 5 else corners for f in range(256)]
    return sprite([[colour]], [(24, 24)] * 5 + [(4, 4)], frames)


UNIT = (16, 20, (4, 2))             # units stand inside their 24x24 tile
BUILDING = (40, 40, (4, -8))         # buildings on a 2x2 footprint, a little taller than it
PLATE = (48, 48, 'tl')               # ground plate under a building slot (/dd3 entry 0 frames 0, 4, 5)
MINE_PART = (16, 12, 'c')            # mine parts drawn at the footprint centre (frames 1-3)
PROP = (20, 20, (8, 2))              # props are drawn 6 px left of their tile
DECOR = (16, 16, (4, 4))             # decorations stay under 24 px so they cover one tile


def building_sheet(hue):
    return sheet([argb(hue, 0.6, 0.85)], [BUILDING])


def sprites_dd1_dd2(hue0):
    """Unit sheets: /dd1 0-6 (sets 0-6) and /dd2 0-8 (sets 7-15); four side palettes each."""
    return [sheet(sides(hue0 + 12 * i), [UNIT]) for i in range(9)]


# ------------------------------------------------------------------------------------------------
# Sounds: a silent format-0 MIDI file (tempo, one beat of rest, end of track)
# ------------------------------------------------------------------------------------------------

def silent_midi():
    track = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,    # tempo 500000 us per beat
                   0x60, 0xFF, 0x2F, 0x00])                     # 96 ticks of rest, end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(track)) + track)


# ------------------------------------------------------------------------------------------------
# Text (/t0): each string is its page and index; strings end with a 0 byte; the offset table is a
# u16 count and then, per string, the u16 offset just past its terminator (GameCanvas.setTextPage)
# ------------------------------------------------------------------------------------------------

PAGE_SIZES = {0: 10, 1: 256, 2: 256, 3: 60, 4: 20, 5: 100, 6: 20, 7: 40}   # 7: hints use up to 38
# Strings drawn right after setTextParam(0, n) (painter): page 2 string 3 (cost), 4 (supply) and
# the counted messages 45, 47, 51, 53. drawTextBlock expands %n to the next number.
PERCENT_N = {2: {3, 4, 45, 47, 51, 53}}


def text_page(page):
    data, ends = b'', []
    for i in range(PAGE_SIZES[page]):
        s = '%d:%d' % (page, i)
        if i in PERCENT_N.get(page, ()):
            s += ' %n'
        data += s.encode('ascii') + b'\x00'
        ends.append(len(data))
    assert len(data) < 0x10000
    table = struct.pack('<H', len(ends)) + b''.join(struct.pack('<H', e) for e in ends)
    return [data, table]


# ------------------------------------------------------------------------------------------------
# Rule tables (/g1 entry 4, LevelScreen.parseRuleTables). Record: u8 L (words), u16 word0 (low
# byte = type), two skipped words, then L-3 little-endian columns.
# ------------------------------------------------------------------------------------------------

def rule(rtype, cols):
    words = [rtype, 0, 0] + list(cols)
    return bytes([len(words)]) + b''.join(struct.pack('<h', w) for w in words)


def unit_type(t):
    """Type-2 record, 30 columns. Side 0 owns types 0-29, side 1 types 30-59 (the same list +30):
    k = 0 mine, 1-10 units (1-7 trainable), 11-15 heroes, 16 hero hall, 17-20 buildings,
    21-22 towers, 23-29 buildings."""
    side, k = divmod(t, 30)
    hero, tower = 11 <= k <= 15, k in (21, 22)
    unit = 1 <= k <= 15
    c = [0] * 30
    c[0] = t
    c[1] = 1000 if k == 0 else 150 if hero else 60 if unit else 200 if tower else 300   # max HP
    c[2] = 20 if tower else 6                    # ticks per step (units), fire delay (towers)
    c[3] = 15 if hero else 8 if unit else 10 if tower else 0                     # attack
    c[4] = 22 if unit else 36                    # sprite height above the tile (status icon)
    c[5] = 1                                     # armour
    c[6] = 2 if k in (3, 4) else 1               # attack range (tiles)
    c[15] = 1 if unit else 4 if k in (17, 18, 19) else 0   # supply used (units) / given (houses)
    c[16] = 0 if k == 0 else 100 if hero or tower else 50 if unit else 150   # cost
    c[17] = 10 if k == 0 else 0                  # income
    c[19] = 4 if tower else 0                    # tower range (tiles)
    # sheet: units use unitSheets 0 (side 0) or 7 (side 1); buildings (the hall too) buildingSheets 1 or 2; mine buildingSheets 0
    c[20] = (0 if side == 0 else 7) if unit else 0 if k == 0 else 1 + side
    c[21] = k % 5                                # variant (spriteUsed needs < 5)
    c[22] = 30 if hero else 20 if unit else 40   # training / building time (ticks, not 0)
    c[23] = 5 if hero or tower else 4 if unit else 3   # sight radius
    c[24] = 1 if k == 5 else 0                   # splash radius
    c[25:28] = [3 * side, 3 * side + 1, 3 * side + 2]  # upgrade ids offered by a building
    return rule(2, c)


def skill(s):
    """Type-14 record (skills / spell effects), 16 columns; ids 0-19 (the code casts 13, 17, 18)."""
    c = [0] * 16
    c[0] = s                                     # text id (page 2: name 0x49+s, text 0x38+s)
    c[1] = s % 5                                 # target kind 0-4
    c[3] = 100                                   # duration (ticks)
    c[4] = 2                                     # radius
    c[5] = s % 3                                 # effect mode 0/1/2
    c[7] = 10                                    # amount
    c[8] = 0                                     # amount mode: absolute
    c[9] = 3                                     # unit-type column the effect changes (attack)
    c[10] = 0                                    # overlay animation on
    c[11] = 16                                   # overlay anim in /dd10 entry 4
    c[12] = 20                                   # mana cost
    c[13] = -1
    c[14] = s                                    # icon frame
    c[15] = s % 4                                # status icon (anim 18+n of /dd10 entry 4)
    return rule(14, c)


def hero_stats(h):
    """Type-16 record per hero 0-9, 16 columns: col 7 HP per level, cols 8-15 (skill, level)."""
    c = [0] * 16
    c[0] = h
    c[7] = 10
    c[8:16] = [h, 1, (h + 10) % 20, 3, 0, 99, 0, 99]   # two skills, at levels 1 and 3
    return rule(16, c)


def upgrade(u):
    """Type-17 record per upgrade 0-5 (0-2 side 0, 3-5 side 1), 10 columns: 7, 8 required
    building types (the levels' workshop 17 and barracks 19), 9 price."""
    side = u // 3
    c = [0] * 10
    c[0] = u
    c[7], c[8] = 17 + 30 * side, 19 + 30 * side
    c[9] = 100 + 50 * (u % 3)
    return rule(17, c)


def rules():
    return (b''.join(unit_type(t) for t in range(60)) + b''.join(skill(s) for s in range(20)) +
            b''.join(hero_stats(h) for h in range(10)) + b''.join(upgrade(u) for u in range(6)))


# ------------------------------------------------------------------------------------------------
# Levels (/l1../l12): 0 tiles, 1 width and height, 2 flip flags, 3 records
# (LevelScreen.parseMapData: u8 L, then L little-endian words, word 0 = type = column 0).
# ------------------------------------------------------------------------------------------------

W = H = 16
ROCKS = {(8, 6), (9, 6), (8, 7), (9, 7)}         # tile 1 (blocked) in the middle of the map


def rec(cols):
    return bytes([len(cols)]) + b''.join(struct.pack('<h', c) for c in cols)


def unit(x, y, utype, side, hero=-1, tag=-1):
    """Type 3, 24 columns: px position, type, side, HP 0 (= type max), facing 4, hero slot, tag."""
    c = [0] * 24
    c[0:7] = [3, x * 24, y * 24, utype, side, 0, 4]
    c[14], c[15] = hero, tag
    return rec(c)


def level(k):
    s = 0 if k <= 10 else 1                      # player side: 0 for levels 1-10, 1 for 11-12
    e = 1 - s
    ps, es = 30 * s, 30 * e                      # first unit type of each side
    hero = 5 * s                                 # hero slot 0 (side 0) or 5 (side 1)
    flags = [0, 0, 1, 1, 1, 1, 1, 1]             # stageFlags 0, 1 enabled (0), the rest off (-1)
    hero_levels = [1 if h == hero else 0 for h in range(10)]
    records = [
        # the player's hero: tile (3,4), first hero type of the side, hero slot, tag 1
        unit(3, 4, ps + 11, s, hero=hero, tag=1),
        # settings (after the hero, so its level applies): gold 300, camera centre (120,144),
        # focus on the hero, stage flags, terrain palette (k-1)%4, hero levels
        rec([8, 0, 0, 0, 300, 120, 144, hero] + flags + [(k - 1) % 4] + hero_levels),
        # the player's units: two of type 1 and one of type 2, tag 1
        unit(2, 5, ps + 1, s, tag=1),
        unit(4, 5, ps + 1, s, tag=1),
        unit(3, 6, ps + 2, s, tag=1),
        # the enemy's units: tag 2, in the far corner, twice the player's
        unit(12, 11, es + 1, e, tag=2),
        unit(13, 12, es + 1, e, tag=2),
        unit(11, 13, es + 2, e, tag=2),
        unit(14, 11, es + 1, e, tag=2),
        unit(12, 13, es + 1, e, tag=2),
        unit(14, 13, es + 2, e, tag=2),
        # prop: tile (13,3), sprite set 6 (/dd6 entry 6), anim 0, static, 1x1, no HP, id 1, neutral
        rec([4, 13 * 24, 3 * 24, 6, 0, 0, 1, 1, 0, 1, 3, 0]),
        # building slot: the player's built workshop (type 17 of the side: upgrades, supply) on
        # tiles (2..3, 9..10)
        rec([5, 2 * 24, 9 * 24, ps + 17, s, 0, 0, 0, 0, 0]),
        # building slot: the player's built barracks (type 19 of the side: trains unit types 2 and,
        # once tech 5 is researched, 3) on tiles (2..3, 12..13)
        rec([5, 2 * 24, 12 * 24, ps + 19, s, 0, 0, 0, 0, 0]),
        # building slot: the player's mine (type 0) on tiles (6..7, 9..10)
        rec([5, 6 * 24, 9 * 24, 0, s, 0, 0, 0, 0, 0]),
        # decoration: px (240,48), static, set 9 (/dd7 entry 9), frame 0, visible, id 1
        rec([10, 240, 48, 0, 9, 0, 1, 1]),
    ] + ([
        # level 1 only: building slot, the player's hero hall (type 16: brings back fallen heroes)
        # on tiles (5..6, 12..13)
        rec([5, 5 * 24, 12 * 24, ps + 16, s, 0, 0, 0, 0, 0]),
    ] if k == 1 else []) + [
        # objective 0: state 0 (open), text 0 of page 7
        rec([13, 0, 0, 0, 0, 0, 0, 0]),
        # condition, group 0: kind 8, enemy tag 2 alive, inverted = all dead -> event 1, once
        rec([12, 0, 0, 8, 0, 0, 2, -1, -1, 1, 1, -1, 1, 0, 0]),
        # condition, group 1: kind 8, player tag 1 alive, inverted = all dead -> event 2, once
        rec([12, 0, 0, 8, 1, 0, 1, -1, -1, 2, 1, -1, 1, 0, 0]),
        # action: on event 1, kind 1 end the level with p5 = 0 (victory) after 15 ticks
        rec([9, 0, 0, 1, 1, 0, 0, 0, 0, 15, -1]),
        # action: on event 2, kind 1 end the level with p5 = 1 (defeat) after 15 ticks
        rec([9, 0, 0, 1, 2, 1, 0, 0, 0, 15, -1]),
        # action: armed at start (state 0), kind 12 speech bubble on the hero, text 1 of page 7,
        # 60 ticks, after 5 ticks (event 3 is never raised)
        rec([9, 0, 0, 12, 3, 0, hero, 1, 60, 5, 0]),
    ]
    tiles = bytes(1 if (x, y) in ROCKS else 0 for y in range(H) for x in range(W))
    flips = bytes((W * H) >> 2)                  # 2 bits per tile, no flips
    return [tiles, bytes([W, H]), flips, b''.join(records)]


# ------------------------------------------------------------------------------------------------
# Files
# ------------------------------------------------------------------------------------------------

def main():
    os.makedirs(OUT, exist_ok=True)
    gray = argb(0, 0, 0.5)

    # /dd12 0: splash logo, drawn centred from its bounding box
    write('dd12', [sheet([argb(45, 0.8, 0.9)], [(120, 48, 'tl')])])

    # /dd8 0-4: sound slots 0-4 (0 defeat, 1 menu music, 2/3 level music, 4 victory);
    # /dd9 0-13: sound slots 5-18 (effects)
    write('dd8', [silent_midi()] * 5)
    write('dd9', [silent_midi()] * 14)

    # /t0: 0-13 pages 0, 1, 4, 2, 5, 6, 3 as (strings, offsets) pairs, in loadTextPages's order;
    # 14+2(k-1), 15+2(k-1): page 7 of level k
    t0 = []
    for page in (0, 1, 4, 2, 5, 6, 3):
        t0 += text_page(page)
    for k in LEVELS:
        t0 += text_page(7)
    write('t0', t0)

    # /g0: 0 character map (identity), 1 font 0 (two palettes), 2 font 1, 3 font 3 (titles)
    write('g0', [bytes(range(256)),
                 font([0xFFFFFFFF, argb(55, 0.9, 1.0)], (3, 8), (5, 8)),
                 font([argb(190, 0.3, 1.0)], (2, 6), (4, 6)),
                 font([argb(30, 0.9, 1.0)], (4, 11), (7, 11))])

    # /dd11: 0 menu markers, 1 title art, 2 logo, 3 menu/loading background, 4 highlights and
    # arrows, 5 in-game menu backdrop (the full-screen ones are drawn at their centre 88,104)
    write('dd11', [sheet([argb(50, 1.0, 1.0)], [(8, 8, 'c')]),
                   sheet([argb(220, 0.6, 0.35)], [(176, 208, 'c')]),
                   sheet([argb(35, 0.8, 0.8)], [(120, 40, 'c')]),
                   sheet([argb(270, 0.5, 0.3)], [(176, 208, 'c')]),
                   sheet([argb(25, 1.0, 1.0)], [(8, 8, 'c')]),
                   sheet([argb(0, 0, 0.25)], [(160, 150, 'c')])])

    # /dd5: 0 interface (soft keys 135/136 bottom-left anchored, the rest small squares),
    # 1 panels and icons (panel edges 3-7 and 16 are bars centred on their point), 2 unused,
    # 3 HUD, 4-5 unused, 6 cursor and portraits for side 1, 7 the same for side 0
    write('dd5', [sheet([argb(120, 0.5, 1.0)], [(10, 10, 'tl'), (12, 8, 'bl')],
                        lambda f: 1 if f in (135, 136) else 0),
                  sheet([argb(0, 0, 0.75)], [(12, 12, 'tl'), (150, 3, 'c')],
                        lambda f: 1 if f in (3, 4, 5, 6, 7, 16) else 0),
                  sheet([gray], [(12, 12, 'tl')]),
                  sheet([argb(240, 0.4, 0.65)], [(16, 16, 'tl')]),
                  sheet([gray], [(12, 12, 'tl')]),
                  sheet([gray], [(12, 12, 'tl')]),
                  cursor(argb(0, 0.6, 1.0)),
                  cursor(argb(180, 0.6, 1.0))])

    # /g1: 0 terrain sheet A (levels 1-7, 9), 1 its tile -> occupancy bytes, 2 terrain sheet B
    # (levels 8, 10-12), 3 its occupancy bytes, 4 rule records. Four palettes per sheet: the
    # level's settings record picks one. Occupancy: tile 0 walkable (0), tile 1 blocked (1).
    occupancy = bytes([0, 1] + [0] * 254)
    write('g1', [terrain([argb(h, 0.6, 0.55) for h in (100, 120, 80, 140)]), occupancy,
                 terrain([argb(h, 0.5, 0.6) for h in (35, 25, 45, 15)]), occupancy,
                 rules()])

    # /dd1 0-6: unit sheets 0-6 (blue hues); /dd2 0-8: unit sheets 7-15 (red hues)
    write('dd1', sprites_dd1_dd2(200)[:7])
    write('dd2', sprites_dd1_dd2(350))

    # /dd3 0-3: building sheets F0-F3. F0 also holds the ground plates (frames 0, 4, 5) and the
    # mine parts (frames 1-3). /dd4 0-2: building sheets F17-F19
    write('dd3', [sheet([argb(50, 0.7, 0.7)], [BUILDING, PLATE, MINE_PART],
                        lambda f: 1 if f in (0, 4, 5) else 2 if f in (1, 2, 3) else 0),
                  building_sheet(225), building_sheet(5), building_sheet(170)])
    write('dd4', [building_sheet(h) for h in (280, 300, 320)])

    # /dd6 0-19: prop sheets (browns); /dd7 0-19: decoration sheets (yellow-greens)
    write('dd6', [sheet([argb(20 + 2 * i, 0.7, 0.45 + 0.02 * i)], [PROP]) for i in range(20)])
    write('dd7', [sheet([argb(70 + 3 * i, 0.6, 0.8)], [DECOR]) for i in range(20)])

    # /dd10: 0 fog edges, 1 unused, 2 damage overlays, 3 projectiles, 4 markers (frames < 18,
    # inside the tile) and status icons/sparkles (18+, centred)
    write('dd10', [fog_masks(argb(0, 0, 0.1)),
                   sheet([argb(180, 1.0, 1.0)], [(12, 12, 'tl')]),
                   sheet([argb(15, 1.0, 1.0)], [(10, 10, (19, -10))]),
                   sheet([argb(60, 1.0, 1.0)], [(4, 4, 'c')]),
                   sheet([argb(300, 1.0, 1.0)], [(8, 8, (8, 8)), (8, 8, 'c')],
                         lambda f: 0 if f < 18 else 1)])

    # /l1../l12: the same layout; levels 11 and 12 are played by side 1
    for k in LEVELS:
        write('l%d' % k, level(k))


if __name__ == '__main__':
    main()
