# Track packs (r1 entries 1-9) in TrackLoader's format: 9 rows x 11 tracks, seeded by level index.
import math
import random
from struct import pack

# Difficulty per row (column c scales heights by 0.8+0.04c and adds c//3 features):
# features, hill px, drop px, width/height (lower = steeper), gap px (0 = none), gap chance
KNOBS = [(3, 30, 30, 7.0, 0, 0), (4, 30, 30, 6.5, 0, 0), (4, 36, 36, 6.0, 30, .1),
         (5, 42, 42, 5.5, 36, .2), (5, 48, 48, 5.0, 42, .3), (6, 54, 54, 4.5, 45, .35),
         (6, 60, 60, 4.2, 48, .4), (7, 66, 66, 3.9, 54, .45), (8, 72, 72, 3.6, 60, .5)]
HILL, DROP, GAP = 32, 33, 31


def track(level):
    row, col = divmod(level, 11)
    feats, hill, drop, ratio, gap, chance = KNOBS[row]
    rnd, k = random.Random(level), 0.8 + 0.04 * col
    nodes, marks, pos = [], [], [0, 0, 0.0, 0.0]

    def to(x, y, flag=0):
        pos[2] += x
        pos[3] += y
        nx, ny = round(pos[2] / 3), round(pos[3] / 3)
        nodes.append((flag, nx - pos[0], ny - pos[1]))
        pos[:2] = nx, ny

    def curve(w, h, half):
        n = max(2 if half else 3, round(w / 30))
        f = lambda t: (1 - math.cos(t * math.pi * (1 if half else 2))) / 2
        for i in range(1, n + 1):
            to(w / n, h * (f(i / n) - f((i - 1) / n)))

    for _ in range(2):
        to(30, 0)
    gaps = 0
    for i in range(feats + col // 3):
        m = rnd.uniform(.5, 1)
        if gap and i and pos[3] > -150 and (rnd.random() < chance or not gaps and i == (feats + col // 3) // 2):
            gaps += 1
            marks.append((len(nodes) - 1, GAP))
            d = drop * k * m
            curve(ratio * d / 2, -d, True)
            to(30, 0)
            to(24, 6)
            g = gap * (0.85 + 0.03 * col)
            to(g, -0.4 * g, 1)
            to(30, -9)
            to(30, -3)
        else:
            kind = rnd.choice(('hill', 'dip', 'drop' if pos[3] > -60 else 'climb', 'climb' if pos[3] < 30 else 'drop'))
            h = (hill if kind in ('hill', 'climb') else -drop) * k * m
            if m > .75:
                marks.append((len(nodes) - 1, HILL if h > 0 else DROP))
            if kind in ('hill', 'dip'):
                curve(ratio * abs(h), h, False)
            else:
                curve(ratio * abs(h) / 2, h, True)
        for _ in range(rnd.randint(1, 3 if row < 4 else 2)):
            to(30, 0)
    for _ in range(3):
        to(30, 0)
    return (pack('>h', len(nodes)) + b''.join(pack('>Bbb', *n) for n in nodes) +
            pack('>h', len(marks)) + b''.join(pack('>hBB', n, 128, t) for n, t in marks))


def packs():
    res = {}
    for row in range(9):
        blobs = [track(11 * row + c) for c in range(11)]
        rel, at = [], 45
        for s, b in enumerate(blobs):
            rel.append(at - 5 - 4 * s)
            at += len(b)
        res[65537 + row] = pack('>B11i', 11, *rel) + b''.join(blobs)
    return res
