#!/usr/bin/env python3
"""aapt（v1）はリソース型 ID 1 を必ず attr にするため、R.java の color = 0x7f01xxxx を直接は作れない。
aapt が作ったリソース APK の resources.arsc で、空の attr 型と指定した型の ID（型名の並びと各チャンクの ID）を入れ替える。
Usage: res_type_ids.py RESOURCES_APK TYPE_NAME"""
import struct, sys, zipfile

def pool_strings(buf, off):
    _, hsize, _, count, _, flags, start, _ = struct.unpack_from("<HHIIIIII", buf, off)
    utf8 = flags & 0x100
    names = []
    for i in range(count):
        p = off + start + struct.unpack_from("<I", buf, off + hsize + 4 * i)[0]
        if utf8:
            p += 1 + (buf[p] >> 7)          # 文字数
            n = buf[p]; p += 1
            names.append(bytes(buf[p:p + n]).decode())
        else:
            n = struct.unpack_from("<H", buf, p)[0]
            names.append(bytes(buf[p + 2:p + 2 + 2 * n]).decode("utf-16le"))
    return hsize, names

def patch(arsc, type_name):
    buf = bytearray(arsc)
    off = struct.unpack_from("<H", buf, 2)[0]
    while off < len(buf):
        ctype, _, csize = struct.unpack_from("<HHI", buf, off)
        if ctype == 0x0200:                  # package
            type_strings = off + struct.unpack_from("<I", buf, off + 268)[0]
            hsize, names = pool_strings(buf, type_strings)
            if names[0] != "attr":
                raise SystemExit("type 1 is " + names[0])
            moved = names.index(type_name) + 1
            a, b = type_strings + hsize, type_strings + hsize + 4 * (moved - 1)
            buf[a:a + 4], buf[b:b + 4] = buf[b:b + 4], buf[a:a + 4]
            p = off + struct.unpack_from("<H", buf, off + 2)[0]
            while p < off + csize:
                t, _, s = struct.unpack_from("<HHI", buf, p)
                if t in (0x0201, 0x0202):    # type / typeSpec
                    if buf[p + 8] == 1 and struct.unpack_from("<I", buf, p + 12)[0]:
                        raise SystemExit("attr type is not empty")
                    if buf[p + 8] in (1, moved):
                        buf[p + 8] = 1 + moved - buf[p + 8]
                p += s
        off += csize
    return bytes(buf)

apk, type_name = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i.filename)) for i in z.infolist()]
with zipfile.ZipFile(apk, "w") as z:
    for info, data in entries:
        z.writestr(info, patch(data, type_name) if info.filename == "resources.arsc" else data)
