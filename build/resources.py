#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs Maven copied, puts their classes on the
class paths, makes R with Debian's aapt (v1) for the app and each library package, and the
resources apk and test_config.properties that Robolectric loads.

Usage: resources.py BASEDIR BUILD_DIR
"""
import os, re, shutil, subprocess, sys, zipfile

base, target = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
aars = os.path.join(target, "aars")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.lorrolio.apps.igub2"


def aar_files(scope):
    found = {}
    for root, _, files in os.walk(os.path.join(aars, scope)):
        for f in files:
            if f.endswith(".aar"):
                found[f] = os.path.join(root, f)
    return found


def order():
    """AAR file names in Maven's resolution order (dependency:list)."""
    names = []
    with open(os.path.join(aars, "order.txt")) as f:
        for line in f:
            parts = line.strip().split(":")
            if len(parts) >= 5 and parts[2] == "aar":
                names.append("%s-%s.aar" % (parts[1], parts[3]))
    return names


def unzip_classes(aar, dest, work):
    with zipfile.ZipFile(aar) as z:
        z.extractall(work)
    jars = [os.path.join(work, "classes.jar")]
    libs = os.path.join(work, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if not n.startswith("META-INF/") or n.startswith("META-INF/services/"):
                        z.extract(n, dest)


def rewrite_res(src, dest):
    """Rewrites aapt2-era resources so aapt v1 reads them (see ../shared/gaps/build.md)."""
    for folder in os.listdir(src):
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) >= 30:
            continue
        for root, _, files in os.walk(os.path.join(src, folder)):
            for f in files:
                s = os.path.join(root, f)
                d = os.path.join(dest, os.path.relpath(s, src))
                os.makedirs(os.path.dirname(d), exist_ok=True)
                if not f.endswith(".xml"):
                    shutil.copy(s, d)
                    continue
                text = open(s, encoding="utf-8").read()
                if folder.startswith("values"):
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
                    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
                    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
                    text = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>',
                                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                open(d, "w", encoding="utf-8").write(text)


def symbols(path):
    rows = []
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            rows.append(parts)
    return rows


def write_r(package, rows, ids, out):
    classes = {}
    for kind, rtype, name, _ in rows:
        value = ids.get((rtype, name))
        if value is None:
            continue
        classes.setdefault(rtype, []).append((value[0], name, value[1]))
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype, entries in sorted(classes.items()):
        lines.append("  public static final class %s {" % rtype)
        for kind, name, value in entries:
            lines.append("    public static %s %s = %s;" % (kind, name, value))
        lines.append("  }")
    lines.append("}")
    d = os.path.join(out, *package.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write("\n".join(lines) + "\n")


def main():
    classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
    main_aars, test_aars = aar_files("main"), aar_files("test")
    stamp = os.path.join(aars, "unpacked.stamp")
    if not os.path.exists(stamp):
        for name, path in main_aars.items():
            unzip_classes(path, classes, os.path.join(aars, "x", name))
        for name, path in test_aars.items():
            if name not in main_aars:
                unzip_classes(path, test_classes, os.path.join(aars, "x", name))
        for name in order():
            res = os.path.join(aars, "x", name, "res")
            if name in main_aars and os.path.isdir(res):
                rewrite_res(res, os.path.join(aars, "res", name))
        open(stamp, "w").close()

    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    out = os.path.join(target, "aapt")
    os.makedirs(out, exist_ok=True)
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "-M", manifest,
           "-I", FRAMEWORK, "-S", os.path.join(base, "src", "main", "res")]
    for name in order():
        res = os.path.join(aars, "res", name)
        if os.path.isdir(res):
            cmd += ["-S", res]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    apk = os.path.join(target, "resources.ap_")
    cmd += ["-J", gen, "--output-text-symbols", out, "-F", apk]
    subprocess.run(cmd, check=True)

    ids = {(t, n): (k, v) for k, t, n, v in symbols(os.path.join(out, "R.txt"))}
    for name in main_aars:
        work = os.path.join(aars, "x", name)
        rtxt = os.path.join(work, "R.txt")
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(work, "AndroidManifest.xml")).read()).group(1)
        if package != APP_PACKAGE:
            write_r(package, symbols(rtxt), ids, gen)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, APP_PACKAGE))


main()
