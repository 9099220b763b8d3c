#!/usr/bin/env python3
"""Writes the R class of each AAR's package from the R.txt it ships.

The AARs' own resources are not packaged with the app here, and their R.txt gives every id as
0x0, so each field gets an id of its own, above the app's entries. What the libraries do with
their R at run time on these paths (tag keys, view ids) needs nothing more; a styleable keeps
the framework's attr ids and takes the generated ids of its own attrs.
Usage: aar_r.py <folder of .aar files> <output source folder>
"""
import glob
import os
import re
import sys
import zipfile

TYPES = {"anim": 0x01, "animator": 0x02, "attr": 0x03, "bool": 0x04, "color": 0x05, "dimen": 0x06,
         "drawable": 0x07, "id": 0x08, "integer": 0x09, "interpolator": 0x0a, "layout": 0x0b,
         "plurals": 0x0c, "string": 0x0d, "style": 0x0e, "xml": 0x10, "font": 0x11, "raw": 0x12}


def main(aar_dir, out_dir):
    ids = {}  # (type, name) -> id, shared by every package as one merged R would be
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
        with zipfile.ZipFile(aar) as archive:
            names = archive.namelist()
            if "R.txt" not in names:
                continue
            lines = archive.read("R.txt").decode().splitlines()
            package = re.search(r'package="([^"]+)"', archive.read("AndroidManifest.xml").decode()).group(1)
        if not lines:
            continue
        classes = {}
        for line in lines:
            kind, rtype, name, value = line.split(" ", 3)
            if rtype == "styleable":
                continue
            key = (rtype, name)
            if key not in ids:
                ids[key] = 0x7f000000 | TYPES[rtype] << 16 | 0x8000 + sum(1 for k in ids if k[0] == rtype)
            classes.setdefault(rtype, []).append("public static int %s = 0x%08x;" % (name, ids[key]))
        for line in lines:
            kind, rtype, name, value = line.split(" ", 3)
            if rtype != "styleable":
                continue
            if kind == "int[]":
                values = [v.strip() for v in value.strip("{} ").split(",") if v.strip()]
                attrs = {int(l.split()[3]): l.split()[2][len(name) + 1:] for l in lines
                         if l.startswith("int styleable %s_" % name) and l.split()[3].isdigit()}
                values = [v if int(v, 16) else "0x%08x" % ids.get(("attr", attrs.get(i, "")), 0)
                          for i, v in enumerate(values)]
                classes.setdefault(rtype, []).append("public static int[] %s = { %s };" % (name, ", ".join(values)))
            else:
                classes.setdefault(rtype, []).append("public static int %s = %s;" % (name, value))
        folder = os.path.join(out_dir, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as source:
            source.write("package %s;\n\npublic final class R {\n" % package)
            for rtype, fields in classes.items():
                source.write("    public static final class %s {\n" % rtype)
                source.writelines("        %s\n" % field for field in fields)
                source.write("    }\n")
            source.write("}\n")


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
