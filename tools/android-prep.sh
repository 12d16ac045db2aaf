#!/bin/bash
# Run by the pom at generate-sources, from the project root, after maven-dependency-plugin copied
# the AARs to $T/aars/{main,test}/*.aar and android-all 14 to $T/framework/android-link.jar.
#  1. unpacks each AAR; its classes.jar and libs/*.jar go into $T/classes (test AARs: $T/test-classes)
#  2. aapt2-compiles the AARs' res/ and src/main/res and links them against android-all 14's framework
#     resources into $T/resources.ap_ (loaded by Robolectric, see test_config.properties)
#  3. writes R.java for the app package (all symbols) and, from each AAR's R.txt, an R.java for the
#     AAR's package holding just that library's symbols with the linked values
#  4. writes the app's BuildConfig (FLAVOR: the product flavor this build makes)
# Usage: android-prep.sh <app package> [build dir] [flavor]
set -euo pipefail
APP_PKG=$1
T=${2:-target}
FLAVOR=${3:-}
GEN=$T/generated-sources/aapt
OUT=$T/aapt
command -v aapt2 >/dev/null || { echo "aapt2 not found: apt-get install -y aapt" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes"
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/flat" "$GEN"
libs=(); overlays=()
for scope in main test; do
  [ -d "$T/aars/$scope" ] || continue
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class'
    done
    [ $scope = main ] || continue
    [ -s "$d/R.txt" ] && libs+=("$d")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --dir "$d/res" -o "$OUT/flat/$(basename "$d").zip"
      overlays+=(-R "$OUT/flat/$(basename "$d").zip")
    fi
  done
done
aapt2 compile --dir src/main/res -o "$OUT/flat/app.zip"
# Library R classes written by hand in the tree (src/main/java/**/R.java, fixed numeric ids) keep their ids:
# each int field outside styleable becomes a --stable-ids line "<app package>:<type>/<name> = 0x7f......"
# (a style's field name has '_' where the resource name has '.'); checked against the linked R.txt below.
handR=$(find src/main/java -name R.java)
rfields() { awk '/static final class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6); next }
  /static final int [A-Za-z0-9_]+ *= *[0-9]+;/ { s = $0; sub(/.*static final int /, "", s); split(s, kv, /[ =;]+/); print t, kv[1], kv[2] }' $handR; }
: > "$OUT/stable-ids.txt"
[ -z "$handR" ] || rfields | awk -v pkg="$APP_PKG" '$1 != "styleable" { n = $2; if ($1 == "style") gsub(/_/, ".", n)
  printf "%s:%s/%s = 0x%08x\n", pkg, $1, n, $3 }' > "$OUT/stable-ids.txt"
# 'Unknown chunk type 200' is android-all 14's resources.arsc speaking a newer format: harmless
aapt2 link -I "$T/framework/android-link.jar" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${overlays[@]}" "$OUT/flat/app.zip" --stable-ids "$OUT/stable-ids.txt" \
  --java "$GEN" --output-text-symbols "$OUT/R.txt" -o "$T/resources.ap_" \
  2> >(grep -v "Unknown chunk type '200'" >&2)
[ -z "$handR" ] || rfields | awk 'NR == FNR { if ($1 == "int") v[$2 " " $3] = $4; next }
  { want = $1 == "styleable" ? $3 : sprintf("0x%08x", $3)
    if (v[$1 " " $2] != want) { print "hand-written R: " $1 "." $2 " = " want ", linked: " v[$1 " " $2]; bad = 1 } }
  END { exit bad }' "$OUT/R.txt" - >&2
for d in "${libs[@]}"; do
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$pkg" = "$APP_PKG" ] && continue
  f="$GEN/${pkg//.//}/R.java"
  [ -e "$f" ] && continue                      # two AARs with one package: first one wins
  [ -e "src/main/java/${pkg//.//}/R.java" ] && continue   # written by hand in the tree: keep that one
  mkdir -p "$(dirname "$f")"
  awk 'NR == FNR { v[$2 " " $3] = $0; next } ($2 " " $3) in v { print v[$2 " " $3] }' "$OUT/R.txt" "$d/R.txt" |
  awk -v pkg="$pkg" '
    { t = $2; if (!(t in body)) types[++n] = t
      if ($1 == "int[]") { a = $0; sub(/^[^{]*/, "", a); body[t] = body[t] "    public static final int[] " $3 " = " a ";\n" }
      else body[t] = body[t] "    public static final int " $3 " = " $4 ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i = 1; i <= n; i++) { print "  public static final class " types[i] " {"; printf "%s", body[types[i]]; print "  }" }
          print "}" }' > "$f"
done
cat > "$GEN/${APP_PKG//.//}/BuildConfig.java" <<EOT
package $APP_PKG;

public final class BuildConfig {
  public static final String APPLICATION_ID = "$APP_PKG";
  public static final String FLAVOR = "$FLAVOR";
}
EOT
