#!/usr/bin/env python3
"""Build pre-step: makes the androidx AARs usable by plain Maven, and makes R and the resource APK with aapt.

1. Collects the dependency closure of pom.xml (POMs only) and picks every library that is packaged as an AAR,
   the highest version of each.
2. Downloads those AARs, merges their classes.jar (and libs/*.jar) into two jars in the local repository,
   angu.build:aar-classes (main) and angu.build:aar-test-classes (test only), that pom.xml depends on, and writes
   an empty jar where a POM names an AAR as a jar, so that Maven resolves it.
3. Runs Debian's aapt over src/main/res and the libraries' res folders: R classes for the app and every library
   (target/generated-sources/r) and the resource APK target/resources.ap_ that Robolectric loads.
Rerun it after a dependency change.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
PREP = os.path.join(ROOT, 'target', 'prep')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.renvato.angu'
MVN = ['mvn', '-B', '-q', '-Dstyle.color=never']


def vkey(v):
    return [(0, int(x), '') if x.isdigit() else (1, 0, x) for x in re.split(r'[.-]', v)]


def local_repo():
    out = subprocess.run(MVN + ['help:evaluate', '-Dexpression=settings.localRepository', '-DforceStdout'],
                         cwd=ROOT, capture_output=True, text=True, check=True).stdout.strip()
    return re.sub(r'\x1b\[[0-9;]*m', '', out).splitlines()[-1].strip()


def path_of(repo, g, a, v, ext):
    return os.path.join(repo, *g.split('.'), a, v, f'{a}-{v}.{ext}')


def packaging(repo, g, a, v):
    pom = path_of(repo, g, a, v, 'pom')
    if not os.path.exists(pom):
        return 'jar'
    m = re.search(r'<packaging>\s*(\w+)\s*</packaging>', open(pom, encoding='utf-8').read())
    return m.group(1) if m else 'jar'


def write_empty_jar(path):
    if os.path.exists(path):
        return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with zipfile.ZipFile(path, 'w') as z:
        z.writestr('META-INF/MANIFEST.MF', 'Manifest-Version: 1.0\n')


def install_jar(repo, artifact, members):
    """Merges the jars in members into angu.build:artifact:1.0 in the local repository."""
    jar = path_of(repo, 'angu.build', artifact, '1.0', 'jar')
    os.makedirs(os.path.dirname(jar), exist_ok=True)
    seen = set()
    tmp = f'{jar}.{os.getpid()}.tmp'
    with zipfile.ZipFile(tmp, 'w', zipfile.ZIP_DEFLATED) as out:
        out.writestr('META-INF/MANIFEST.MF', 'Manifest-Version: 1.0\n')
        seen.add('META-INF/MANIFEST.MF')
        for member in members:
            with zipfile.ZipFile(member) as z:
                for info in z.infolist():
                    if info.is_dir() or info.filename in seen:
                        continue
                    seen.add(info.filename)
                    out.writestr(info, z.read(info.filename))
    os.replace(tmp, jar)
    with open(path_of(repo, 'angu.build', artifact, '1.0', 'pom'), 'w') as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>angu.build</groupId>'
                f'<artifactId>{artifact}</artifactId><version>1.0</version></project>\n')


def fix_library_res(src, dst):
    """Copies a library's res folder, rewriting what aapt1 and the API-29 framework can't read."""
    shutil.copytree(src, dst)
    for base, _, files in os.walk(dst):
        for name in files:
            if not name.endswith('.xml'):
                continue
            p = os.path.join(base, name)
            text = open(p, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', new)
            new = re.sub(r'\s*<item name="lStar"[^>]*>[^<]*</item>', '', new)
            new = re.sub(r'\s*<attr format="float" name="lStar"/>', '', new)
            new = re.sub(r'\s*<attr name="android:lStar"/>', '', new)
            new = re.sub(r'\s*(android|app):lStar="[^"]*"', '', new)
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)


def main():
    shutil.rmtree(PREP, ignore_errors=True)
    os.makedirs(PREP)
    repo = local_repo()
    deps_file = os.path.join(PREP, 'deps.txt')
    subprocess.run(MVN + ['org.apache.maven.plugins:maven-dependency-plugin:3.6.1:collect',
                          f'-DoutputFile={deps_file}'], cwd=ROOT, check=True)
    aars, main_scoped = {}, set()
    for line in open(deps_file):
        parts = line.strip().split(':')
        if len(parts) < 5 or parts[0].startswith('angu.build'):
            continue
        g, a, t, v, scope = parts[:5]
        if packaging(repo, g, a, v) != 'aar':
            continue
        if t == 'jar':
            write_empty_jar(path_of(repo, g, a, v, 'jar'))
        if (g, a) not in aars or vkey(v) > vkey(aars[(g, a)]):
            aars[(g, a)] = v
        if scope != 'test':
            main_scoped.add((g, a))

    fetch_pom = os.path.join(PREP, 'fetch-pom.xml')
    with open(fetch_pom, 'w') as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>angu.build</groupId><artifactId>fetch</artifactId>'
                '<version>1.0</version><packaging>pom</packaging><dependencies>\n')
        for (g, a), v in sorted(aars.items()):
            f.write(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                    '<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                    '</exclusion></exclusions></dependency>\n')
        f.write('</dependencies></project>\n')
    subprocess.run(MVN + ['-f', fetch_pom, 'org.apache.maven.plugins:maven-dependency-plugin:3.6.1:resolve'],
                   cwd=ROOT, check=True)

    main_jars, test_jars, res_dirs, packages = [], [], [], set()
    for (g, a), v in sorted(aars.items()):
        aar = path_of(repo, g, a, v, 'aar')
        out = os.path.join(PREP, 'aars', f'{g}.{a}')
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')] if os.path.exists(os.path.join(out, 'classes.jar')) else []
        if os.path.isdir(os.path.join(out, 'libs')):
            jars += [os.path.join(out, 'libs', j) for j in sorted(os.listdir(os.path.join(out, 'libs')))]
        (main_jars if (g, a) in main_scoped else test_jars).extend(jars)
        rtxt = os.path.join(out, 'R.txt')
        manifest = os.path.join(out, 'AndroidManifest.xml')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 and os.path.exists(manifest):
            packages.add(re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1))
        if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
            fixed = os.path.join(PREP, 'res', f'{g}.{a}')
            fix_library_res(os.path.join(out, 'res'), fixed)
            res_dirs.append(fixed)
    install_jar(repo, 'aar-classes', main_jars)
    install_jar(repo, 'aar-test-classes', test_jars)

    gen = os.path.join(ROOT, 'target', 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-I', FRAMEWORK, '-J', gen, '-F', os.path.join(ROOT, 'target', 'resources.ap_'),
            '--extra-packages', ':'.join(sorted(packages - {APP_PACKAGE}))]
    subprocess.run(cmd, cwd=ROOT, check=True)
    print(f'prepare: {len(aars)} AARs, {len(packages)} R packages, resources in target/resources.ap_')


if __name__ == '__main__':
    sys.exit(main())
