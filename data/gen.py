#!/usr/bin/env python3
"""Writes the binary data files under src/main/resources from the text sources beside this file.

Run from the project root:  python3 data/gen.py

The layouts are those of the data-format spec, FORMATS.md. Each source data/<path>.<ext>.txt becomes
src/main/resources/<path>.<ext> for ext db, bset, blay, bobj, beve and sprite; each line of
data/sprite/list.txt writes one more sprite from a shared source. The source formats are described
at the top of each source file. blank.png and music/menu.mid need no source.

In every source except the .db.txt tables, '#' starts a comment to the end of the line. In a .db.txt
table only a line that starts with '#' is a comment, so values may hold any text but a tab.
"""
import os
import struct
import sys
import zlib

DATA = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(os.path.dirname(DATA), 'src', 'main', 'resources')


def lines(path, comments=True):
    """Yields (line number, text) of the non-empty, non-comment lines of a source file."""
    with open(path, encoding='utf-8-sig') as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip('\r\n')
            if line.lstrip().startswith('#'):
                continue
            if comments and '#' in line:
                line = line[:line.index('#')]
            if line.strip():
                yield n, line


def string(s):
    """FORMATS 1.3, big-endian as every file here uses it: u16 byte length, then UTF-16BE code units."""
    data = s.encode('utf-16-be')
    return struct.pack('>H', len(data)) + data


def db(path):
    """FORMATS 7: big-endian, flags 0x01, key column 0, every column a string."""
    rows = [line.split('\t') for _, line in lines(path, comments=False)]
    header, rows = rows[0], rows[1:]
    out = struct.pack('>HBBiBBH', 0x4442, 1, 0x01, 0, 0, len(header), len(rows))
    for name in header:
        out += struct.pack('>B', 4) + string(name)
    for row in rows:
        if len(row) != len(header):
            sys.exit('%s: row %s has %d columns, header has %d' % (path, row[0], len(row), len(header)))
        for value in row:
            out += string(value)
    return out


def bset(path):
    """FORMATS 3.3: 'size TW TH COLS ROWS', then 'tile BLOCKED ROWOFFSET FLAGS RESERVED DELAY [FRAME...]'."""
    size, tiles = None, []
    for _, line in lines(path):
        word = line.split()
        if word[0] == 'size':
            size = [int(v) for v in word[1:5]]
        elif word[0] == 'tile':
            tiles.append([int(v) for v in word[1:]])
    out = struct.pack('>I', 0x42534554) + struct.pack('<B4Hi', 1, *size, len(tiles))
    for t in tiles:
        frames = t[5:]
        out += struct.pack('<6B', *t[:5], len(frames)) + struct.pack('<%di' % len(frames), *frames)
    return out


def cell(text):
    """'0' is empty; 'SET:TILE' or 'SET:TILE:TRANSFORM' packs FORMATS 3.2's cell."""
    if text == '0':
        return 0
    v = [int(x) for x in text.split(':')] + [0]
    return v[0] << 12 | v[2] << 9 | v[1]


def blay(path):
    """FORMATS 3.2: 'size TW TH COLS ROWS', 'legend CHAR CELL' lines, then 'grid' and one text row per map row."""
    size, legend, grid = None, {}, None
    for _, line in lines(path):
        word = line.split()
        if grid is not None:
            grid.append(line.strip())
        elif word[0] == 'size':
            size = [int(v) for v in word[1:5]]
        elif word[0] == 'legend':
            legend[word[1]] = cell(word[2])
        elif word[0] == 'grid':
            grid = []
    cols, rows = size[2], size[3]
    if len(grid) != rows or any(len(r) != cols for r in grid):
        sys.exit('%s: grid is not %d x %d' % (path, cols, rows))
    cells = [legend[c] for r in grid for c in r]
    return struct.pack('>I', 0x424C4159) + struct.pack('<B4H%dH' % len(cells), 3, *size, *cells)


def bobj(path):
    """FORMATS 3.4: one object per line: KIND DIR PX PY TAG B1 B2 B3 EXTRA."""
    recs = [line.split() for _, line in lines(path)]
    out = struct.pack('>I', 0x424F424A) + struct.pack('<BH', 1, len(recs))
    for kind, d, px, py, tag, b1, b2, b3, extra in recs:
        out += struct.pack('<BBHH', int(kind), int(d), int(px), int(py)) + string(tag)
        out += struct.pack('<4B', int(b1), int(b2), int(b3), int(extra))
    return out


def beve(path):
    """FORMATS 3.5: one event per line: ID TILEX TILEY NAME."""
    recs = [line.split() for _, line in lines(path)]
    out = struct.pack('>I', 0x42455645) + struct.pack('<BH', 1, len(recs))
    for i, x, y, name in recs:
        out += struct.pack('<3H', int(i), int(x), int(y)) + string(name)
    return out


def sprite(path):
    """FORMATS 4.1, big-endian. Lines:
    part X Y W H                 an image rectangle; parts are numbered from 0 in order
    frame TOP BOTTOM LEFT RIGHT  starts a frame (numbered from 0); the use/box/pair lines after it fill it
    use PART DX DY TRANSFORM     draws a part with its top-left at anchor + (DX, DY)
    box X Y W H                  a hit box: box 0 body, box 1 attack or contact
    pair A B                     a pair of numbers
    seq FORMAT TRANSFORM FRAME...        a sequence; with FORMAT 1 each FRAME is FRAME:EXTRA
    seqs N FORMAT TRANSFORM FRAME...     N equal sequences
    """
    parts, frames, seqs = [], [], []
    for _, line in lines(path):
        word = line.split()
        v = word[1:]
        if word[0] == 'part':
            parts.append([int(x) for x in v])
        elif word[0] == 'frame':
            frames.append({'bounds': [int(x) for x in v], 'use': [], 'box': [], 'pair': []})
        elif word[0] in ('use', 'box', 'pair'):
            frames[-1][word[0]].append([int(x) for x in v])
        elif word[0] in ('seq', 'seqs'):
            n = 1
            if word[0] == 'seqs':
                n, v = int(v[0]), v[1:]
            seqs += [(int(v[0]), int(v[1]), v[2:])] * n
    out = struct.pack('>iBBi', 0x53505258, 34, 1, len(parts))
    for p in parts:
        out += struct.pack('>4h', *p)
    out += struct.pack('>i', len(frames))
    for f in frames:
        out += struct.pack('>3i4h', len(f['use']), len(f['box']), len(f['pair']), *f['bounds'])
        for u in f['use'] + f['box'] + f['pair']:
            out += struct.pack('>%dh' % len(u), *u)
    out += struct.pack('>i', len(seqs))
    for fmt, trans, fr in seqs:
        nums = [int(x) for f in fr for x in (f.split(':') if fmt == 1 else [f])]
        out += struct.pack('>iBi', len(fr), fmt, trans) + struct.pack('>%dh' % len(nums), *nums)
    return out


def png(width, height):
    """A fully transparent RGBA image (FORMATS 2.3)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + b'\0' * 4 * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi():
    """A silent standard MIDI file (FORMATS 8): format 0, one track, 96 ticks per quarter note,
    tempo 120, one empty 4/4 bar, end of track."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def write(rel, data):
    path = os.path.join(OUT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    print('%-28s %6d bytes' % (rel, len(data)))


WRITERS = {'db': db, 'bset': bset, 'blay': blay, 'bobj': bobj, 'beve': beve, 'sprite': sprite}


def main():
    for root, dirs, files in sorted(os.walk(DATA)):
        for name in sorted(files):
            stem, ext = os.path.splitext(name[:-4]) if name.endswith('.txt') else (name, '')
            if ext[1:] in WRITERS:
                src = os.path.join(root, name)
                write(os.path.relpath(os.path.join(root, stem + ext), DATA), WRITERS[ext[1:]](src))
    for _, line in lines(os.path.join(DATA, 'sprite', 'list.txt')):
        target, source = line.split()
        write(target.lstrip('/'), sprite(os.path.join(DATA, 'sprite', source)))
    write('blank.png', png(320, 320))
    # The title (id 108) is drawn whole through drawRGB, which the emulator does not clip: it must fit the screen.
    write('title.png', png(240, 120))
    write('music/menu.mid', midi())


if __name__ == '__main__':
    main()
