# Type-0 Standard MIDI files from music.txt: id bpm program ticks-per-note notes (0 = rest).
from struct import pack


def vlq(n):
    b = bytes([n & 127])
    while n > 127:
        n >>= 7
        b = bytes([n & 127 | 128]) + b
    return b


def tune(bpm, prog, ticks, notes):
    ev, wait = b'\0\xff\x51\x03' + pack('>I', 60000000 // bpm)[1:] + bytes([0, 0xC0, prog]), 0
    for n in notes:
        if n:
            ev += vlq(wait) + bytes([0x90, n, 100]) + vlq(ticks) + bytes([0x80, n, 0])
            wait = 0
        else:
            wait += ticks
    ev += vlq(wait) + b'\xff\x2f\0'
    return b'MThd' + pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + pack('>I', len(ev)) + ev


def load(path):
    res = {}
    for line in open(path):
        if line.strip() and not line.startswith('#'):
            i, *v = map(int, line.split())
            res[i] = tune(v[0], v[1], v[2], v[3:])
    return res
