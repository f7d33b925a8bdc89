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
    """/layout.bin: the AnimationPlayer layout bank."""
    return struct.pack('>bbbhhhh', 0, 0, 0, 0, 0, 0, 0)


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
