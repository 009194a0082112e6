#!/usr/bin/env bash
# Runs Debian's aapt (Android 10 / API 29) over the app's res + all AAR res dirs.
# Produces: R.java for the manifest package and the app's extra packages (--extra-packages), one
# small R.java per library package (only that library's symbols, from its R.txt, with the final ids),
# the binary resources apk Robolectric loads (target/android/resources.ap_), and R.txt.
# Usage: aapt-gen.sh <module basedir> <target dir> <extra app packages, colon separated>
set -euo pipefail
BASEDIR=$1; TARGET=$2; APP_EXTRA=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

AARS=$TARGET/aars                 # the app's compile-scope *.aar files (dependency:copy-dependencies)
AAR_DIR=$TARGET/aar               # res/ + AndroidManifest.xml + R.txt of each AAR
FIXED=$TARGET/aar-res             # patched copies of the AAR res dirs
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/android
rm -rf "$AAR_DIR" "$FIXED" "$GEN" "$OUT"; mkdir -p "$AAR_DIR" "$FIXED" "$GEN" "$OUT"
for aar in "$AARS"/*.aar; do
  n=$(basename "$aar" .aar); mkdir -p "$AAR_DIR/$n"
  unzip -qo "$aar" $(unzip -Z1 "$aar" | grep -E '^(res/.*[^/]|AndroidManifest\.xml|R\.txt)$') -d "$AAR_DIR/$n"
done

# Resource priority for duplicates (aapt: the first -S wins): app, then libraries that depend on
# others before their dependencies (material > appcompat > everything else).
order() { ls "$AAR_DIR" | awk '{p=5} /^material$/{p=1} /^appcompat$/{p=2} /^appcompat-resources$/{p=3} /^preference$/{p=3} {print p, $0}' | sort -k1,1n -k2 | cut -d' ' -f2; }

RES_ARGS=(-S "$BASEDIR/src/main/res")
for name in $(order); do
  d=$AAR_DIR/$name
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$FIXED/$name"
  # AAR res is written for aapt2; rewrite the few aapt2-only constructs aapt v1 rejects:
  find "$FIXED/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' \
    -e '/<attr name="android:lStar"\/>/d' \
    -e 's|<dimen name="([^"]*)">([0-9.]+%p?)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
  find "$FIXED/$name" -path '*/layout*' -name '*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
  RES_ARGS+=(-S "$FIXED/$name")
done

ASSETS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSETS=(-A "$BASEDIR/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --extra-packages "$APP_EXTRA" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# Library R classes (library classes.jar files reference <lib package>.R, which is not shipped).
for d in "$AAR_DIR"/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  f=$GEN/${pkg//.//}/R.java
  [ -f "$f" ] && continue      # a package already written (app package or duplicate)
  mkdir -p "$(dirname "$f")"
  awk -v pkg="$pkg" -f "$(dirname "$0")/gen-lib-r.awk" "$OUT/R.txt" "$d/R.txt" > "$f"
done
