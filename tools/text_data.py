"""Writes the text and menu resources: /dt (splash, menu tables, strings, sounds), /mm (menu
images, digit, font and portrait banks) and META-INF/MANIFEST.MF.

Run from the repository root: python3 tools/text_data.py
"""
import os
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(__file__))
from gamedata import (png, bank, image_frame, chunk, u16, LEVEL_TITLE_BASE, LEVEL_TITLE_COUNT,
                      LEVEL_MESSAGE_BASE, LEVEL_PASS_TEXT, LEVEL_FAIL_TEXT, STRING_COUNT)

OUT = 'src/main/resources'

# ---------------------------------------------------------------------------------------------
# Strings (ids as GameCanvas asks for them; every id not listed is empty)

S = {
    0: 'TRY AGAIN?', 1: 'LEVEL SELECT', 2: 'RESET RECORDS', 3: 'OPTIONS', 4: 'ABOUT', 5: 'EXIT',
    6: 'ARE YOU SURE?', 7: 'YES', 8: 'NO', 9: 'SOUND', 10: 'PLAY', 11: 'TRAINING',
    12: 'DIFFICULTY', 13: 'BACK', 14: 'ON', 15: 'OFF', 16: 'EASY', 17: 'NORMAL', 18: 'HARD',
    19: 'MAIN MENU', 20: 'HELP', 21: 'RETRY', 22: 'LEVEL LIST',
    158: 'PRESS 6 TO GO', 174: 'PRESS 5 TO CONTINUE', 175: 'LEVEL', 176: 'GET READY',
    177: 'LEVEL PASSED', 178: 'LEVEL FAILED',
    # tally rows: one line each, the count is drawn at the right of the same line
    179: '\nTRICKS', 180: '\nGRINDS', 181: '\nAIR TIME', 182: '\nCOMBOS', 183: '\nMANUALS',
    184: '\nITEMS', 185: '\nHEALTH',
    186: 'BEST SCORE:', 187: ' POINTS', 188: 'NEW BEST SCORE', 189: 'NO NEW BEST SCORE',
    190: 'NO BEST SCORE YET',
    231: 'GO!', 232: 'EXCELLENT!', 233: 'GREAT!', 234: 'GOOD', 235: 'OK', 236: 'LANDED',
    237: 'CRASH!', 238: 'FALL!', 239: 'FALL!', 240: 'OUCH!',
    # help: "key:action", the action is drawn at the left, the key at the right
    241: '5:JUMP', 242: '6:FASTER', 243: '4:SLOWER', 244: '2 8:CHANGE LANE',
    245: '4 6 IN AIR:TRICK', 246: '1 3 7 9 IN AIR:TRICK', 247: '5 NEAR RAIL:GRIND',
    248: 'SELECT KEY:PAUSE',
    354: 'NEW AREA', 355: 'AREA 1', 356: 'AREA 2',
    357: 'WELL DONE!', 358: 'ALL LEVELS', 359: 'ARE COMPLETE.',
    360: 'THE NEXT', 361: 'DIFFICULTY', 362: 'IS NOW OPEN.',
    363: 'THANK YOU', 364: 'FOR', 365: 'PLAYING.',
    387: 'EASY MODE', 388: 'NORMAL MODE', 389: 'HARD MODE', 390: 'GOAL:',
    392: 'SELECT', 393: 'GOAL MET', 394: 'GOAL NOT MET',
    417: 'CONTROLS', 418: '5 = JUMP', 419: '6 = FASTER', 420: '4 = SLOWER',
    421: '2 8 = CHANGE LANE', 422: 'IN THE AIR:', 423: '1 3 4 6 7 9 = TRICK',
    424: 'SELECT KEY = PAUSE',
    425: 'GOAL', 426: 'DO TRICKS', 427: 'FOR POINTS AND', 428: 'REACH THE TARGET', 429: 'SCORE TO PASS.',
    430: 'ENABLE SOUND?', 431: 'LOADING...',
    # the level block (constants in gamedata.py): P0, then P0+1 with a portrait digit and '#'
    LEVEL_MESSAGE_BASE: '0RIDE TO THE END OF THE TRACK.',
    LEVEL_MESSAGE_BASE + 1: '0SCORE # POINTS TO PASS.',
    LEVEL_PASS_TEXT: '0LEVEL PASSED.', LEVEL_FAIL_TEXT: '0LEVEL FAILED.',
}
for k in range(LEVEL_TITLE_COUNT):
    S[LEVEL_TITLE_BASE + k] = 'TRACK %d' % (k + 1)

TRICKS = ['JUMP', 'FLIP', 'DOUBLE FLIP', 'SPIN', 'BIG SPIN', 'GRAB', 'TWIST', 'KICK', 'TURN',
          'BIG TURN', 'FULL TURN', 'MANUAL', 'HANDSTAND', 'GRIND', 'SLIDE', 'NOSE GRIND',
          'TAIL GRIND', 'LONG GRIND', 'RAIL SLIDE', 'BRAKE SLIDE', 'WHEELIE']
for i, name in enumerate(TRICKS):
    S[366 + i] = name

# tips: "<kind letter><number> <title>" (kind G draws player sequence <number>), then the body
TIPS = [
    ('JUMP', 'HOLD 5 TO CROUCH AND LET GO TO JUMP.'),
    ('SPEED', 'HOLD 6 TO GO FASTER. HOLD 4 TO SLOW DOWN.'),
    ('LANES', 'PRESS 2 OR 8 TO CHANGE LANE.'),
    ('ITEMS', 'RIDE OR JUMP THROUGH ITEMS TO COLLECT THEM.'),
    ('TRICKS', 'IN THE AIR PRESS 4 OR 6 FOR A TRICK.'),
    ('MORE TRICKS', 'IN THE AIR TRY 1, 3, 7 AND 9.'),
    ('GRINDS', 'IN THE AIR NEAR A RAIL PRESS 5 TO GRIND.'),
    ('LANDING', 'FINISH A TRICK BEFORE YOU LAND.'),
    ('COMBOS', 'LINK TRICKS IN ONE JUMP FOR MORE POINTS.'),
    ('CRASHES', 'A CRASH COSTS HEALTH AND POINTS.'),
    ('GOAL', 'REACH THE TARGET SCORE TO PASS THE LEVEL.'),
    ('GROUND TRICKS', 'ON THE GROUND PRESS 3 OR 4 FOR A TRICK.'),
    ('PAUSE', 'PRESS THE SELECT KEY TO PAUSE.'),
    ('PRACTICE', 'LEVEL SELECT LETS YOU PLAY FOR A BEST SCORE.'),
    ('DIFFICULTY', 'HARDER MODES NEED MORE POINTS.'),
    ('HEALTH', 'EACH CRASH TAKES ONE OF TEN HEALTH POINTS.'),
    ('RAILS', 'PRESS 5 AGAIN TO JUMP OFF A RAIL.'),
    ('SCORE', 'BIG JUMPS GIVE TIME FOR MORE TRICKS.'),
    ('SAVING', 'PROGRESS IS SAVED AFTER EACH LEVEL.'),
    ('OPTIONS', 'TURN SOUND ON OR OFF IN OPTIONS.'),
]
for j, (title, body) in enumerate(TIPS):
    S[0xbf + 2 * j] = 'G0 ' + title
    S[0xbf + 2 * j + 1] = body

# about pages: 249 + 7p is the title, 249 + 7p + 1..6 the lines ("x.x.x" = MIDlet-Version)
PAGES = [
    ('ABOUT', ['VERSION x.x.x']),
    ('CONTROLS', ['5 JUMP', '6 FASTER', '4 SLOWER', '2 8 CHANGE LANE']),
    ('TRICKS', ['IN THE AIR PRESS', '1 3 4 6 7 9']),
    ('GRINDS', ['IN THE AIR NEAR A RAIL', 'PRESS 5']),
    ('GROUND TRICKS', ['ON THE GROUND PRESS 3 OR 4']),
    ('COMBOS', ['LINK TRICKS BEFORE LANDING', 'FOR MORE POINTS']),
    ('ITEMS', ['RIDE OR JUMP THROUGH ITEMS', 'TO COLLECT THEM']),
    ('CRASHES', ['A CRASH COSTS HEALTH', 'AND POINTS']),
    ('GOAL', ['REACH THE TARGET SCORE', 'TO PASS A LEVEL']),
    ('DIFFICULTY', ['EASY', 'NORMAL', 'HARD']),
    ('LEVEL SELECT', ['PLAY A PASSED LEVEL', 'FOR A BEST SCORE']),
    ('TRAINING', ['TURN IT OFF IN OPTIONS', 'TO SKIP THE FIRST LEVELS']),
    ('SOUND', ['TURN SOUND ON OR OFF', 'IN OPTIONS']),
    ('SAVING', ['PROGRESS IS SAVED', 'AFTER EACH LEVEL']),
    ('THANK YOU', ['FOR PLAYING']),
]
for p, (title, lines) in enumerate(PAGES):
    S[249 + 7 * p] = title
    for i, line in enumerate(lines):
        S[249 + 7 * p + 1 + i] = line

# ---------------------------------------------------------------------------------------------
# Sounds: format 0 MIDI files, one note each, padded with text events to the exact size

SOUND_SIZES = [126, 127, 141, 292, 210, 210, 1738, 2148, 1452, 269, 1084, 2784]


def midi(size, note):
    track = b'\0\xff\x51\x03\x07\xa1\x20' + b'\0\xc0\x00' + bytes([0, 0x90, note, 100, 0x60, 0x80, note, 64])
    end = b'\0\xff\x2f\x00'
    left = size - 14 - 8 - len(track) - len(end)
    while left > 0:
        take = min(left, 104)
        if 0 < left - take < 4:
            take -= 4
        track += bytes([0, 0xff, 0x01, take - 4]) + b' ' * (take - 4)
        left -= take
    track += end
    out = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    assert len(out) == size
    return out


# ---------------------------------------------------------------------------------------------
# Font: 3x5 block letters with a black outline, one 5x7 cell per glyph group 0..78

GLYPHS = {  # five rows of three pixels each
    'A': '.#. #.# ### #.# #.#', 'B': '##. #.# ##. #.# ##.', 'C': '.## #.. #.. #.. .##',
    'D': '##. #.# #.# #.# ##.', 'E': '### #.. ##. #.. ###', 'F': '### #.. ##. #.. #..',
    'G': '.## #.. #.# #.# .##', 'H': '#.# #.# ### #.# #.#', 'I': '### .#. .#. .#. ###',
    'J': '..# ..# ..# #.# .#.', 'K': '#.# #.# ##. #.# #.#', 'L': '#.. #.. #.. #.. ###',
    'M': '#.# ### ### #.# #.#', 'N': '##. #.# #.# #.# #.#', 'O': '.#. #.# #.# #.# .#.',
    'P': '##. #.# ##. #.. #..', 'Q': '.#. #.# #.# ##. .##', 'R': '##. #.# ##. #.# #.#',
    'S': '.## #.. .#. ..# ##.', 'T': '### .#. .#. .#. .#.', 'U': '#.# #.# #.# #.# ###',
    'V': '#.# #.# #.# #.# .#.', 'W': '#.# #.# ### ### #.#', 'X': '#.# #.# .#. #.# #.#',
    'Y': '#.# #.# .#. .#. .#.', 'Z': '### ..# .#. #.. ###',
    '0': '### #.# #.# #.# ###', '1': '.#. ##. .#. .#. ###', '2': '##. ..# .#. #.. ###',
    '3': '##. ..# .#. ..# ##.', '4': '#.# #.# ### ..# ..#', '5': '### #.. ##. ..# ##.',
    '6': '.## #.. ### #.# ###', '7': '### ..# .#. .#. .#.', '8': '### #.# ### #.# ###',
    '9': '### #.# ### ..# ##.',
    ':': '... .#. ... .#. ...', '=': '... ### ... ### ...', '?': '##. ..# .#. ... .#.',
    '@': '.#. #.# ### #.. .##', '!': '.#. .#. .#. ... .#.', '#': '#.# ### #.# ### #.#',
    '$': '.## ##. .#. .## ##.', '&': '.#. #.# .#. #.# .##', "'": '.#. .#. ... ... ...',
    '(': '..# .#. .#. .#. ..#', ')': '#.. .#. .#. .#. #..', '*': '#.# .#. #.# ... ...',
    '+': '... .#. ### .#. ...', ',': '... ... ... .#. #..', '-': '... ... ### ... ...',
    '.': '... ... ... ... .#.', '/': '..# ..# .#. #.. #..',
}
GLYPHS = {k: v.replace(' ', '') for k, v in GLYPHS.items()}
assert all(len(v) == 15 for v in GLYPHS.values())
ORDER = ('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:=?@!#$' + "&'()*+,-./"
         + 'C!?' + 'AAAAA' + 'B' + 'C' + 'EEE' + 'III' + 'N' + 'OOOOO' + 'UUUU')
assert len(ORDER) == 79


COLS = 16  # glyph cells per image row (frame x and y are bytes)


def glyph_sheet(chars):
    """(width, height, pixel function) of a sheet of 5x7 cells: 1 = ink, 2 = outline, 0 = none."""
    def ink(x, y):
        c = y // 7 * COLS + x // 5
        gx, gy = x % 5 - 1, y % 7 - 1
        return c < len(chars) and 0 <= gx < 3 and 0 <= gy < 5 and GLYPHS[chars[c]][gy * 3 + gx] == '#'

    def px(x, y):
        if ink(x, y):
            return 1
        return 2 if any(ink(x + dx, y + dy) for dx in (-1, 0, 1) for dy in (-1, 0, 1)
                        if (x + dx) // 5 == x // 5 and (y + dy) // 7 == y // 7) else 0
    rows = (len(chars) + COLS - 1) // COLS
    return 5 * min(COLS, len(chars)), 7 * rows, px


def glyph_records(n):
    """One group per glyph: cell i -> sequence i -> part i -> frame i (5 wide: the advance)."""
    frames = [image_frame(0, 5 * (i % COLS), 7 * (i // COLS), 5, 7) for i in range(n)]
    return frames, [(i, 0, 0) for i in range(n)], [1] * n, [(i, 1) for i in range(n)], [1] * n


def font_png():
    colours = [(255, 255, 255), (255, 0, 0), (255, 255, 0), (151, 151, 151)]
    w, h, px = glyph_sheet(ORDER)
    base = png(w, h, palette=[(0, 0, 0), colours[0], (0, 0, 0)], pixels=px)
    plte_len = struct.unpack('>I', base[33:37])[0]
    assert base[37:41] == b'PLTE' and plte_len == 9
    blocks = b''
    for c in colours:
        data = bytes((0, 0, 0) + c + (0, 0, 0))
        blocks += data + struct.pack('>I', zlib.crc32(b'PLTE' + data) & 0xffffffff)
    after_plte = 41 + plte_len + 4
    return base[:after_plte] + chunk(b'aLTp', blocks) + base[after_plte:]


def font_bank():
    # imageCount -4: the images are not length-prefixed one by one but packed in one PNG
    image = font_png()
    return bank(*glyph_records(79), []) + u16(len(image)) + image


def digit_bank():
    # altFont for yellow numbers: groups 0..9 the digits, group 10 a '+' (drawn before points)
    chars = '0123456789+'
    w, h, px = glyph_sheet(chars)
    image = png(w, h, palette=[(0, 0, 0), (255, 255, 0), (0, 0, 0)], pixels=px)
    return bank(*glyph_records(len(chars)), [image])


def portrait_bank():
    # portrait groups 0..9 (a message's leading digit): a plain grey box; 4 more blank images
    box = png(10, 10, palette=[(0, 0, 0), (128, 128, 128)], fill=1)
    images = [box] + [png(1, 1) for _ in range(4)]
    return bank([image_frame(0, 0, 0, 10, 10)], [(0, 0, 0)], [1], [(0, 1)], [1] * 10, images)


def place(buf, offset, data, limit):
    assert offset + len(data) <= limit, (offset, len(data), limit)
    buf[offset:offset + len(data)] = data


def write_mm():
    mm = bytearray(11704)
    dark = [(0, 0, 0), (0, 0, 64)]
    slices = [
        (2, png(140, 120, size=3381, palette=dark, fill=1)),           # menu background
        (3385, png(1, 1, size=201)),                                    # title image
        (3588, png(128, 1, size=149, palette=dark, fill=1)),           # menu item band
        (8889, png(128, 24, size=353, palette=[(0, 0, 0), (0, 0, 0)], fill=1)),  # HUD panel
        (9244, png(1, 1, size=972)),
        (10218, png(1, 1, size=1114)),
    ]
    # the two menu arrows and the "more below" marker: plain white boxes
    white = [(0, 0, 0), (255, 255, 255)]
    slices += [(11334, png(3, 5, size=123, palette=white, fill=1)),
               (11459, png(3, 5, size=123, palette=white, fill=1)),
               (11584, png(5, 3, size=120, palette=white, fill=1))]
    for offset, image in slices:
        place(mm, offset - 2, u16(len(image)) + image, len(mm))
    place(mm, 3860, digit_bank(), 4249)
    place(mm, 4249, font_bank(), 6246)
    place(mm, 6246, portrait_bank(), 8887)
    return bytes(mm)


def write_dt():
    dt = bytearray(19631)
    place(dt, 0, png(1, 1, size=670), 670)                            # splash (blank)
    tables = [
        bytes([10, 1, 3, 20, 4, 5]),      # 0: main menu (PLAY, LEVEL SELECT, OPTIONS, HELP, ABOUT, EXIT)
        bytes([4, 5]),                    # 1: states switched without the wipe (messages, pause)
        b'',                              # 2: not read
        bytes([10, 20, 40, 30, 40, 25, 25, 20, 20, 40, 60, 5, 30, 1, 1, 1, 1, 1, 1, 10, 10]),  # 3
        bytes([1] * 72),                  # 4: score factor near each unit type
        bytes([0] * 72),                  # 5: unit type flags (no units are placed)
    ]
    place(dt, 670, b''.join(u16(len(t)) + t for t in tables), 924)
    strings = [S.get(i, '').encode('ascii') for i in range(STRING_COUNT)]
    assert all(len(s) <= 256 for s in strings)
    table = u16(len(strings)) + b''.join(u16(len(s)) for s in strings) + b''.join(strings)
    place(dt, 924, table, 9050)
    sounds = b''.join(midi(size, 60 + i) for i, size in enumerate(SOUND_SIZES))
    place(dt, 9050, sounds, 19631)
    assert 9050 + len(sounds) == 19631
    return bytes(dt)


MANIFEST = '''Manifest-Version: 1.0
MIDlet-1: Game,,cMIDlet
MIDlet-Name: Game
MIDlet-Vendor: Vendor
MIDlet-Version: 1.0.0
MicroEdition-Profile: MIDP-2.0
MicroEdition-Configuration: CLDC-1.1
'''


def main():
    allowed = set(b" ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:=?@!#$&'()*+,-./\nx")  # x: only in x.x.x
    for i, s in S.items():
        assert set(s.encode('ascii')) <= allowed, (i, s)
    os.makedirs(OUT + '/META-INF', exist_ok=True)
    for name, data in (('dt', write_dt()), ('mm', write_mm())):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    with open(os.path.join(OUT, 'META-INF/MANIFEST.MF'), 'w') as f:
        f.write(MANIFEST)


if __name__ == '__main__':
    main()
