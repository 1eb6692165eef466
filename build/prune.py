#!/usr/bin/env python3
"""Developer tool: compiles, and adds each main source file that fails to build/excluded.txt,
until the rest compiles. `python3 build/prune.py --all` starts again from every file."""
import os
import re
import subprocess
import sys

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
listing = os.path.join(base, "build", "excluded.txt")
app = os.path.join(base, "target", "generated-sources", "app") + "/"
if "--all" in sys.argv:
    open(listing, "w").close()
while True:
    run = subprocess.run(["mvn", "-o", "-q", "-B", "compile"], cwd=base, capture_output=True, text=True)
    out = run.stdout + run.stderr
    bad = set()
    for m in re.finditer(r"\[ERROR\] (?:file://)?(/\S+?\.(?:kt|java))(?::|\s)", out):
        path = m.group(1)
        if path.startswith(app):
            bad.add("src/main/java/" + path[len(app):])
    if run.returncode == 0:
        print("compiles")
        break
    if not bad:
        print(out[-4000:])
        sys.exit(1)
    old = [l.strip() for l in open(listing) if l.strip()]
    new = sorted(set(old) | bad)
    open(listing, "w").write("\n".join(new) + "\n")
    print(f"excluded {len(bad)} more, {len(new)} in all", flush=True)
