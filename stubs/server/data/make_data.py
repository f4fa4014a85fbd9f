#!/usr/bin/env python3
"""Writes the backend stand-in's data: catalogue.json and the small files under files/.
Run from this folder: python3 make_data.py. The server computes URLs and MD5s itself."""
import json, os, struct, wave, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, 'files')
os.makedirs(FILES, exist_ok=True)


def write(name, data):
    with open(os.path.join(FILES, name), 'wb') as f:
        f.write(data)
    return name


def png(w, h, rgb, raw=None):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = raw or b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def lut(tint):
    """512x512 lookup table as FrameProgram samples it (8x8 tiles of 64x64, blue by tile), shifted by tint.
    Rows use PNG's Sub filter, which keeps the ramps small."""
    raw = b''
    for y in range(512):
        row = [min(255, max(0, v + t)) for x in range(512)
               for v, t in zip(((x % 64) * 255 // 63, (y % 64) * 255 // 63, ((y // 64) * 8 + x // 64) * 255 // 63), tint)]
        raw += b'\1' + bytes((row[i] - (row[i - 3] if i >= 3 else 0)) & 255 for i in range(len(row)))
    return png(512, 512, None, raw)


def ck(t, i, d):
    return struct.pack('<iii', len(d), t, i) + d + b'\0' * 4


def container(parts):
    """Chunk container as ChunkFile reads it: [(type, id, bytes)], type = category*100 + mode."""
    off = 27 + 12 * len(parts)
    marks = body = b''
    for t, i, d in parts:
        marks += struct.pack('<iii', t, i, off + len(body))
        body += ck(t, i, d)
    return bytes.fromhex('808057460d0a1a0a') + b'\0\0\0' + ck(0, 0, marks) + body + ck(-1, 0, b'')


def xor_part(t, i, d, key=bytes(range(1, 17))):
    """Mode 2 chunk: 16-byte key, then the data XOR'd with the key repeated."""
    return (t, i, key + bytes(b ^ key[n % 16] for n, b in enumerate(d)))


def wav(seconds, freq_hz):
    import io, math
    buf = io.BytesIO()
    with wave.open(buf, 'wb') as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000)
        w.writeframes(b''.join(struct.pack('<h', int(3000 * math.sin(2 * math.pi * freq_hz * n / 8000)))
                               for n in range(int(8000 * seconds))))
    return buf.getvalue()


def mp4(name, w, h):
    """A 3 s sample video (test pattern, H.264), made with Debian's ffmpeg."""
    import subprocess
    subprocess.run(['ffmpeg', '-y', '-loglevel', 'error', '-f', 'lavfi', '-i', 'testsrc=size=%dx%d:rate=15:duration=3' % (w, h),
                    '-c:v', 'libx264', '-pix_fmt', 'yuv420p', '-bitexact', '-movflags', '+faststart',
                    os.path.join(FILES, name)], check=True)


def template_json(name, w, h, title):
    ks = lambda p, s: {"o": {"k": 100}, "r": {"k": 0}, "p": {"k": p}, "s": {"k": s}}
    return json.dumps({
        "v": "5.5.2", "fr": 25, "ip": 0, "op": 75, "w": w, "h": h, "nm": name, "ddd": 0,
        "assets": [{"id": "image_0", "w": w * 5 // 6, "h": h * 5 // 8, "u": "images/", "p": "img_0.png"}],
        "layers": [
            {"ddd": 0, "ind": 3, "ty": 5, "nm": title, "parent": 2, "ip": 0, "op": 75,
             "ks": ks([0, 0, 0], [100, 100, 100]),
             "t": {"d": {"k": [{"s": {"s": 48, "f": "Sans", "t": title, "fc": [1, 1, 1]}, "t": 0}]}}},
            {"ddd": 0, "ind": 2, "ty": 4, "nm": "title_text", "ip": 0, "op": 75,
             "ks": ks([w // 2, h * 7 // 8, 0], [100, 100, 100]),
             "shapes": [{"ty": "gr", "it": [{"ty": "rc", "s": {"k": [w * 5 // 6, 120]}}]}]},
            {"ddd": 0, "ind": 1, "ty": 2, "nm": "photo_image", "refId": "image_0", "ip": 0, "op": 75,
             "ks": {"o": {"k": 100}, "r": {"k": 0}, "p": {"k": [w // 2, h * 7 // 16, 0]},
                    "s": {"k": [{"t": 0, "s": [100, 100, 100], "e": [120, 120, 100],
                                 "o": {"x": [0.33, 0.33, 0.33], "y": [0, 0, 0]},
                                 "i": {"x": [0.67, 0.67, 0.67], "y": [1, 1, 1]}}, {"t": 75}]}}}]}).encode()


def template_file(name, w, h, title, xor=False):
    text_bean = json.dumps({"word": {"text": title, "fontSize": 48, "textColor": "FFFFFF",
                                     "textAlignment": "1", "gradientColors": []}}).encode()
    data = template_json(name, w, h, title)
    return container([xor_part(502, 1, data) if xor else (501, 1, data),
                      (701, 2, b'[{"id":3,"type":801,"name":"title_text.json"}]'),
                      (801, 3, text_bean)])


# Template containers, covers, music, filters, stickers, text styles, the latest app.
write('tpl_portrait.wf', template_file('portrait', 720, 1280, 'Your title'))
write('tpl_square.wf', template_file('square', 720, 720, 'Hello', xor=True))
mp4('preview_portrait.mp4', 72, 128)
mp4('preview_square.mp4', 72, 72)
colors = [(230, 80, 80), (80, 160, 230), (90, 200, 120), (240, 200, 60)]
for n, c in enumerate(colors):
    write('cover_%d.png' % n, png(9, 16, c))
write('music_1.wav', wav(1.0, 440))
write('music_2.wav', wav(1.0, 660))
write('filter_warm.wf', container([(101, 1, lut((24, 8, -24))), (601, 2, b'{"lutIntensity":1.0}')]))
write('filter_cool.wf', container([xor_part(102, 1, lut((-24, 0, 24))), (601, 2, b'{"lutIntensity":0.8}')]))
write('sticker_star.wf', container([(201, 1, png(32, 32, (250, 220, 0)))]))
write('sticker_blink.wf', container([(301, i, png(32, 32, c)) for i, c in enumerate(colors, 1)]))
# Text style as TextStyleFragment reads it: chunk 1 the style JSON (TextBean), chunk 2 the backgroundImageSize image.
style = {"backgroundImageSize": "{200,100}", "word": {"text": "Text", "fontSize": 40, "maxFontSize": 60, "minFontSize": 12,
                                                     "textAlignment": "1", "textColor": "FFFFFF", "gradientColors": []}}
write('style_plain.wf', container([(101, 1, json.dumps(style).encode()), (201, 1, png(200, 100, (40, 40, 60)))]))
# the template font: a copy of a font this machine has (Debian's fonts-dejavu-core)
with open('/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf', 'rb') as f:
    write('dejavu_sans_mono.ttf', f.read())
write('app-latest.apk', b'PK\x05\x06' + b'\0' * 18)

categories = [{"categoryId": "1", "categoryName": "Hot", "preview": "cover_0.png"},
              {"categoryId": "2", "categoryName": "Love", "preview": "cover_1.png"},
              {"categoryId": "3", "categoryName": "Travel", "preview": "cover_2.png"}]
templates = []
for n in range(1, 25):
    square = n % 2 == 0
    templates.append({
        "templateId": "t%02d" % n, "name": "Template %d" % n, "desc": "A demo template",
        "categories": ["1", "2" if n <= 12 else "3"],
        "cover": "cover_%d.png" % (n % 4), "coverWidth": 9, "coverHeight": 16,
        "previewVideoWidth": 720, "previewVideoHeight": 720 if square else 1280,
        "previewVideo": "preview_square.mp4" if square else "preview_portrait.mp4",
        "wf": "tpl_square.wf" if square else "tpl_portrait.wf", "frames": ["0"],
        "music": "music_%d.wav" % (1 + n % 2), "musicId": "m%d" % (1 + n % 2),
        "fonts": ["DejaVu Sans Mono"] if n % 3 == 0 else [],
        "enable": "0" if n == 24 else "1"})

catalogue = {
    "config": {"helpUrl": "help", "shareUrl": "share", "canFeedbackTemplate": 1, "canShareTemplate": 1,
               "appCheck": True, "adSwitch": {"banner": False, "interstitial": False, "setting": False}},
    "recCategoryId": "1",
    "categories": categories,
    "templates": templates,
    "musicCollected": {"categoryId": "mc0", "categoryName": "Collected"},
    "music": [{"categoryId": "mc1", "categoryName": "Pop",
               "musicList": [{"musicId": "m1", "musicName": "Tone A", "singer": "Stand-in", "duration": "00:01",
                              "preview": "cover_0.png", "file": "music_1.wav", "enable": "1"}]},
              {"categoryId": "mc2", "categoryName": "Calm",
               "musicList": [{"musicId": "m2", "musicName": "Tone E", "singer": "Stand-in", "duration": "00:01",
                              "preview": "cover_1.png", "file": "music_2.wav", "enable": "1"}]}],
    "filters": [{"categoryId": "fc1", "categoryName": "Basic",
                 "filterList": [{"filterId": "f1", "filterName": "Warm", "preview": "cover_0.png",
                                 "file": "filter_warm.wf", "enable": "1"},
                                {"filterId": "f2", "filterName": "Cool", "preview": "cover_1.png",
                                 "file": "filter_cool.wf", "enable": "1"}]}],
    "stickers": [{"stickerId": "s1", "name": "Star", "preview": "cover_3.png", "type": 2, "frame": 0,
                  "file": "sticker_star.wf", "enable": "1"},
                 {"stickerId": "s2", "name": "Blink", "preview": "cover_2.png", "type": 3, "frame": 4,
                  "file": "sticker_blink.wf", "enable": "1"}],
    "textStyles": [{"textStyleId": "ts1", "name": "Plain", "preview": "cover_3.png", "file": "style_plain.wf",
                    "font": "dejavu_sans_mono.ttf", "enable": "1"}],
    "fonts": [{"fontName": "DejaVu Sans Mono", "file": "dejavu_sans_mono.ttf"}],
    "app": {"version": "1.2.0", "description": "Faster export.", "file": "app-latest.apk", "forceUpdate": 0},
}
with open(os.path.join(HERE, 'catalogue.json'), 'w') as f:
    json.dump(catalogue, f, indent=1)
