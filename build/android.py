#!/usr/bin/env python3
"""Build steps Maven has no plugin for: unpack the AARs, run Debian's aapt over the app's and the
libraries' resources (R classes and the resource file Robolectric reads), and compile the native
keys library for the host. Run by exec-maven-plugin: android.py <card server address> <java.home>"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

PACKAGE = "com.melbeza.ChineseNewYearCard"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
address, java_home = sys.argv[1], sys.argv[2]
target = os.path.abspath("target")
manifest = os.path.abspath("src/main/AndroidManifest.xml")


def fix_library_res(res):
    """Rewrites that aapt1 needs for the libraries' resources."""
    for folder in glob.glob(res + "/*"):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(folder)
            continue
        for path in glob.glob(folder + "/*.xml"):
            text = open(path, encoding="utf-8").read()
            if os.path.basename(folder).startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r"<declare-styleable.*?</declare-styleable>", fix_styleable, text, flags=re.S)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(path, "w", encoding="utf-8").write(text)


def fix_styleable(match):
    seen = set()
    def attr(m):
        name = re.search(r'name="([^"]+)"', m.group(0)).group(1)
        if name in seen:
            return ""
        seen.add(name)
        return re.sub(r'\s+format="[^"]*"', "", m.group(0)) if name.startswith("android:") else m.group(0)
    return re.sub(r"<attr\b[^>]*?(/>|>.*?</attr>)", attr, match.group(0), flags=re.S)


def unpack(aar, classes, res_root):
    """Classes (and libs/*.jar) into classes; res into res_root; returns the library's package."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as zf:
        for jar in [n for n in zf.namelist() if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]:
            with zipfile.ZipFile(io.BytesIO(zf.read(jar))) as jz:
                jz.extractall(classes)
        if res_root and any(n.startswith("res/") for n in zf.namelist()):
            zf.extractall(res_root + "/" + name, [n for n in zf.namelist() if n.startswith("res/")])
            fix_library_res(res_root + "/" + name + "/res")
        return re.search(r'package="([^"]+)"', zf.read("AndroidManifest.xml").decode()).group(1)


shutil.rmtree(target + "/aar-res", ignore_errors=True)
packages = [unpack(aar, target + "/classes", target + "/aar-res") for aar in sorted(glob.glob(target + "/aar/*.aar"))]
for aar in glob.glob(target + "/test-aar/*.aar"):
    unpack(aar, target + "/test-classes", None)

r_dir = target + "/generated-sources/r"
os.makedirs(r_dir, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", "src/main/res"]
for res in sorted(glob.glob(target + "/aar-res/*/res")):
    command += ["-S", res]
command += ["-I", FRAMEWORK, "--min-sdk-version", "21", "--target-sdk-version", "34",
            "--custom-package", PACKAGE, "--extra-packages", ":".join(sorted(set(packages) - {PACKAGE})),
            "-J", r_dir, "-F", target + "/resources.ap_"]
subprocess.run(command, check=True)

config = target + "/test-classes/com/android/tools"
os.makedirs(config, exist_ok=True)
with open(config + "/test_config.properties", "w") as out:
    out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
              % (manifest, target + "/resources.ap_", PACKAGE))

os.makedirs(target + "/native", exist_ok=True)
subprocess.run(["gcc", "-shared", "-fPIC", "-I" + java_home + "/include", "-I" + java_home + "/include/linux",
                '-DMAINCONFIG="%s"' % address, "-o", target + "/native/libkeys.so", "src/main/cpp/keys.c"], check=True)
