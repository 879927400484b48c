# Flat-box placeholder sprites from sprites.txt, in the format that Sprite.read reads.
import math
from struct import pack


def sprite(w, h, pivot, colours, frames=None, ms=100, seats=False, layouts=()):
    cols = [-1 if c == '-' else int(c, 16) for c in colours.split('/')]
    n = frames or len(cols)
    if ',' in pivot:
        px, py = map(int, pivot.split(','))
    else:
        px, py = int(pivot[0]) * w // 2, int(pivot[1]) * h // 2
    out = pack('>B', n)
    for f in range(n):
        lay = list(layouts)
        if seats:
            a, u, t = w // 4, h // 2, -f * math.pi / 16
            lay = [(round(s * a * math.cos(t) - u * math.sin(t)), round(-s * a * math.sin(t) - u * math.cos(t)), 0, 0, k)
                   for k, s in enumerate((-1, 1))]
        out += pack('>hhhhiB', w, h, px, py, cols[f % len(cols)], len(lay))
        out += b''.join(pack('>hhhhB', *l) for l in lay)
    return out + pack('>BB', 1, n) + b''.join(pack('>BH', f, ms) for f in range(n))


def load(path):
    res = {}
    for line in open(path):
        if line.strip() and not line.startswith('#'):
            ids, w, h, pivot, colours, *opts = line.split()
            kw = {'layouts': []}
            for o in opts:
                if o == 'seats':
                    kw['seats'] = True
                elif o[0] in 'xt':
                    kw['frames' if o[0] == 'x' else 'ms'] = int(o[1:])
                else:
                    kw['layouts'].append(tuple(map(int, o[2:].split(','))))
            data = sprite(int(w), int(h), pivot, colours, **kw)
            for i in ids.split(','):
                res[int(i)] = data
    return res
