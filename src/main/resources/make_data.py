#!/usr/bin/env python3
"""Writes the game's binary data files in their plainest working form (big-endian, as DataInputStream reads).
Run from this folder: python3 make_data.py"""
import struct
import zlib


def anim():
    """/anim.bin: AnimationData ranges, 48 sequences of one frame and no ranges."""
    return struct.pack('>h', 48) + struct.pack('>hhh', 0, 1, 0) * 48


def frames():
    """/frames.bin: 84 frame sequences of 8 frames (100 ms each); plain rectangles and lines where the game draws."""
    shapes = {
        72: [(10, 1), (4, 0, 0, 16, 16), (10, 2), (3, 0, 0, 16, 16)],  # tiled background
        19: [(10, 3), (6, -4, -4, 8, 8)],                              # map location marker
        20: [(10, 4), (5, -8, -8, 16, 16)], 21: [(10, 5), (5, -10, -10, 20, 20)],
        24: [(10, 1), (4, 0, 0, 8, 8)], 41: [(10, 2), (6, -3, -3, 6, 6)], 42: [(10, 3), (6, -3, -3, 6, 6)],
        52: [(10, 6), (6, -4, -4, 8, 8)], 53: [(10, 7), (6, -4, -4, 8, 8)], 54: [(10, 8), (6, -4, -4, 8, 8)],
        55: [(10, 6), (5, -5, -5, 10, 10)], 56: [(10, 7), (5, -5, -5, 10, 10)], 57: [(10, 8), (5, -5, -5, 10, 10)],
        59: [(10, 3), (8, -4, 4, 0, -4, 1), (8, 0, -4, 4, 4, 1)],      # scroll arrows
        60: [(10, 3), (5, -12, -12, 24, 24)], 13: [(10, 8), (6, -6, -6, 12, 12)], 83: [(10, 3), (3, -6, -6, 12, 12)],
    }
    out = bytearray()
    for s in range(84):
        out += bytes([8])
        for f in range(8):
            out += struct.pack('>h', 100)
            parts = shapes.get(s, []) if (f == 0 or s not in (59,)) else shapes[s]
            if s == 59 and f == 1:
                parts = [(10, 3), (8, -4, -4, 0, 4, 1), (8, 0, 4, 4, -4, 1)]
            out += bytes([len(parts)])
            for p in parts:
                out += bytes([p[0]])
                if p[0] == 10:
                    out += bytes([p[1]])
                elif p[0] == 8:
                    out += struct.pack('>hhhhB', *p[1:])
                else:
                    out += struct.pack('>hhhh', *p[1:])
    return bytes(out)


def palette():
    """/palette.bin: 256 RGB colours (768 bytes)."""
    colours = [(0, 0, 0), (24, 40, 72), (60, 90, 140), (255, 255, 255), (255, 200, 0), (120, 120, 120),
               (205, 127, 50), (192, 192, 192), (255, 215, 0)]
    colours += [(0, 0, 0)] * (256 - len(colours))
    colours[29] = (200, 0, 0)
    colours[38] = (0, 200, 0)
    return bytes(c for rgb in colours for c in rgb)


def parts():
    """/parts.bin: 137 empty image parts (9 bytes each)."""
    return bytes(137 * 9)


def layout():
    """/layout.bin: the AnimationPlayer layout bank, one entity per screen (sequences.txt names them).
    A point is (px, py, fx, fy): x = px + W*fx/255, y = py + H*fy/255. Palette: 0 black, 1 background,
    2 panel, 3 white, 4 bar."""
    top, full, mid = (0, 0, 0, 0), (0, 0, 255, 255), (0, 0, 128, 128)

    def at(p, dx=0, dy=0):
        return (p[0] + dx, p[1] + dy, p[2], p[3])

    def fill(c, a=top, b=full):
        return (b'\x00' + bytes([c]), [a, b])

    def region(i, a, b=full):
        return (b'\x01' + bytes([i]), [a, b])

    def item(i, p=top):
        return (b'\x02' + bytes([i]), [p])

    def text(t, p, anchor=17, font=0):
        return (struct.pack('>bhhh', 4, t, anchor, font), [p])

    def host(t, p, anchor=17, font=0):
        return (struct.pack('>bhhh', 5, t, anchor, font), [p])

    def box(t, a, b, scroll=0):
        return (struct.pack('>bhhhbb', 6, t, 20, 0, 2, scroll), [a, b])

    title = host(3, (0, 2, 128, 0), 17, 3)
    page = lambda t: [fill(1), title, text(49, (0, -18, 128, 255)), box(t, (8, 26, 0, 0), (-8, -22, 255, 255))]
    panel = [fill(1, (0, -55, 0, 255)), fill(1, top, (0, 22, 255, 0)), host(3, (4, 2, 0, 0), 20, 3)]
    stats = [i for k in range(4) for i in (text(40 + k, (2, 40 + 16 * (k & 1), 128 * (k >> 1), 0), 20),
                                           item(8 + k, (44, 44 + 16 * (k & 1), 128 * (k >> 1), 0)))]
    entities = [
        [fill(1), title],                                                        # 0 menus
        [fill(1), text(36, at(mid, 0, -20)), text(37, mid)],                    # 1 logo
        [fill(1), title, fill(2, at(mid, -60, -4), at(mid, 60, 4)),
         fill(4, at(mid, -60, -4), at(mid, -60, 4))],                           # 2 loading
        [fill(1), text(38, at(mid, 0, -16), 17, 3), text(48, at(mid, 0, 8))],   # 3 splash
        page(21), page(18), page(19), page(20),                                 # 4-7 help pages
        [fill(1), title, box(22, (8, 26, 0, 0), (-8, -8, 255, 255))],           # 8 about
        [item(32), title],                                                       # 9 extras
        [fill(1), title, text(44, (0, -44, 128, 255)), text(45, (-2, -26, 128, 255), 24),
         host(49, (2, -26, 128, 255), 20)],                                     # 10 quick race
        [item(2), title, host(17, (0, 22, 128, 0))] + stats + [host(35, (0, -36, 128, 255)),
                                                         text(27, (0, -18, 128, 255))],  # 11 garage
        [item(2), title, host(17, (0, -22, 128, 255))],                         # 12 car choice
        [fill(1), region(2, (0, 22, 0, 0))] + panel + [
            item(19, (0, -15, 128, 128)), text(20, (-36, 4, 255, 0), 24), host(56, (-36, 4, 255, 0), 20),
            text(46, (4, -53, 0, 255), 20), host(48, (60, -53, 0, 255), 20), item(21, (-4, -53, 255, 255)),
            host(25, (-8, -53, 255, 255), 24), box(24, (4, -34, 0, 255), (-4, -2, 255, 255), 1)],  # 13 map
        [fill(1), region(2, (0, 22, 0, 0))] + panel + [
            host(9, (4, -53, 0, 255), 20), text(39, (-40, -53, 255, 255), 24), host(45, (-40, -53, 255, 255), 20),
            box(8, (4, -34, 0, 255), (-4, -2, 255, 255), 1)],                  # 14 district
        [fill(1), title, host(9, (0, 30, 128, 0), 17, 3), box(8, (8, 54, 0, 0), (-8, -44, 255, 255))],  # 15 district card
        [fill(3, (-82, -42, 128, 128), (82, 42, 128, 128)), fill(2, (-80, -40, 128, 128), (80, 40, 128, 128)),
         text(28, (0, -34, 128, 128))],                                         # 16 reset popup
        [fill(1), title, text(30, at(mid, 0, -30))],                            # 17 new career
    ]
    runs = {2: [(4 * 6, 1, 2000, 60)]}                  # loading bar: its end point's px grows over 2 s
    slots = {0: 2, 1: 2, 2: 2, 4: 4, 5: 4, 6: 6}
    ops = [op for e in entities for op, _ in e]
    points = sum(len(p) for e in entities for _, p in e)
    out = struct.pack('>bb', len(entities), 5) + bytes([0, 0, 0, 24, 40, 72, 60, 90, 140, 255, 255, 255, 255, 200, 0])
    out += struct.pack('>bhhhh', 0, sum(slots[o[0]] for o in ops), 4 * points,
                       3 * sum(len(r) for r in runs.values()), 0)
    for n, e in enumerate(entities):
        pts = [p for _, ps in e for p in ps]
        out += struct.pack('>bbb', len(e), 0, len(pts)) + b''.join(struct.pack('>hhBB', *p) for p in pts)
        out += struct.pack('>h', len(runs.get(n, []))) + b''.join(struct.pack('>hbhh', *r) for r in runs.get(n, []))
        out += b''.join(op for op, _ in e)
    return out


def script():
    """/script.bin: ScriptInterpreter sections. 0-2 first visits of locations 0, 1 and 7, 32 the map hints;
    the others yield. A section shown by the board holds its texts with 08 01 ... 08 00."""
    lengths = [5, 1, 5, 2, 1, 2, 1, 6, 2, 5, 2, 2, 3, 6, 9, 5, 5, 17, 5, 17, 17, 2, 1, 2, 11, 2, 9, 5, 10, 10, 6, 9, 6,
               5, 7, 7, 7, 14, 9, 7, 3, 10]

    def section(*ops):
        counts = [0] * 42
        code = b''
        for op in ops:
            counts[op[0]] += 1
            code += op
            assert len(op) == lengths[op[0]]
        return struct.pack('>42i', *counts) + code

    def hold(flag):
        return bytes([8, flag])

    def text(text_id, x, y, ms):
        return struct.pack('>bhBBBBi', 24, text_id, x, y, 0, 2, ms)

    def wait(ms):
        return struct.pack('>bi', 0, ms)

    def reward(amount):
        return bytes([25, amount])

    sections = [section(b'\x01')] * 33
    sections[0] = section(hold(1), text(180, 8, 40, 2500), wait(2500), text(181, 8, 40, 2500), wait(2500), hold(0))
    sections[1] = section(hold(1), text(183, 8, 40, 2500), wait(2500), reward(2), hold(0))
    sections[2] = section(hold(1), text(184, 8, 40, 3000), wait(3000), hold(0))
    sections[32] = section(hold(1), text(182, 8, 40, 3000), wait(3000), hold(0))
    return bytes([len(sections)]) + b''.join(sections)


def png():
    """/blank.png: a 1x1 white PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 1, 1, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b'\x00\xff\xff\xff')) + chunk(b'IEND', b''))


def midi():
    """/music.mid and /sound.mid: silent MIDI files (22 bytes, first byte 'M')."""
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'


def model():
    """/model.m3g: placeholder model; the M3G stand-in gives blank roots for it."""
    return b'M3G placeholder model\n'


FILES = {'anim.bin': anim, 'frames.bin': frames, 'palette.bin': palette, 'parts.bin': parts, 'layout.bin': layout,
         'script.bin': script, 'blank.png': png, 'music.mid': midi, 'sound.mid': midi, 'model.m3g': model}

if __name__ == '__main__':
    for name, make in FILES.items():
        with open(name, 'wb') as f:
            f.write(make())
