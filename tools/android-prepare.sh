#!/usr/bin/env bash
# Makes AAR dependencies usable from plain Maven and compiles Android resources with
# Debian's aapt (v1). Run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied the AARs to target/aar-files (main) and
# target/aar-test-files (test-only).
#   1. unzip each AAR to target/aar/<name>/; its classes.jar + libs/*.jar go into
#      target/classes (main) or target/test-classes (test-only);
#   2. patch two aapt2-only spellings in the AARs' res/ so aapt v1 accepts them;
#   3. aapt over src/main/res + every AAR's res/ -> R.java for the app package and for
#      each library package (all but EXCLUDED, e.g. androidx.cardview whose R.java is
#      hand-kept) in target/generated-sources/r, plus the resources apk target/resources.ap_.
# Usage: android-prepare.sh BASEDIR BUILD_DIR APP_PACKAGE EXTRA_R_PACKAGES EXCLUDED_R_PACKAGES
set -euo pipefail
BASE=$1 OUT=$2 APP_PKG=$3 EXTRA_PKGS=${4:-} EXCLUDED_PKGS=${5:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "aapt or $FRAMEWORK_RES missing: apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi

# extract_aars AAR_FILES_DIR CLASSES_DIR LIST_FILE
extract_aars() {
  local src=$1 classes=$2 list=$3 f n d j
  : > "$list"
  [ -d "$src" ] || return 0
  mkdir -p "$classes"
  for f in "$src"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d="$OUT/aar/$n"
    mode=-n   # already extracted: only fill in class files that are missing (fast re-runs)
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
      mode=-o
      rm -rf "$d"; mkdir -p "$d"; unzip -qq -o "$f" -d "$d"
      if [ -d "$d/res" ]; then
        # aapt v1 knows neither aapt2's <id name="x"/> shorthand (lifecycle 2.3, savedstate
        # 1.1) nor format= on an android: attr re-declared in a styleable (constraintlayout 2)
        { grep -rlE '<id name=|<attr format="[^"]*" name="android:' "$d/res" || true; } | xargs -r sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g'
      fi
      touch "$d/.done"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] || continue
      # rc 11 = "nothing matched an -x pattern", which is fine
      unzip -qq $mode "$j" -x 'module-info.class' 'META-INF/*' -d "$classes" 2>/dev/null \
        || [ $? -eq 11 ] || { echo "cannot unzip $j" >&2; exit 1; }
    done
    echo "$d" >> "$list"
  done
}
mkdir -p "$OUT/aar"
extract_aars "$OUT/aar-files" "$OUT/classes" "$OUT/aar/main.list"
extract_aars "$OUT/aar-test-files" "$OUT/test-classes" "$OUT/aar/test.list"

# --- resources: app first (wins), then the AARs in a fixed order ---------------------
RES_DIRS=("$BASE/src/main/res")
while read -r d; do
  [ -d "$d/res" ] && RES_DIRS+=("$d/res")
done < <(sort "$OUT/aar/main.list")
# R classes to generate: every <pkg>.R that the AARs' bytecode refers to ("pkg/R$..."),
# plus EXTRA (referenced by the app's own code), minus EXCLUDED and the app package.
REFERENCED=$(while read -r d; do
    [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" 2>/dev/null \
      | grep -aoE '[a-z][a-z0-9_]*(/[a-z][a-z0-9_]*)+/R\$[a-z]+' || true
  done < "$OUT/aar/main.list" | sed -e 's#/R\$.*##' -e 's#/#.#g' | sort -u)
R_PKGS=$(printf '%s\n' $REFERENCED ${EXTRA_PKGS//:/ } | sort -u \
  | grep -vxF -f <(printf '%s\n' "$APP_PKG" ${EXCLUDED_PKGS//:/ }) | paste -sd: -)
echo "aapt: R classes for $APP_PKG and ${R_PKGS//:/ }"

# aapt v1 rejects forward "@id/x" references (material's layouts use them):
# declare every referenced id up front as a value resource.
GEN_RES="$OUT/generated-res"; mkdir -p "$GEN_RES/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  { grep -rhoE '@\+?id/[A-Za-z0-9_]+' "${RES_DIRS[@]}" || true; } | sed -E 's#@\+?id/##' | sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$GEN_RES/values/ids.xml"
RES_DIRS+=("$GEN_RES")

RES_ARGS=(); for d in "${RES_DIRS[@]}"; do RES_ARGS+=(-S "$d"); done
GEN_SRC="$OUT/generated-sources/r" TMP_SRC="$OUT/aapt-r.tmp"
rm -rf "$TMP_SRC"; mkdir -p "$TMP_SRC" "$GEN_SRC"
set +e
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" -I "$FRAMEWORK_RES" \
  -J "$TMP_SRC" --extra-packages "$R_PKGS" -F "$OUT/resources.ap_" 2> "$OUT/aapt.log"
rc=$?
set -e
grep -v 'libpng warning' "$OUT/aapt.log" >&2 || true
[ $rc -eq 0 ] || { echo "aapt failed (rc=$rc)" >&2; exit $rc; }

# replace generated sources only where they changed, so an unchanged build does not recompile
rm -rf "$GEN_SRC.new"; cp -a "$TMP_SRC" "$GEN_SRC.new"
( cd "$TMP_SRC" && find . -type f ) | while read -r f; do
  if cmp -s "$TMP_SRC/$f" "$GEN_SRC/$f"; then cp -p "$GEN_SRC/$f" "$GEN_SRC.new/$f"; fi
done
rm -rf "$GEN_SRC" "$TMP_SRC"; mv "$GEN_SRC.new" "$GEN_SRC"
