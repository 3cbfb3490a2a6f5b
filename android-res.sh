#!/bin/sh
# Run by Maven (generate-sources) in the project directory. target/aars.txt,
# written just before by maven-dependency-plugin:build-classpath, lists every
# AAR dependency (any scope) in class path order. Maven puts no AAR on a class
# path, so this script
#  - unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes, which
#    is on both the compile and the test class path;
#  - runs aapt over src/main/res and the AARs' res/ dirs, giving R.java for the
#    app and for every library package whose R the AARs' classes use, and
#    target/resources.ap_, the binary resources Robolectric loads;
#  - points Robolectric at the manifest and resources.ap_.
set -eu
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FRAMEWORK ] ||
  { echo "android-res.sh: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
T=$PWD/target
rm -rf "$T/classes" "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

set --  # collects aapt's -S arguments
n=0 seen="" pkgs=""
IFS=:
for aar in $(cat "$T/aars.txt"); do
  n=$((n + 1))
  d=$T/aar/$n-$(basename "$aar" .aar)
  unzip -q "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # -n: the first AAR on the class path wins a duplicate class, as with jars
    if [ -f "$j" ]; then unzip -qn "$j" -d "$T/classes"; fi
  done
  pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  [ -d "$d/res" ] || continue
  # The androidx 1.0.0 AARs that Firebase brings repeat support-28 res byte
  # for byte; aapt rejects repeated enum/flag <attr>s, so keep one copy only.
  h=$(cd "$d/res" && find . -type f | sort | xargs md5sum | md5sum)
  case "$seen" in *"$h"*) continue ;; esac
  seen="$seen $h"
  set -- "$@" -S "$d/res"
done
unset IFS
# aapt writes an R.java for each AAR package whose R class some AAR class uses
for j in "$T"/aar/*/classes.jar; do unzip -p "$j"; done > "$T/aar/classes.bin"
pkgs=$(for p in $(printf '%s\n' $pkgs | sort -u); do
  if LC_ALL=C grep -qaF "$(echo "$p" | tr . /)/R\$" "$T/aar/classes.bin"; then echo "$p"; fi
done | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "$@" -I $FRAMEWORK \
  --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
EOT
