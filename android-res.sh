#!/bin/bash
# Called by Maven (generate-sources). Needs: apt-get install -y aapt android-framework-res unzip.
# 1) AAR classes.jar (+libs/*.jar) -> target/classes (test-only AARs -> target/test-classes)
# 2) aapt1 links app res + AAR res -> target/resources.ap_ (+assets), R classes of the AAR packages
# 3) app ids pinned from the committed R.java (public.xml), checked, aapt's app R.java discarded
# 4) Robolectric config: target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk
type aapt unzip > /dev/null && [ -f $FW ] || { echo "needs: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
RJAVA=src/main/java/${PKG//.//}/R.java GEN=$T/generated-sources/r
rm -rf $T/aar-x $T/res $T/lstar $T/gen0 $GEN
mkdir -p $T/aar-x $T/res $T/lstar/res/values $T/gen0 $GEN $T/classes $T/test-classes/com/android/tools
S=() P=()
for f in $T/aar/*.aar $T/aar-test/*.aar; do
  d=$T/aar-x/$(basename "$f" .aar); [ -d "$d" ] && continue
  unzip -qo "$f" -d "$d"
  out=$T/classes; [[ $f == $T/aar-test/* ]] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [[ $f == $T/aar-test/* ]] && continue
  if [ -d "$d/res" ]; then   # aapt1 rejects <id name="x"/> in values
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +
    S+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
# android:lStar (API 31) is missing from API 29 framework-res.apk: a tiny include apk declares it at its real id
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FW -F $T/lstar.apk > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }
link() { aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/res "${S[@]}" -A src/main/assets \
  -I $FW -I $T/lstar.apk -J "$1" --extra-packages "$(IFS=:; echo "${P[*]}")" -F $T/resources.ap_ >> $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }; }
# "type name id" of every int field of an R.java
ids() { awk '/static final class [a-z]+/ { t = $0; sub(/.*class /, "", t); sub(/[ {].*/, "", t) }
  /static (final )?int [A-Za-z0-9_]+ *= *(0x7f|[0-9])/ { l = $0; sub(/.*static (final )?int /, "", l); split(l, kv, /[ =;]+/)
    printf "%s %s %s\n", t, kv[1], (kv[2] ~ /^0x/ ? kv[2] : sprintf("0x%08x", kv[2])) }' "$1" | sort; }
# first link without pins, only every id of R.java declared: it tells which R.java names res (or a library) defines
cp -r src/main/res/. $T/res/
names=$(grep -rhoE 'name="[^"]*\.[^"]*"' src/main/res | sed 's/name="//;s/"$//' || true)
ids $RJAVA | awk '$1 == "id" { print "  <item type=\"id\" name=\"" $2 "\"/>" } BEGIN { print "<resources>" } END { print "</resources>" }' \
  > $T/res/values/zz_pinned_ids.xml
link $T/gen0
# then pin those (R names use _ for the . of style names) and link again
comm -12 <(ids $RJAVA | cut -d' ' -f1,2) <(ids $T/gen0/${PKG//.//}/R.java | cut -d' ' -f1,2) > $T/pinned.txt
join -j1 <(ids $RJAVA | awk '{ print $1 "/" $2, $3 }') <(awk '{ print $1 "/" $2 }' $T/pinned.txt) | awk -v names="$names" '
  BEGIN { n = split(names, s, "\n"); for (i = 1; i <= n; i++) { k = s[i]; gsub(/\./, "_", k); real[k] = s[i] } print "<resources>" }
  { split($1, tn, "/"); t = tn[1]; nm = tn[2]; if (nm in real) nm = real[nm]
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, nm, $2
    if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", nm }
  END { print "</resources>" }' > $T/res/values/zz_pinned_ids.xml
link $GEN
# every pinned id must be what R.java says; then keep the committed R.java only
bad=$(comm -23 <(ids $RJAVA | grep -Ff <(awk '{ print $1 " " $2 " " }' $T/pinned.txt)) <(ids $GEN/${PKG//.//}/R.java))
[ -z "$bad" ] || { echo "R.java ids not honoured by aapt:"; echo "$bad"; exit 1; }
rm -rf "$GEN/${PKG//.//}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" "$PKG" > $T/test-classes/com/android/tools/test_config.properties
