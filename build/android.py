#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unzips every AAR that the dependency plugin copied (target/aar-main: compile scope,
   target/aar-all: with the test scope) and puts its classes.jar and libs/*.jar into
   target/classes (main) or target/test-classes (test only): Maven puts AARs on no class path.
2. Copies src/main/java, less the files listed in build/excluded.txt and the first commit's
   R.java (aapt makes R), to target/generated-sources/app, the source root that the compilers read.
3. Links src/main/res with every AAR's res/ in one aapt (v1) run, making target/resources.ap_
   and the R classes (target/generated-sources/r), and checks that the ids of R.java kept
   their values.
4. Writes com/android/tools/test_config.properties so that Robolectric finds the app.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
APP_PACKAGE = "com.cytador.kkbms.assistant"
R_JAVA = "src/main/java/com/cytador/kkbms/assistant/R.java"


def aar_names(folder):
    return {os.path.basename(p) for p in glob.glob(os.path.join(folder, "*.aar"))}


def stamp_ok(path, stamp):
    return os.path.exists(path) and open(path).read() == stamp


def unzip_aars():
    main = aar_names(os.path.join(target, "aar-main"))
    everything = aar_names(os.path.join(target, "aar-all"))
    out = []
    for name in sorted(everything):
        src = os.path.join(target, "aar-all", name)
        dest = os.path.join(target, "aar", name[:-4])
        classes_dir = os.path.join(target, "classes" if name in main else "test-classes")
        stamp = os.path.join(dest, ".stamp")
        if not stamp_ok(stamp, classes_dir):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(src) as z:
                z.extractall(dest)
            os.makedirs(classes_dir, exist_ok=True)
            jars = [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar"))
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for member in z.namelist():
                            if member.endswith("/") or member.upper().startswith("META-INF/MANIFEST"):
                                continue
                            z.extract(member, classes_dir)
            fix_ids(os.path.join(dest, "res"))
            with open(stamp, "w") as f:
                f.write(classes_dir)
        out.append((dest, name in main))
    return out


def fix_ids(res):
    """aapt v1 rejects aapt2's <id name="x"/>: rewrite it as <item name="x" type="id"/>."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        new = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item name="\1" type="id"/>', new)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def copy_sources():
    excluded = set()
    listing = os.path.join(base, "build", "excluded.txt")
    if os.path.exists(listing):
        for line in open(listing, encoding="utf-8"):
            line = line.strip()
            if line and not line.startswith("#"):
                excluded.add(line)
    excluded.add(R_JAVA)
    dest = os.path.join(target, "generated-sources", "app")
    shutil.rmtree(dest, ignore_errors=True)
    root = os.path.join(base, "src", "main", "java")
    for folder, _, files in os.walk(root):
        for f in files:
            path = os.path.join(folder, f)
            rel = os.path.relpath(path, base)
            if rel in excluded:
                continue
            out = os.path.join(dest, os.path.relpath(path, root))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            shutil.copy2(path, out)


def aar_package(dest):
    manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def link_resources(aars):
    res_dirs = [os.path.join(base, "src", "main", "res")]
    packages = []
    for dest, _ in aars:
        if os.path.isdir(os.path.join(dest, "res")):
            res_dirs.append(os.path.join(dest, "res"))
        rtxt = os.path.join(dest, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = aar_package(dest)
            if pkg not in packages and pkg != APP_PACKAGE:
                packages.append(pkg)
    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
           "-I", os.path.join(target, "android", "android-aapt.jar"),
           "-F", os.path.join(target, "resources.ap_"),
           "-J", r_dir, "--extra-packages", ":".join(packages)]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)
    check_ids(os.path.join(r_dir, *APP_PACKAGE.split("."), "R.java"))


def ids(text):
    out, kind = {}, None
    for line in text.splitlines():
        m = re.search(r"class (\w+)\s*\{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and kind:
            out[(kind, m.group(1))] = int(m.group(2), 0)
    return out


def check_ids(generated):
    given = ids(open(os.path.join(base, R_JAVA), encoding="utf-8").read())
    made = ids(open(generated, encoding="utf-8").read())
    wrong = [f"R.{k}.{n}: R.java {v}, aapt {made.get((k, n))}" for (k, n), v in given.items()
             if made.get((k, n)) != v]
    if wrong:
        sys.exit("aapt changed ids of R.java:\n  " + "\n  ".join(wrong))


def test_config():
    folder = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={base}/src/main/AndroidManifest.xml\n")
        f.write(f"android_resource_apk={target}/resources.ap_\n")
        f.write(f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    aars = unzip_aars()
    copy_sources()
    link_resources(aars)
    test_config()
