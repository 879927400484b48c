# Builds the resource archives r1, r2 (sprites, tracks, MIDI) and l0_0 (strings): make_archives.py SRC_DIR OUT_DIR
import os
import sys
from struct import pack

sys.dont_write_bytecode = True
import midi
import sprites
import tracks


def archive(entries, count):
    offs, at = [], 8 + 4 * count
    for i in range(count):
        offs.append(at)
        at += len(entries.get(i, b''))
    return pack('>II%dI' % count, at, count, *offs) + b''.join(entries.get(i, b'') for i in range(count))


def strings(path):
    res = {}
    for line in open(path, encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            i, text = line.rstrip('\n').split('=', 1)
            b = text.encode('utf-8')
            res[int(i)] = pack('>H', len(b)) + b
    return res


def main(src, out):
    res = sprites.load(os.path.join(src, 'sprites.txt'))
    res.update(tracks.packs())
    res.update(midi.load(os.path.join(src, 'music.txt')))
    os.makedirs(out, exist_ok=True)
    files = {'l0_0': strings(os.path.join(src, 'strings.txt'))}
    for a in (1, 2):
        files['r%d' % a] = {i & 0xFFFF: d for i, d in res.items() if i >> 16 == a}
    for name, entries in files.items():
        with open(os.path.join(out, name), 'wb') as f:
            f.write(archive(entries, max(entries) + 1))


if __name__ == '__main__':
    main(*sys.argv[1:3])
