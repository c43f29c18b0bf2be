#!/usr/bin/env python3
"""Android steps of the Maven build (generate-sources), on a clean checkout:
puts each AAR's classes.jar on the class path (target/classes), makes
R.java and the resource apk with Debian's aapt, writes R classes for the AAR
packages (ids kept unique across them) and Robolectric's test_config.properties."""
import io, os, re, subprocess, sys, zipfile

target = sys.argv[1]
base = os.path.dirname(target)
aars = os.path.join(target, "aars")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
os.makedirs(classes, exist_ok=True)
os.makedirs(gen, exist_ok=True)

libs = []
for name in sorted(n for n in os.listdir(aars) if n.endswith(".aar")):
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        entries = aar.namelist()
        if "classes.jar" in entries:
            with zipfile.ZipFile(io.BytesIO(aar.read("classes.jar"))) as z:
                for entry in z.namelist():
                    if entry.endswith(".class") and not entry.endswith("module-info.class"):
                        z.extract(entry, classes)
        if "R.txt" in entries and "AndroidManifest.xml" in entries:
            package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode("utf-8")).group(1)
            libs.append((package, aar.read("R.txt").decode("utf-8").splitlines()))

res = os.path.join(base, "src", "main", "res")
main_manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
assets = os.path.join(base, "src", "main", "assets")
if not os.path.isdir(assets):
    assets = os.path.join(target, "assets")
    os.makedirs(assets, exist_ok=True)
apk = os.path.join(target, "resources.apk")
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen, "-M", main_manifest,
                "-S", res, "-A", assets, "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--extra-packages", "com.yc.basis", "-F", apk], check=True)

# Library R classes: one id per (type, name) over all libraries, outside the app's 0x7f space.
entries = {}
for package, lines in libs:
    for line in lines:
        parts = line.split(None, 3)
        if len(parts) == 4:
            entries.setdefault(package, []).append(parts)
ids, types = {}, []
for rows in entries.values():
    for kind, rtype, name, value in rows:
        if kind == "int" and rtype != "styleable":
            if rtype not in types:
                types.append(rtype)
            ids.setdefault((rtype, name), None)
counters = {}
for rtype, name in sorted(k for k in ids):
    counters[rtype] = counters.get(rtype, 0) + 1
    ids[(rtype, name)] = 0x7e000000 | ((types.index(rtype) + 1) << 16) | counters[rtype]
by_old = {}
for rows in entries.values():
    for kind, rtype, name, value in rows:
        if kind == "int" and rtype == "attr":
            by_old[value.strip()] = ids[(rtype, name)]
for package, rows in entries.items():
    if package == "androidx.recyclerview":
        continue  # the project keeps its own androidx.recyclerview.R
    out = {}
    for kind, rtype, name, value in rows:
        value = value.strip()
        if rtype == "styleable" and kind == "int[]":
            values = [v.strip() for v in value.strip("{} ").split(",") if v.strip()]
            values = [str(by_old.get(v, int(v, 16))) for v in values]
            out.setdefault(rtype, []).append("public static int[] %s = { %s };" % (name, ", ".join(values)))
        elif rtype == "styleable":
            out.setdefault(rtype, []).append("public static int %s = %s;" % (name, value))
        else:
            out.setdefault(rtype, []).append("public static int %s = 0x%08x;" % (name, ids[(rtype, name)]))
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\npublic final class R {\n" % package)
        for rtype, lines in out.items():
            f.write("  public static final class %s {\n    %s\n  }\n" % (rtype, "\n    ".join(lines)))
        f.write("}\n")

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n" % (apk, main_manifest, assets))
