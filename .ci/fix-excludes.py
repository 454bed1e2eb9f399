#!/usr/bin/env python3
"""Recomputes the maven-compiler <excludes> of pom.xml: a first-commit file under src/main/java that
fails to compile (itself, or through a file it needs that is left out) is left out; one that now
compiles comes back in. A new file that fails stops the run, unless --allow-new is given (a class
written for a group of files that compile only together): it is then left out and named.
Run from the repository root after `mvn -B -q generate-sources`."""
import os, re, subprocess, sys
root = os.getcwd()
subprocess.run('mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt > /dev/null', shell=True, check=True)
cp = 'target/classes:' + open('target/cp.txt').read().strip()
srcs = sorted(os.path.join(d, f) for d, _, fs in os.walk('src/main/java') for f in fs if f.endswith('.java'))
extra = sorted(os.path.join(d, f) for base in ('target/android/r', 'stubs') if os.path.isdir(base) for d, _, fs in os.walk(base) for f in fs if f.endswith('.java'))
keep = set(srcs)
os.makedirs('target/fx-out', exist_ok=True)
initial = subprocess.run(['git', 'rev-list', '--max-parents=0', 'HEAD'], capture_output=True, text=True).stdout.split()[-1]
first = set(subprocess.run(['git', 'ls-tree', '-r', '--name-only', initial, 'src/main/java'], capture_output=True, text=True).stdout.split())
while True:
    with open('target/fx-list', 'w') as f:
        f.write('\n'.join(extra + sorted(keep)))
    r = subprocess.run(['javac', '-nowarn', '-proc:none', '--release', '8', '-Xmaxerrs', '100000', '-encoding', 'UTF-8',
                        '-d', 'target/fx-out', '-cp', cp, '@target/fx-list'], capture_output=True, text=True)
    bad = set()
    for line in r.stderr.splitlines():
        m = re.match(r'^(\S+\.java):\d+: error:', line)
        if m:
            bad.add(os.path.relpath(m.group(1), root))
    if r.returncode == 0:
        break
    allow_new = '--allow-new' in sys.argv  # core cluster: new classes that wait on other missing ones
    nonsrc = [b for b in bad if b not in keep or (b not in first and not allow_new)]
    if nonsrc or not bad:
        print(r.stderr[-5000:]); print('errors in files that are not first-commit sources (fix them, they cannot be excluded):', sorted(nonsrc)); sys.exit(1)
    keep -= bad
    print('excluding', len(bad), 'more; kept', len(keep), file=sys.stderr)
excl = sorted(os.path.relpath(s, 'src/main/java') for s in set(srcs) - keep)
newx = [e for e in excl if 'src/main/java/' + e not in first]
if newx:
    print('NEW files excluded (they wait on other missing classes):', ' '.join(newx))
pom = open('pom.xml').read()
body = ''.join('            <exclude>%s</exclude>\n' % e.replace('$', '?') for e in excl)
pom = re.sub(r'(<excludes>\n)(?:\s*<exclude>[^<]*\.java</exclude>\n)*(\s*</excludes>)', lambda m: m.group(1) + body + m.group(2), pom, count=1)
open('pom.xml', 'w').write(pom)
print('compiled: %d, excluded: %d' % (len(keep), len(excl)))
