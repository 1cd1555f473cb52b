#!/usr/bin/env python3
"""Writes the game's resource files to src/main/resources from the listing tools/resources.txt.

Run from any directory:  python3 tools/make_resources.py [listing] [output dir]

Listing (one item a line; a line starting with '#', or the rest of a line after ' # ', is a comment):
  pack NAME [NAME...]     a pack file (every NAME gets the same content); the block lines follow
  I KIND ARGS             block I (or a range I-J) of the current pack; a later line for the same
                          index replaces an earlier one; indices not given are empty blocks
      BODY                indented lines after a block line are that block's body
Block kinds (all stored raw, flag byte 0; numbers little-endian):
  png W H RRGGBB          PNG image of one colour
  shorts V...             object-graph short[] (resources.md 2.3)
  text COUNT              string table number I with COUNT strings "T<id>" (id = I*512 + index);
                          body "ID TEXT" sets string ID
  sprite F A W H [P [FILL [COLOR...]]]
                          F frames (each one WxH module at the centre), A animations (one frame
                          each), P palettes of the colours given (ARGB hex, default 0 and FFFFFFFF),
                          every pixel colour index FILL (default 0); body "A[-B] F..." gives
                          animations A..B the frames F... (F*D: shown D ticks of 40 ms, default 1),
                          "frame I W H FILL" gives frame I a WxH module of colour index FILL at its
                          origin
  tiles N [P [COLOR...]]  tileset: N 16x16 tiles, tile k is frame and animation k in colour k+1
                          (colour 0 is the transparent key 00FF00FF)
  font SCALE [COLOR...]   font from the glyph body, pairs "CHAR HEX" (a CHAR longer than one letter is
                          a hex code point; HEX = 3x5 pixels, 15 bits, top row first), each pixel
                          drawn SCALE x SCALE; one palette (clear, COLOR) per colour given
  palette COLOR...        palette block (ARGB hex colours)
  records                 level/area record stream; body lines:
                            rec TYPE ID X Y P...   record with its parameters
                            script ID [B...]       script entry (opcode 101) with its byte params
                            op OP P...             instruction of the entry above
  rows                    global tables (piece 27 runScript); body lines "OP V...": opcode 200 (row
                          V0 of the item table gets V1...) or 201 (row V0-1 of the second table)
  cine                    cinematics of a level (cinematic-layout.md); body lines:
                            cinematic ID           cinematic with the tracks below
                            track TYPE FLAGS [ACTOR] track (type 1 camera, type 2 actor ACTOR)
                            key FRAME              keyframe of the track above
                            cmd OP V...            command of the keyframe above, operands as the
                                                   table OPERANDS sizes them
  dialogue BASE          dialogue script (node-layout.md) with actor 2: a line, a two-answer choice,
                          an end line; text ids T = BASE + 8*I (title), T+1 (speaker header),
                          T+2 .. T+6 (line, question, two answers, end line)
  map W H [TILE [BORDER]] map layer blocks, the index gives the part: 0 tiles, 1 flags, 2 size
  nibbles N [C:T...]      collision codes for N tile ids (code C for tile T, others 0)
  midi NOTE MS            one-note MIDI file
"""
import os
import re
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


def le16(v):
    return struct.pack('<h' if v < 0 else '<H', v)


def le32(v):
    return struct.pack('<i' if v < 0 else '<I', v)


def num(s):
    return int(s, 0)


def png(w, h, rgb):
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    row = b'\0' + bytes.fromhex(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def shorts(vals):
    n = len(vals)
    return bytes([0x19 if n > 255 else 0x11]) + (le16(n) if n > 255 else bytes([n])) + b''.join(le16(v) for v in vals)


def text(table, count, labels):
    strs = [labels.get(table * 512 + i, 'T%d' % (table * 512 + i)).encode('utf-8') for i in range(count)]
    out, end = bytes([table]) + le32(count), 0
    for s in strs:
        end += len(s)
        out += le32(end)
    return out + b''.join(strs)


def sprite(modules, frames, anims, palettes, pixels, chars=None, font=None):
    """modules: [(w,h)], frames: [[(module,x,y,flags)]], anims: [[frame]], palettes: [[argb]],
    pixels: per module an int fill or a list of colour indices."""
    out = le16(len(modules)) + b''.join(le16(w) + le16(h) for w, h in modules)
    out += le16(len(frames))
    for f in frames:
        out += bytes([len(f)]) + b''.join(le16(m) + le16(x) + le16(y) + bytes([fl]) for m, x, y, fl in f) + b'\0'
    out += le16(len(anims))
    for a in anims:
        out += bytes([len(a)]) + b''.join(le16(f) + bytes([d]) + le16(0) + le16(0) + b'\0'
                                          for f, d in (x if isinstance(x, tuple) else (x, 1) for x in a))
    out += bytes([len(palettes)]) + le16(len(palettes[0]))
    out += b''.join(le32(c) for p in palettes for c in p)
    for p in pixels:
        out += bytes([p]) if isinstance(p, int) else b'\xff' + bytes(p)
    out += le16(len(chars or []))
    if chars:
        out += b''.join(le16(c) for c in chars) + struct.pack('<Bbbb', *font)
    return out


def colors(args, default):
    return [int(c, 16) for c in args] or default


def blank_sprite(a, body):
    f, n, w, h = map(num, a[:4])
    p = num(a[4]) if len(a) > 4 else 1
    fill = num(a[5]) if len(a) > 5 else 0
    pal = colors(a[6:], [0, 0xffffffff])
    modules, fills, frames = [(w, h)], [fill], [[(0, -(w // 2), -(h // 2), 0)]] * f
    anims = [[k % f] for k in range(n)]
    for l in body:
        t = l.split()
        if t[0] == 'frame':
            modules.append((num(t[2]), num(t[3])))
            fills.append(num(t[4]))
            frames[num(t[1])] = [(len(modules) - 1, 0, 0, 0)]
            continue
        lo, _, hi = t[0].partition('-')
        for k in range(num(lo), num(hi or lo) + 1):
            anims[k] = [tuple(map(num, x.split('*'))) if '*' in x else num(x) for x in t[1:]]
    return sprite(modules, frames, anims, [pal] * p, fills)


def tiles(a):
    n = num(a[0])
    p = num(a[1]) if len(a) > 1 else 1
    pal = colors(a[2:], [0xff00ff] + [0xff000000 | (0x203040 * (k + 1) & 0xffffff) for k in range(n)])
    return sprite([(16, 16)] * n, [[(k, 0, 0, 0)] for k in range(n)], [[k] for k in range(n)], [pal] * p,
                  list(range(1, n + 1)))


def font(a, body):
    scale = num(a[0])
    pals = [[0, c] for c in colors(a[1:], [0xffffffff])]
    t = ' '.join(body).split()
    glyphs = [(chr(int(c, 16)) if len(c) > 1 else c, int(h, 16)) for c, h in zip(t[::2], t[1::2])]
    w, h = 3 * scale, 5 * scale
    modules, pixels, chars, frames = [], [], [], []
    for ch, bits in glyphs:
        rows = [[(bits >> (14 - (y // scale) * 3 - (x // scale))) & 1 for x in range(w)] for y in range(h)]
        pixels.append([v for r in rows for v in r])
        modules.append((w, h))
        m = len(modules) - 1
        for c in sorted({ch, ch.lower()}):
            chars.append(ord(c))
            frames.append([(m, 0, 0, 0)])
    return sprite(modules, frames, [[0]], pals, pixels, chars, (h, scale, 2 * scale, 4 * scale))


def records(body):
    out = b''
    for l in body:
        t = l.split()
        v = [num(x) for x in t[1:]]
        if t[0] == 'rec':
            out += bytes([v[0]]) + b''.join(le16(x) for x in v[1:4]) + le16(len(v) - 4) + b''.join(le16(x) for x in v[4:])
        elif t[0] == 'script':
            out += b'\x65' + le16(v[0]) + bytes([len(v) - 1] + v[1:])
        elif t[0] == 'op':
            out += bytes([v[0], len(v) - 1]) + b''.join(le16(x) for x in v[1:])
    return out


OPERANDS = {11: 'hh', 12: 'hh', 13: 'Bxxxx', 21: 'hh', 22: 'B', 23: 'i', 24: 'i', 31: 'xxxx', 32: 'xx',
            34: 'hh', 35: 'hhh', 36: 'hhhh', 37: 'h', 38: 'hh', 39: 'hhh', 41: 'hh', 50: 'hh', 60: 'hhh', 61: 'hhh',
            62: 'h', 63: 'hhhh', 64: 'h', 65: 'hhh', 66: 'hhh'}


def cine(body):
    """cinematic-layout.md: u8 count, {s16 id, s8 tracks}, then the tracks of every cinematic."""
    cines = []
    for l in body:
        t = l.split()
        v = [num(x) for x in t[1:]]
        if t[0] == 'cinematic':
            cines.append((v[0], []))
        elif t[0] == 'track':
            cines[-1][1].append((v, []))
        elif t[0] == 'key':
            cines[-1][1][-1][1].append((v[0], []))
        elif t[0] == 'cmd':
            fmt = OPERANDS.get(v[0], '')
            cines[-1][1][-1][1][-1][1].append(bytes([v[0]]) + struct.pack('<' + fmt, *v[1:1 + fmt.count('h') + fmt.count('B') + fmt.count('i')]))
    out = bytes([len(cines)]) + b''.join(le16(i) + bytes([len(c)]) for i, c in cines)
    for i, tracks in cines:
        for v, keys in tracks:
            out += bytes(v[:2]) + (le16(v[2]) if v[0] in (2, 3) else b'') + le16(len(keys))
            for frame, cmds in keys:
                out += le16(frame) + bytes([len(cmds)]) + b''.join(cmds)
    return out


def dialogue(index, a):
    """node-layout.md: a line, a two-answer choice and an end line; texts T (title) .. T+6. The
    partner is actor 2, the level's NPC; entries 0 and 1 (the restart of a scoring dialogue)."""
    t = num(a[0]) + 8 * index

    def lst(cmds):
        return bytes([len(cmds)]) + b''.join(bytes([f, 0]) + le16(0) + bytes([len(v)]) + b''.join(le16(x) for x in v)
                                             for f, v in cmds)
    npc, player = [(21, [t + 1]), (17, [2, 2])], [(21, [t + 1]), (17, [99, 99])]
    nodes = [(0, [(20, [t]), (1, [2, 2]), (13, [0]), (17, [2, 2])], [1]), (0, [(4, [t + 2])] + npc, [2]),
             (1, [(4, [t + 3])] + npc, [3, 4]), (0, [(4, [t + 4]), (7, [10])], [5]),
             (0, [(4, [t + 5]), (7, [-5])], [5]), (0, [(4, [t + 6])] + player, [])]
    out = le16(len(nodes))
    for i, (choice, cmds, branches) in enumerate(nodes):
        out += le16(i) + bytes([choice, 0]) + lst(cmds) + bytes([len(branches)]) + b''.join(le16(b) + b'\0' for b in branches)
    return out + le16(0) + b'\2' + le32(0) + le16(1) + le32(1) + le16(1)


def map_part(part, a):
    w, h = num(a[0]), num(a[1])
    tile = num(a[2]) if len(a) > 2 else 0
    border = num(a[3]) if len(a) > 3 else tile
    if part == 2:
        return le16(w) + le16(h)
    if part == 1:
        return bytes(w * h)
    return bytes(border if x in (0, w - 1) or y in (0, h - 1) else tile for y in range(h) for x in range(w))


def nibbles(a):
    codes = [0] * num(a[0])
    for p in a[1:]:
        c, t = p.split(':')
        codes[num(t)] = num(c)
    codes += [0] * (len(codes) & 1)
    return bytes(codes[i] << 4 | codes[i + 1] for i in range(0, len(codes), 2))


def midi(a):
    note, ms = num(a[0]), num(a[1])
    ticks = ms * 96 // 500
    trk = bytes([0, 0x90, note, 64]) + bytes([0x80 | ticks >> 7, ticks & 127] if ticks > 127 else [ticks]) \
        + bytes([0x80, note, 0, 0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def block(index, kind, a, body):
    if kind == 'png':
        return png(num(a[0]), num(a[1]), a[2])
    if kind == 'shorts':
        return shorts([num(x) for x in a])
    if kind == 'text':
        return text(index, num(a[0]), dict((num(l.split(None, 1)[0]), l.split(None, 1)[1]) for l in body))
    if kind == 'sprite':
        return blank_sprite(a, body)
    if kind == 'tiles':
        return tiles(a)
    if kind == 'font':
        return font(a, body)
    if kind == 'palette':
        return b''.join(le32(int(c, 16)) for c in a)
    if kind == 'records':
        return records(body)
    if kind == 'rows':
        return b''.join(bytes([num(t[0])]) + le16(len(t) - 1) + b''.join(le16(num(x)) for x in t[1:])
                        for t in (l.split() for l in body))
    if kind == 'cine':
        return cine(body)
    if kind == 'dialogue':
        return dialogue(index, a)
    if kind == 'map':
        return map_part(index, a)
    if kind == 'nibbles':
        return nibbles(a)
    if kind == 'midi':
        return midi(a)
    raise ValueError('unknown block kind ' + kind)


def pack(blocks):
    """One-segment pack: u16 block count, u16 segment count 1, u16 first block 0, u32 offsets."""
    n = len(blocks)
    pos = 6 + 4 * (n + 1)
    offs = []
    for b in blocks:
        offs.append(pos)
        pos += len(b) + 1 if b else 0
    offs.append(pos)
    return (le16(n) + le16(1) + le16(0) + b''.join(le32(o) for o in offs)
            + b''.join(b'\0' + b for b in blocks if b))


def unpack(data):
    """Reads a pack back as openArchive, seekSegment and readBlock do (one segment, stored blocks)."""
    total, segs = struct.unpack_from('<hh', data)
    first = struct.unpack_from('<%dh' % segs, data, 4)
    offs = struct.unpack_from('<%di' % (total - first[-1] + 1), data, 4 + 2 * segs)
    return [data[a + 1:b] if b > a and data[a] < 127 else b'' for a, b in zip(offs, offs[1:])]


def check_sprite(b):
    """Walks a sprite block as sprite-layout.md section 1 reads it; returns frames, animations."""
    p = [0]

    def rd(fmt):
        v = struct.unpack_from('<' + fmt, b, p[0])
        p[0] += struct.calcsize('<' + fmt)
        return v
    mods = [rd('HH') for _ in range(rd('H')[0])]
    frames = rd('H')[0]
    for _ in range(frames):
        for _ in range(rd('B')[0]):
            assert rd('HhhB')[0] < len(mods)
        points = rd('B')[0]
        p[0] += 4 * points
    anims = rd('H')[0]
    for _ in range(anims):
        for _ in range(rd('B')[0]):
            assert rd('HBhhB')[0] < frames
    pals, cols = rd('BH')
    p[0] += 4 * pals * cols
    for w, h in mods:
        if rd('B')[0] == 255:
            assert max(b[p[0]:p[0] + w * h]) < cols
            p[0] += w * h
    chars = rd('H')[0]
    p[0] += 2 * chars + (4 if chars else 0)
    assert p[0] == len(b), 'sprite block size'
    return '%df/%da' % (frames, anims)


def check_records(b):
    """Walks a record stream as loadLevel does; returns the record types and script ids."""
    types, scripts, p = {}, [], 0
    while p < len(b):
        if b[p] == 101:
            while p < len(b) and b[p] >= 101:
                if b[p] == 101:
                    scripts.append(struct.unpack_from('<H', b, p + 1)[0])
                    p += 4 + b[p + 3]
                else:
                    p += 2 + 2 * b[p + 1]
            continue
        types[b[p]] = types.get(b[p], 0) + 1
        p += 9 + 2 * struct.unpack_from('<h', b, p + 7)[0]
    assert p == len(b), 'record stream size'
    return 'types %s scripts %s' % (sorted(types.items()), scripts)


def main():
    listing = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'tools', 'resources.txt')
    outdir = sys.argv[2] if len(sys.argv) > 2 else os.path.join(ROOT, 'src', 'main', 'resources')
    packs, cur, last = [], None, None
    for raw in open(listing, encoding='utf-8'):
        line = '' if raw.lstrip().startswith('#') else raw.split(' # ', 1)[0].rstrip()
        if not line.strip():
            continue
        if line[0] in ' \t':
            last[3].append(line.strip())
            continue
        t = line.split()
        if t[0] == 'pack':
            cur = (t[1:], {})
            packs.append(cur)
            last = None
            continue
        m = re.match(r'(\d+)(?:-(\d+))?$', t[0])
        lo, hi = int(m.group(1)), int(m.group(2) or m.group(1))
        last = [t[1], t[2:], (lo, hi), []]
        for i in range(lo, hi + 1):
            cur[1][i] = last
    os.makedirs(outdir, exist_ok=True)
    total = 0
    for names, spec in packs:
        blocks = [block(i, spec[i][0], spec[i][1], spec[i][3]) if i in spec else b''
                  for i in range(max(spec) + 1)]
        data = pack(blocks)
        assert unpack(data) == blocks
        notes = []
        for i, b in enumerate(blocks):
            if i in spec and spec[i][0] in ('sprite', 'tiles', 'font'):
                notes.append(check_sprite(b))
            if i in spec and spec[i][0] == 'records' and b:
                notes.append('block %d %s' % (i, check_records(b)))
        kinds = {}
        for i in sorted(spec):
            kinds.setdefault(spec[i][0], []).append(i)
        summary = ', '.join('%s %s' % (k, ranges(v)) for k, v in kinds.items())
        for n in names:
            with open(os.path.join(outdir, n.lstrip('/')), 'wb') as f:
                f.write(data)
            total += len(data)
        print('%-34s %6d bytes  %3d blocks: %s' % (' '.join(names), len(data), len(blocks), summary))
        if notes:
            print('    ' + ' '.join(sorted(set(notes), key=notes.index)))
    print('%d files, %d bytes in %s' % (sum(len(p[0]) for p in packs), total, outdir))


def ranges(v):
    out, s = [], v[0]
    for a, b in zip(v, v[1:] + [None]):
        if b != a + 1:
            out.append(str(s) if s == a else '%d-%d' % (s, a))
            s = b
    return ','.join(out)


if __name__ == '__main__':
    main()
