#!/usr/bin/env python3
"""Android build steps that Maven lacks, run by exec-maven-plugin in generate-sources.

Puts each AAR's classes on the class path (test-scope ones on the test class path), merges the
libraries' manifest entries into the app's manifest, and links the app's and the libraries'
resources with Debian's aapt: R.java for the app and every library package, a resources apk, and
the test_config.properties through which Robolectric finds them.
Arguments: the project's folder and the output of dependency:list for the AARs."""
import glob, os, re, subprocess, sys, zipfile

root, listing = sys.argv[1], sys.argv[2]
target = os.path.join(root, "target")
manifest = open(os.path.join(root, "src/main/AndroidManifest.xml")).read()
app_package = re.search(r'package="([^"]+)"', manifest)[1]
res_dirs, packages, permissions, components, defined = [os.path.join(root, "src/main/res")], [], [], [], set()


def reference_repeat(match):
    # aapt v1 refuses an enum or flag attribute defined twice, even alike: later ones become references.
    name = re.search(r'name="([^"]+)"', match[1])[1]
    if name in defined:
        return '<attr name="%s"/>' % name
    defined.add(name)
    return match[0]


for line in open(listing):
    found = re.match(r"\s*([^:\s]+):([^:]+):aar:([^:]+):(\w+):(\S+\.aar)", line)
    if not found:
        continue
    group, name, version, scope, path = found.groups()
    unpacked = os.path.join(target, "aars", "%s-%s-%s" % (group, name, version))
    zipfile.ZipFile(path).extractall(unpacked)
    classes = os.path.join(target, "test-classes" if scope == "test" else "classes")
    for jar in [os.path.join(unpacked, "classes.jar")] + glob.glob(os.path.join(unpacked, "libs/*.jar")):
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(classes)
    if scope == "test":
        continue
    library = open(os.path.join(unpacked, "AndroidManifest.xml")).read()
    package = re.search(r'package="([^"]+)"', library)[1]
    if package not in packages:
        packages.append(package)
    permissions += [p for p in re.findall(r"<uses-permission\b[^>]*/>", library) if p not in permissions]
    components += [m[0] for m in re.finditer(r"<(provider|service|receiver)\b[^>]*?(?:/>|>.*?</\1>)", library, re.S)]
    if os.path.isdir(os.path.join(unpacked, "res")):
        res_dirs.append(os.path.join(unpacked, "res"))
        for values in sorted(glob.glob(os.path.join(unpacked, "res/values*/*.xml"))):
            text = open(values).read()
            open(values, "w").write(re.sub(r'<attr\b([^>]*[^/])>.*?</attr>', reference_repeat, text, flags=re.S))

merged = manifest.replace("<application", "\n".join(permissions) + "\n<application", 1)
merged = merged.replace("</application>", "\n".join(components) + "\n</application>", 1)
merged_path = os.path.join(target, "AndroidManifest.xml")
open(merged_path, "w").write(merged.replace("${applicationId}", app_package))

generated, apk = os.path.join(target, "generated-sources/r"), os.path.join(target, "resources.apk")
os.makedirs(generated, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged_path, "-J", generated, "-F", apk,
           "-I", "/usr/share/android-framework-res/framework-res.apk", "-A", os.path.join(root, "src/main/assets"),
           "--extra-packages", ":".join(packages)]
for res in res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)

config = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
open(os.path.join(config, "test_config.properties"), "w").write(
    "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (merged_path, apk, app_package))
