"""Writes the course and sprite resources in their plainest working form:
src/main/resources/lw, ts, sk and obj (see /work/shared/design/resources.md, sections 2-5 and 9).

Run from the repository root: python3 tools/level_data.py

Images are blank placeholders padded to the exact byte length the code passes, except a few
plain filled shapes (ground tiles, the rider, its shadow, the collectible and the goal post).
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from gamedata import (png, bank, image_frame, marker_frame, u16, LEVEL_TITLE_BASE,  # noqa: E402
                      LEVEL_MESSAGE_BASE, LEVEL_PASS_TEXT, LEVEL_FAIL_TEXT)

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def s16(value):
    return struct.pack('<h', value)


def place(buf, offset, data, limit):
    """Copies data into buf at offset and checks it ends at or before limit."""
    end = offset + len(data)
    assert end <= limit, 'region at %d ends at %d, past %d' % (offset, end, limit)
    buf[offset:end] = data


def blank(size=None, w=1, h=1):
    return png(w, h, size=size, fill=0)


# --------------------------------------------------------------------------------------------
# /lw: blocks, collision table, masks, level rows, layout rows
# --------------------------------------------------------------------------------------------

# Surface layers (layerOrder): 8 is the back lane, then 4, 6, 10, 14 toward the viewer. Lane 5
# (layer index 0) is never a riding lane and gets no surface. The rider starts on lane 6.
LANES = [8, 4, 6, 10, 14]
GROUND = 1          # surface type (collision bits 10-13): 1 = plain ground
FLAT_MASK = 0       # mask 0: surface on the top pixel row of a 5 px quarter
SLOPE_MASK = 1      # mask 1: rising 1 px per px to the right inside a quarter


def entry(lane, mask):
    return GROUND << 10 | lane << 6 | mask


def collision_table():
    cells = [[0, 0, 0, 0] for _ in range(117)]
    for k, lane in enumerate(LANES):
        # cells 1..5: flat lane surface on the cell's top edge
        cells[1 + k] = [entry(lane, FLAT_MASK)] * 4
        # cells 6..10: 45-degree up slope; the left half lies in the bottom quarter, the right
        # half in the top quarter (entries: 0 left-top, 1 right-top, 2 left-bottom, 3 right-bottom)
        e = entry(lane, SLOPE_MASK)
        cells[6 + k] = [0, e, e, e]
    # cell 116 ("below the front block") stays all zero: no surface
    return b''.join(struct.pack('<H', v) for c in cells for v in c)


def masks():
    out = []
    for i in range(9):
        if i == SLOPE_MASK:
            m = 1 << 3 | 1 << 6 | 1 << 9 | 1 << 12   # column offsets 3, 2, 1, 0
        elif i == 2:
            m = 1 << 15 | 1 << 10 | 1 << 5 | 1 << 0  # column offsets 0, 1, 2, 3
        else:
            m = 0xF000                              # column offsets 0, 0, 0, 0
        out.append(struct.pack('>H', m))
    return b''.join(out)


# front tiles (tileset 0, 12 per row, 10x10)
T_ROAD_TOP, T_ROAD, T_DIRT, T_RAMP = 0, 1, 2, 3
SKY = 255
BLOCK_H = 10


def front_block(columns):
    """columns: list of ('flat', row) or ('slope', row); row is where lane 8's cell is."""
    w = len(columns)
    tiles = [[SKY] * w for _ in range(BLOCK_H)]
    coll = [[0xff] * w for _ in range(BLOCK_H)]
    for c, (kind, top) in enumerate(columns):
        for r in range(top, BLOCK_H):
            k = r - top
            if k == 0:
                tiles[r][c] = T_RAMP if kind == 'slope' else T_ROAD_TOP
            elif k < len(LANES):
                tiles[r][c] = T_ROAD
            else:
                tiles[r][c] = T_DIRT
            if k < len(LANES):
                coll[r][c] = (6 if kind == 'slope' else 1) + k
    flat = lambda rows: bytes(v for row in rows for v in row)  # noqa: E731
    return bytes([w, BLOCK_H]) + flat(tiles) + flat(coll)


FLAT, RAMP, DROP = 0, 1, 2
FRONT_WIDTHS = {FLAT: 10, RAMP: 4, DROP: 2}


def front_blocks():
    blocks = [
        front_block([('flat', 1)] * 10),                                           # 0 flat
        front_block([('flat', 3), ('slope', 2), ('slope', 1), ('flat', 1)]),        # 1 ramp up 20 px
        front_block([('flat', 1), ('flat', 3)]),                                   # 2 drop 20 px
    ]
    while len(blocks) < 79:
        blocks.append(bytes([1, 1, SKY, 0xff]))                                    # unused filler
    return b''.join(blocks)


# back tiles (tilesets 1 and 2)
B_HILL, B_CLOUD = 0, 1
BACK_W, BACK_H = 10, 5


def back_block(variant):
    rows = [[SKY] * BACK_W for _ in range(BACK_H)]
    if variant == 0:
        rows[0][2] = rows[0][3] = B_CLOUD
        for r, (a, b) in zip((2, 3, 4), ((4, 6), (3, 7), (0, 10))):
            for c in range(a, b):
                rows[r][c] = B_HILL
    else:
        rows[1][6] = rows[1][7] = B_CLOUD
        for c in range(BACK_W):
            rows[4][c] = B_HILL
        rows[3][1] = rows[3][2] = B_HILL
    tiles = bytes(v for row in rows for v in row)
    return bytes([BACK_W, BACK_H]) + tiles + bytes(1 + ((BACK_W * BACK_H - 1) >> 2))


def back_blocks():
    blocks = [back_block(0), back_block(1)]
    while len(blocks) < 85:
        blocks.append(bytes([1, 1, SKY, 0]))
    return b''.join(blocks)


def layout(key, tricks):
    """A course: flat start, `tricks` times (ramp, flat top, drop, flat), flat run-out."""
    front = [FLAT, FLAT, FLAT]
    for _ in range(tricks):
        front += [RAMP, FLAT, DROP, FLAT]
    front += [FLAT, FLAT, FLAT]
    cells = sum(FRONT_WIDTHS[b] for b in front)
    assert cells <= 600
    # x (px) where each flat run after a drop begins: respawn targets
    flat_starts, x = [0], 0
    for prev, b in zip([None] + front, front):
        if b == FLAT and prev == DROP:
            flat_starts.append(x)
        x += FRONT_WIDTHS[b] * 10
    back = [(i % 2, 0) for i in range((cells + 20) // BACK_W + 1)]
    assert len(back) * BACK_W <= 600
    goal_x = cells * 10 - 200
    # decor: the goal post (group 0 of the /obj decor bank), drawn from its top-left corner;
    # lane 8 is back at y 230 at the end of every course
    decor = [(goal_x, 230 - 36, 0)]
    row = bytes([key, len(decor)])
    row += b''.join(s16(x) + s16(y) + struct.pack('b', t) for x, y, t in decor)
    row += bytes([len(front)]) + bytes(front)
    row += bytes([len(back)]) + b''.join(bytes([b, s & 0xff]) for b, s in back)
    return row, cells, flat_starts


LAYOUT_TRICKS = [1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4]   # layout keys 1..11
LEVEL_KEYS = list(range(1, 13)) + list(range(100, 106))


def level_row(index, key, next_key, layout_key, cells, flat_starts):
    length = cells * 10
    row = bytes([key, layout_key, next_key & 0xff]) + s16(LEVEL_TITLE_BASE + index)
    # readBanks: respawn banks; a crash anywhere in a bank puts the rider back on flat ground at
    # the bank's target (the start, then 20 px into each flat run after a drop)
    banks = [(0, 60)] + [(x, x + 20) for x in flat_starts[1:]]
    row += bytes([len(banks)])
    for i, (first, target) in enumerate(banks):
        last = banks[i + 1][0] - 1 if i + 1 < len(banks) else length
        row += s16(first) + s16(last) + s16(target)
    # readEntries, on the rider's lane (layer index 3 = lane 6): snapshot spots on the first flat
    # run and on the first ramp's top (ridden through, 12 px above ground; dir bit 0 gives flag 8)
    # and a collectible above the first drop (reached by a jump)
    first_ramp = 30 * 10
    entries = [(200, 12, 1), (first_ramp + 80, 12, 1), (first_ramp + 40 + 100 + 10, 30, 0)]
    row += bytes([len(entries)])
    for x, dy, snapshot in entries:
        # layer 3, flags 34 (0x20 counts toward comboCount); a snapshot spot has one rule byte, the
        # move named beside it (getEntryMoveText) and needed for the shot (matchesRules): 20, the
        # ground move that key 3 starts (startGroundTrick), which the rider can do on flat ground
        rules = bytes([20]) if snapshot else b''
        attrs = 3 | 8 | len(rules) << 5
        row += s16(x) + bytes([dy, attrs]) + rules + bytes([snapshot]) + bytes([1])   # dir, delay 1 (100 pts)
    # readHeader: message P0, targets per difficulty, required combo count, pass / fail texts
    targets = (0, 100, 200) if key <= 3 else (50, 150, 300)
    row += s16(LEVEL_MESSAGE_BASE) + b''.join(s16(t) for t in targets)
    row += bytes([0]) + s16(LEVEL_PASS_TEXT) + s16(LEVEL_FAIL_TEXT)
    # readSlots: no units
    row += bytes([0])
    return row


def framed(rows):
    return b''.join(u16(len(r) + 2) + r for r in rows)


def write_lw():
    buf = bytearray(25306)
    place(buf, 0, front_blocks() + back_blocks(), 13509)
    place(buf, 13509, collision_table(), 14445)
    place(buf, 14445, masks(), 14463)
    layouts = [layout(k + 1, t) for k, t in enumerate(LAYOUT_TRICKS)]
    levels = []
    for i, key in enumerate(LEVEL_KEYS):
        next_key = LEVEL_KEYS[i + 1] if i + 1 < len(LEVEL_KEYS) else 255
        layout_key = 1 + i % len(layouts)
        levels.append(level_row(i, key, next_key, layout_key, *layouts[layout_key - 1][1:]))
    place(buf, 14463, framed(levels), 20710)
    place(buf, 20710, framed([r for r, _, _ in layouts]), 25306)
    return bytes(buf)


# --------------------------------------------------------------------------------------------
# /ts: three tilesets and the transparency bitmap
# --------------------------------------------------------------------------------------------

def tileset0():
    pal = [(0, 0, 0), (112, 112, 120), (150, 150, 160), (139, 90, 43), (90, 160, 60)]

    def px(x, y):
        t = (y // 10) * 12 + x // 10
        tx, ty = x % 10, y % 10
        if t == T_ROAD_TOP:
            return 4 if ty < 2 else 1
        if t == T_ROAD:
            return 1
        if t == T_DIRT:
            return 3
        if t == T_RAMP:
            return (4 if tx + ty <= 10 else 1) if tx + ty >= 9 else 0
        return 0
    return png(120, 20, size=5234, palette=pal, pixels=px)


def tileset_back(size, hill):
    pal = [(0, 0, 0), hill, (240, 240, 250)]

    def px(x, y):
        t = (y // 10) * 12 + x // 10
        if t == B_HILL:
            return 1
        if t == B_CLOUD:
            return 2 if 2 <= y % 10 <= 7 else 0
        return 0
    return png(120, 10, size=size, palette=pal, pixels=px)


def write_ts():
    bits = bytearray(18)
    bits[T_RAMP // 8] |= 1 << (7 - T_RAMP % 8)
    out = tileset0() + tileset_back(5386, (70, 130, 70)) + tileset_back(3215, (110, 90, 140)) + bytes(bits)
    assert len(out) == 13853
    return out


# --------------------------------------------------------------------------------------------
# SpriteBanks
# --------------------------------------------------------------------------------------------

def simple_bank(groups, cells_per_group, frames, seq_parts, images, cell_width=1, seq_of=None):
    """seq_parts: list of sequences, each a list of (frame, dx, dy). Group g's cells use
    sequence seq_of(g, i) (default: sequence g, or the last one)."""
    parts, seqs = [], []
    for sp in seq_parts:
        assert sp, 'every sequence needs a part'
        parts += sp
        seqs.append(len(sp))
    cells, counts = [], []
    for g in range(groups):
        n = cells_per_group(g) if callable(cells_per_group) else cells_per_group
        for i in range(n):
            s = seq_of(g, i) if seq_of else min(g, len(seq_parts) - 1)
            cells.append((s, cell_width))
        counts.append(n)
    return bank(frames, parts, seqs, cells, counts, images)


def player_bank():
    # image 0: the rider, a plain red block on a black board; the other 7 images are blank
    pal = [(0, 0, 0), (200, 40, 40), (20, 20, 20)]
    rider = png(12, 20, palette=pal, pixels=lambda x, y: 2 if y >= 18 else (1 if 2 <= x <= 9 and y >= 2 else 0))
    images = [rider] + [blank() for _ in range(7)]
    frames = [image_frame(0, 0, 0, 12, 20)]
    seqs = [[(0, -6, -20)] for _ in range(64)]
    # 47 animation groups (0..46), 16 cells of 1 tick each: one-shot animations end after 16 ticks;
    # group 45, the title jump, has one cell per point of the 54-point arc (GameCanvas.spriteOffsets);
    # the air-trick groups 31..42 (GameCanvas.setTriggerInfo) have 6 cells, so a trick started in a jump
    # can end before the landing (a jump off flat ground lasts about 7 ticks)
    return simple_bank(47, lambda g: 54 if g == 45 else 6 if 31 <= g <= 42 else 16, frames, seqs, images)


def shadow_bank():
    pal = [(0, 0, 0), (40, 40, 40)]
    img = png(12, 3, palette=pal, fill=1)
    frames = [image_frame(0, 0, 0, 12, 3)]
    return simple_bank(9, 1, frames, [[(0, -6, -1)]], [img], seq_of=lambda g, i: 0)


def write_sk():
    buf = bytearray(11120)
    place(buf, 0, player_bank(), 10783)
    place(buf, 10783, shadow_bank(), 11120)
    return bytes(buf)


def decor_bank():
    # group 0: the goal post (image 0: a pole and a flag, plain shapes); groups 1..31 blank 8x8.
    pal = [(0, 0, 0), (250, 250, 250), (230, 30, 30)]
    post = png(16, 36, palette=pal, pixels=lambda x, y: 1 if x < 3 else (2 if y < 10 else 0))
    images = [post] + [blank(w=8, h=8) for _ in range(30)]
    frames = [image_frame(0, 0, 0, 16, 36), image_frame(1, 0, 0, 8, 8)]
    seqs = [[(0, 0, 0)], [(1, -4, -8)]]
    # groups t and t+1 (t in 24..29), 30 and 31 are drawn with frames 0 and 1: two cells each
    return simple_bank(32, 2, frames, seqs, images, seq_of=lambda g, i: 0 if g == 0 else 1)


def unit_bank():
    # 72 unit types, blank 8x8 boxes; no 4080 / 3840 records (no units are placed in /lw)
    images = [blank(w=8, h=8) for _ in range(15)]
    frames = [image_frame(0, 0, 0, 8, 8)]
    return simple_bank(72, 1, frames, [[(0, -4, -8)]], images, seq_of=lambda g, i: 0)


def icon_bank():
    # group 0: the collectible (a plain yellow diamond) with its 240 box; group 1 the same for
    # snapshot spots; groups 2..15 blank icons (groups 3..11 are spriteFrames, 3 and 5 tips)
    pal = [(0, 0, 0), (250, 210, 0)]
    coin = png(10, 10, palette=pal, pixels=lambda x, y: 1 if abs(x - 4.5) + abs(y - 4.5) <= 5 else 0)
    images = [coin] + [blank(w=8, h=8) for _ in range(4)]
    frames = [image_frame(0, 0, 0, 10, 10), marker_frame(1, 240, 12, 12), image_frame(1, 0, 0, 8, 8)]
    seqs = [[(0, -5, -5), (1, -6, -6)], [(2, -4, -4), (1, -6, -6)]]
    return simple_bank(16, 1, frames, seqs, images, seq_of=lambda g, i: 0 if g < 2 else 1)


def write_obj():
    buf = bytearray(13900)
    place(buf, 0, decor_bank(), 6385)
    place(buf, 6385, unit_bank(), 12618)
    place(buf, 12618, icon_bank(), 13900)
    return bytes(buf)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'lw': write_lw(), 'ts': write_ts(), 'sk': write_sk(), 'obj': write_obj()}
    sizes = {'lw': 25306, 'ts': 13853, 'sk': 11120, 'obj': 13900}
    for name, data in files.items():
        assert len(data) == sizes[name], name
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%s: %d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
