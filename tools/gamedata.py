"""Shared writers for the game's resource files: padded placeholder PNGs and SpriteBank sections.

Every number is little-endian unless the PNG format says otherwise (SpriteBank.readShort).
"""
import struct
import zlib


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(width, height, size=None, fill=None, palette=None, pixels=None):
    """An 8-bit indexed PNG, padded with a private ancillary chunk to exactly size bytes.

    palette: list of (r, g, b); index 0 is transparent (tRNS). fill: palette index for every pixel,
    or pixels: a function (x, y) -> palette index. The chunk after IHDR is always PLTE.
    """
    palette = palette or [(0, 0, 0), (255, 255, 255)]
    rows = b''.join(b'\0' + bytes(
        (pixels(x, y) if pixels else (fill or 0)) for x in range(width)) for y in range(height))
    body = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
    body += chunk(b'PLTE', b''.join(bytes(c) for c in palette))
    body += chunk(b'tRNS', b'\0')
    body += chunk(b'IDAT', zlib.compress(rows, 9))
    end = chunk(b'IEND', b'')
    if size is None:
        return body + end
    pad = size - len(body) - len(end)
    assert pad == 0 or pad >= 12, 'PNG of %dx%d cannot be padded to %d bytes' % (width, height, size)
    if pad:
        body += chunk(b'prVt', b'\0' * (pad - 12))
    return body + end


def u16(value):
    return struct.pack('<H', value & 0xffff)


def bank(frames, parts, sequences, cells, groups, images, packed=False):
    """A SpriteBank section as SpriteBank(offset, count) reads it.

    frames: 5-byte records; parts: (frame index, dx, dy); sequences: parts per sequence;
    cells: (sequence index, width); groups: cells per group; images: PNG bytes, each prefixed by
    its size, or with packed=True one PNG (prefixed by its size) holding all of them.
    """
    out = u16(0)
    out += u16(len(frames)) + b''.join(bytes(f) for f in frames)
    out += u16(len(parts)) + b''.join(
        bytes([f & 0xff, (f >> 8) & 31, dx & 0xff, dy & 0xff]) for f, dx, dy in parts)
    out += u16(len(sequences)) + bytes(sequences)
    out += u16(len(cells)) + b''.join(bytes([s & 0xff, (s >> 8) & 31, w]) for s, w in cells)
    out += u16(len(groups)) + bytes(groups)
    for image in images:
        out += u16(len(image)) + image
    return out


def image_frame(image, x, y, w, h):
    """A frame record that draws the w by h area at (x, y) of image number image."""
    return [0x80 | image, x, y, w, h]


def marker_frame(kind, value, w, h):
    """A non-image frame record of type kind (1, 2 or 3) with a 12-bit value: a box findRecord finds."""
    return [kind, value & 0xff, (value >> 8) & 15, w, h]


# String ids in /dt reserved for the level rows (written by tools/text_data.py).
# LEVEL_TITLE_BASE + k (k = 0..17): the title of the k-th level row (row bytes 3-4).
# LEVEL_MESSAGE_BASE: one message block shared by every level (header P0); the code reads
# P0 and P0+1..P0+6 (P0+1 starts with a portrait digit, '#' gets the level's H value).
# LEVEL_PASS_TEXT / LEVEL_FAIL_TEXT: plain result strings usable as header P1 / P3.
LEVEL_TITLE_BASE = 432
LEVEL_TITLE_COUNT = 18
LEVEL_MESSAGE_BASE = 450
LEVEL_PASS_TEXT = 457
LEVEL_FAIL_TEXT = 458
STRING_COUNT = 459
