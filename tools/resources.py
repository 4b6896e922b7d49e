#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, in the formats the game's readers fix.

Images and sounds are blank placeholders: each image one flat colour, each sound silence.
The data (frame table, animation templates, stage maps and layers) and the text (font tables,
string tables) are written for real. Run it from anywhere: python3 tools/resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---- placeholder images: one flat colour each ------------------------------------------

def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def image(id, width, height, rgb):
    write('img/%d.png' % id, png(width, height, rgb))


# FrameTable.resourceIds: the image of each frame-table slot (slot 0 has none).
SLOT_IMAGES = [-1, 10, 48, 7, 52, 55, 45, 9, 13, 40, 44, 41, 43, 42, 31, 18, 22, 28, 21, 25, 27, 23, 26, 24, 20,
               19, 29, 32, 68, 62, 58, 66, 63, 64, 65, 59, 57, 67, 56, 61, 60]
SLOT_COLOURS = {1: (255, 210, 40), 2: (90, 160, 255), 3: (30, 60, 200), 4: (150, 90, 40), 5: (255, 150, 200),
                6: (200, 40, 40), 7: (250, 250, 250), 8: (140, 0, 160), 10: (230, 190, 0), 11: (0, 200, 200),
                12: (170, 120, 60), 13: (0, 110, 0), 15: (120, 120, 120), 16: (90, 70, 50), 17: (40, 150, 40),
                18: (160, 160, 160), 19: (255, 255, 0), 20: (255, 80, 0), 21: (210, 170, 120), 22: (255, 220, 0),
                23: (255, 255, 255), 24: (100, 100, 110), 25: (60, 120, 50), 26: (70, 135, 60), 27: (30, 80, 160),
                28: (40, 95, 175)}

# ---- frame table (game data 4): 111 frames --------------------------------------------
# frame: (slot, width, height). A unit's type is its frame.
FRAMES = {0: (1, 14, 24), 1: (2, 12, 22), 2: (3, 14, 24), 3: (4, 16, 12), 4: (5, 12, 22), 5: (6, 14, 14),
          6: (7, 24, 32), 7: (8, 16, 26), 10: (10, 12, 10), 11: (11, 12, 10), 12: (12, 14, 14), 20: (13, 20, 28),
          21: (15, 24, 16), 22: (16, 32, 20), 23: (17, 16, 14), 24: (18, 16, 16), 36: (19, 28, 10), 37: (20, 8, 8),
          52: (21, 12, 12), 53: (22, 8, 8), 54: (23, 8, 8), 55: (24, 22, 28), 100: (25, 32, 32), 101: (26, 32, 32),
          102: (27, 32, 32), 103: (28, 32, 32)}


def frame_table():
    data = b''
    for frame in range(111):
        slot, width, height = FRAMES.get(frame, (29 + frame % 12, 8, 8))
        data += struct.pack('<bhhbbbb', slot, 0, 0, width, height, 8, 8)
    write('data/4.bin', data)


# ---- animation templates (game data 0): 24 templates ------------------------------------
# A person's template at rest and, four places on, walking; the mark drawn over its middle.
# template: (sheet, walking)
TEMPLATES = {0: (1, 0), 4: (1, 1), 2: (1, 0), 6: (1, 1), 8: (0, 0), 12: (0, 1), 10: (1, 0), 14: (1, 1),
             11: (0, 0), 15: (0, 1), 16: (2, 0), 20: (2, 1), 17: (2, 0), 21: (2, 1), 19: (1, 0), 23: (1, 1)}


def templates():
    data = b''
    for index in range(24):
        sheet, walking = TEMPLATES.get(index, (1, 0))
        if walking:
            parts = [(0, 0, 6, 6), (8, 0, 6, 4)]
            flags = 0x80 | 1 << 4
        else:
            parts = [(0, 0, 6, 6)]
            flags = 0
        data += struct.pack('<bBb', sheet, flags, len(parts))
        for x, y, w, h in parts:
            data += struct.pack('<hhbb', x, y, w, h)
    write('data/0.bin', data)


# ---- font (image 30, text data 0 and 1) ------------------------------------------------
# Code 10 (the seventh character) is the page mark that follows a line break: it has no width.
CHARS = 'ABCDEF~GHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:;!?\'-%()/+' + 'äöüßéèàçñíóúêâáì'
NARROW = set('Iil.,:;!\'|')
WIDE = set('MWmw')


def font():
    widths = []
    for ch in CHARS:
        if ch == '~':
            widths.append(0)
        elif ch in NARROW:
            widths.append(1)
        elif ch in WIDE:
            widths.append(6)
        elif ch.isupper():
            widths.append(5)
        else:
            widths.append(4)
    advances = [w and w + 1 for w in widths]
    xs = [sum(widths[:i]) for i in range(len(widths))]
    digit_base = 4 + CHARS.index('0')
    table = struct.pack('>bbbbbbbb', len(CHARS), 0, len(CHARS), 8, len(CHARS), 3, digit_base, 0)
    table += b''.join(struct.pack('>h', x) for x in xs) + bytes(widths) + bytes(advances)
    write('text/0.bin', table)
    write('text/1.bin', CHARS.encode('latin-1'))
    image(30, sum(widths), 7, (255, 255, 255))


def encode(text):
    codes = []
    for ch in text:
        if ch == '\n':
            codes.append(1)
        elif ch == ' ':
            codes.append(2)
        else:
            codes.append(4 + CHARS.index(ch))
    return bytes(codes) + b'\0'


def string_table(record, strings):
    body = b''
    offsets = []
    for text in strings:
        offsets.append(len(body))
        body += encode(text)
    data = b'STR1' + struct.pack('>hh', len(body), len(strings)) + body
    data += b''.join(struct.pack('>h', o) for o in offsets)
    write('text/%d.bin' % record, data)


from strings import TABLE5, language_table  # noqa: E402  (the texts live beside this file)
from stages import maps, layers  # noqa: E402


# ---- silent sounds ---------------------------------------------------------------------

def silence(name, seconds):
    samples = b'\x80' * int(8000 * seconds)
    header = b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
    write('Sound/%s.wav' % name, header + b'data' + struct.pack('<I', len(samples)) + samples)


def main():
    for slot, id in enumerate(SLOT_IMAGES):
        if id >= 0 and id != 31:
            image(id, 32, 32, SLOT_COLOURS.get(slot, (128, 128, 128)))
    for id, w, h, rgb in [(2, 32, 32, (255, 240, 120)), (49, 32, 32, (255, 255, 255)), (47, 32, 32, (255, 230, 200)),
                          (4, 9, 10, (0, 240, 0)), (5, 12, 120, (230, 120, 0)), (6, 96, 48, (0, 90, 170)),
                          (11, 26, 14, (0, 70, 0)), (15, 82, 14, (0, 70, 0)), (17, 128, 6, (0, 100, 0)),
                          (31, 32, 32, (20, 40, 20)), (34, 50, 16, (200, 200, 200)), (35, 11, 16, (90, 160, 255)),
                          (36, 11, 16, (30, 60, 200)), (37, 11, 16, (150, 90, 40)), (38, 12, 40, (0, 80, 0)),
                          (39, 12, 40, (0, 60, 0)), (46, 20, 20, (200, 40, 40)), (50, 5, 10, (0, 240, 0)),
                          (53, 80, 40, (255, 255, 255)), (54, 96, 24, (0, 120, 0))]:
        image(id, w, h, rgb)
    frame_table()
    templates()
    font()
    string_table(5, TABLE5)
    for record, language in [(7, 'en'), (9, 'de'), (10, 'fr'), (6, 'it'), (8, 'es')]:
        string_table(record, language_table(language))
    for id, data in maps().items():
        write('data/%d.bin' % id, data)
    for id, data in layers().items():
        write('data/%d.bin' % id, data)
    silence('theme', 2)
    silence('failure', 0.5)
    silence('success', 0.5)


if __name__ == '__main__':
    main()
