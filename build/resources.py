#!/usr/bin/env python3
"""Builds the app's resources with Debian's aapt 1, as Maven's generate-sources step.

Unpacks the AARs that Maven copied to target/aars (their jars go to target/classes), rewrites
their res/ where aapt 1 can't read what aapt 2 can, pins the app's resources to the values of the
committed R.java through a generated values/public.xml, links everything into
target/resources.ap_, keeps the R classes of the library packages only and writes the
test_config.properties that Robolectric reads. Also writes the hosts file and the TLS key with
which the tests reach the servers' stand-in (stubs/server).
"""
import os
import re
import shutil
import subprocess
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(BASE, "src", "main", "res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
COMMITTED_R = ["id/valbetec/android", "androidx/cardview", "androidx/lifecycle/runtime",
               "androidx/lifecycle/viewmodel/savedstate"]


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def rewrite_aar_res(res):
    """Rewrites an unpacked AAR's res/ so that aapt 1 accepts it."""
    for folder in os.listdir(res):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
            continue
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith(".xml"):
                continue
            text = old = read(path)
            if folder.startswith("values"):
                text = re.sub(r"<id\s+name=(\"[^\"]+\")\s*/>", r'<item type="id" name=\1/>', text)
                text = re.sub(r"<attr\s+format=\"[^\"]*\"\s+(name=\"android:)", r"<attr \1", text)
                text = re.sub(r"<dimen\s+name=(\"[^\"]+\")>([^<]*%)</dimen>",
                              r'<item type="dimen" format="fraction" name=\1>\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            if text != old:
                write(path, text)


def unpack_aars():
    """Unpacks each AAR; returns the res folders and manifest packages of the libraries."""
    classes = os.path.join(TARGET, "classes")
    res_dirs, packages = [], []
    aars = os.path.join(TARGET, "aars")
    for name in sorted(os.listdir(aars)):
        out = os.path.join(TARGET, "aar", name[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            aar.extractall(out)
        jars = [os.path.join(out, "classes.jar")]
        libs = os.path.join(out, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
        package = re.search(r"package=\"([^\"]+)\"", read(os.path.join(out, "AndroidManifest.xml")))
        if package:
            packages.append(package.group(1))
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            rewrite_aar_res(res)
            res_dirs.append(res)
    return res_dirs, packages


def public_xml(res):
    """Pins each resource of res/ that the committed R.java names to its committed value."""
    values = "".join(read(os.path.join(res, d, f)) for d in os.listdir(res) if d.startswith("values")
                     for f in os.listdir(os.path.join(res, d)))
    files = {}
    for d in os.listdir(res):
        for f in os.listdir(os.path.join(res, d)):
            files.setdefault(d.split("-")[0], set()).add(f.split(".")[0])
    ids = set()
    for d in os.listdir(res):
        if not d.startswith("values"):
            for f in os.listdir(os.path.join(res, d)):
                if f.endswith(".xml"):
                    ids |= set(re.findall(r"@\+id/(\w+)", read(os.path.join(res, d, f))))
    lines = ["<?xml version=\"1.0\" encoding=\"utf-8\"?>", "<resources>"]
    for package in COMMITTED_R:
        r_java = read(os.path.join(BASE, "src", "main", "java", package, "R.java"))
        # The lifecycle ids live in their AARs; cardview's attr values can't be kept by aapt 1.
        for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", r_java, re.S):
            if package == "androidx/cardview":
                continue
            for name, value in re.findall(r"int (\w+) = (\d+);", body):
                if package != COMMITTED_R[0]:
                    exists = True
                elif kind == "id":
                    exists = name in ids or re.search(r"type=\"id\" name=\"%s\"" % name, values)
                    if exists:
                        lines.append('    <item type="id" name="%s"/>' % name)
                else:
                    exists = name in files.get(kind, ()) or re.search(
                        r"<(%s|string-array|item type=\"%s\")\s+name=\"%s\"" % (kind, kind, name), values)
                if exists:
                    lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(value)))
    write(os.path.join(res, "values", "public.xml"), "\n".join(lines + ["</resources>", ""]))


def server_files():
    """The hosts file and the TLS key through which the tests reach the servers' stand-in."""
    hosts = ["app.example", "portal.example", "newsapi.example", "content.example", "localhost"]
    write(os.path.join(TARGET, "hosts"), "".join("127.0.0.1 %s\n" % h for h in hosts))
    keystore = os.path.join(TARGET, "stub-server.p12")
    if not os.path.exists(keystore):
        subprocess.run(["keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=app.example", "-ext",
                        "SAN=" + ",".join("dns:" + h for h in hosts), "-keystore", keystore,
                        "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit"], check=True)


def main():
    server_files()
    res_dirs, packages = unpack_aars()
    app_res = os.path.join(TARGET, "res-app")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(APP_RES, app_res)
    public_xml(app_res)
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", app_res]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-F", apk, "-J", gen, "--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    for package in COMMITTED_R:
        os.remove(os.path.join(gen, package, "R.java"))
    write(os.path.join(TARGET, "classes", "com", "android", "tools", "test_config.properties"),
          "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=id.valbetec.android\n"
          % (MANIFEST, apk))


if __name__ == "__main__":
    main()
