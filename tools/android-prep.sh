#!/usr/bin/env bash
# Run by Maven (process-sources). Unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path (target/classes), links every res/ with
# Debian's aapt into R.java (app package + each library package) and target/resources.ap_,
# and writes Robolectric's test_config.properties.
# usage: android-prep.sh <basedir> <app package> [[<src-set dir with res/ and assets/>]:<package>]...
set -euo pipefail
base=$1; app=$2; shift 2
t=$base/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/stub/res/values"
res=(); assets=(); pkgs=()
for x in "$@"; do
  d=${x%:*}; pkgs+=("${x##*:}")
  [ -d "$d/res" ] && res+=(-S "$d/res"); [ -d "$d/assets" ] && assets+=(-A "$d/assets")
done
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes"; done
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3[0-9]*   # API 30+ variants name framework resources that API-29 framework-res lacks
  # aapt 1 knows neither aapt2's <id name=".."/> nor a format on a redeclared android: attr,
  # and wants an id declared (@+id) before a layout refers to it
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
  # aapt2 <macro> (Material >= 1.9): inline each @macro/name, drop the definitions
  if grep -qs "<macro " "$d/res/values/values.xml"; then
    grep -o '<macro name="[^"]*">[^<]*</macro>' "$d/res/values/values.xml" \
      | sed 's#<macro name="\([^"]*\)">\([^<]*\)</macro>#s|@macro/\1\\(["<]\\)|\2\\1|g#' > "$d/macros.sed"
    echo 's#<macro name="[^"]*">[^<]*</macro>##g' >> "$d/macros.sed"
    find "$d/res" -name '*.xml' -exec sed -i -f "$d/macros.sed" {} +
  fi
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# framework-res.apk is API 29; androidx.core >= 1.7 declares android:lStar (API 31, 0x01010647):
# a one-attribute stub of package "android" (id 0x01) supplies it.
cat > "$t/stub/AndroidManifest.xml" <<'XML'
<manifest package="android"/>
XML
cat > "$t/stub/res/values/values.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$t/stub/AndroidManifest.xml" -S "$t/stub/res" -F "$t/stub/android-stub.apk"
rm -f "$t/resources.ap_"
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets" "${assets[@]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/stub/android-stub.apk" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app" | paste -sd: -)" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" 2>&1 | grep -v -e '^ResourceType W' -e '#01010647' || true
[ -f "$t/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$app
PROPS
