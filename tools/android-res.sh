#!/usr/bin/env bash
# Run by exec-maven-plugin (generate-sources): android-res.sh BASEDIR TARGETDIR APP_PACKAGE [APP_EXTRA_PACKAGES]
# (APP_EXTRA_PACKAGES: colon-separated packages that get an R of the app's resources too)
# AAR classes -> target/classes (test-only AARs -> target/test-classes); aapt -> R.java for the app
# and every AAR package + target/resources.ap_; Robolectric's test_config.properties. Needs aapt, unzip|jar.
set -euo pipefail
base=$1; target=$2; pkg=$3; apppkgs=${4:-}
manifest=$base/src/main/AndroidManifest.xml
appres=$base/src/main/res; appassets=$base/src/main/assets
aars=$target/aars; ex=$target/aar; gen=$target/generated-sources/r
apk=$target/resources.ap_; stamp=$ex/.done

command -v aapt >/dev/null || { echo "android-res.sh: aapt missing: apt-get install -y aapt" >&2; exit 1; }

# aapt -I: Debian's framework-res.apk (package android-framework-res; API 29). It lacks android:lStar,
# which androidx core's colour lists use (API 31): those attributes are dropped from the AAR res below.
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -f "$fw" ] || { echo "android-res.sh: $fw missing: apt-get install -y android-framework-res" >&2; exit 1; }

unz() { # unz ZIP DESTDIR
  if command -v unzip >/dev/null; then unzip -qq -o "$1" -d "$2"
  else mkdir -p "$2"; (cd "$2" && jar xf "$1"); fi
}

if [ -f "$stamp" ] && [ -f "$apk" ] && [ -d "$gen" ] && [ -d "$target/classes/androidx" ] \
   && [ -z "$(find "$aars" "$appres" "$appassets" "$manifest" "$fw" "$0" -newer "$stamp" -print -quit 2>/dev/null)" ]; then
  echo "android-res.sh: up to date"
else
  rm -rf "$ex" "$gen"; mkdir -p "$ex" "$gen" "$target/classes" "$target/test-classes"
  sdirs=(); extra=()
  for f in "$aars"/all/*.aar; do
    n=$(basename "$f" .aar); main=; [ -f "$aars/main/$n.aar" ] && main=1
    unz "$f" "$ex/$n"
    dest=$target/test-classes; [ -n "$main" ] && dest=$target/classes
    for j in "$ex/$n"/classes.jar "$ex/$n"/libs/*.jar; do
      [ -f "$j" ] && unz "$j" "$dest"
    done
    [ -n "$main" ] || continue
    if [ -d "$ex/$n/res" ] && [ -n "$(ls -A "$ex/$n/res")" ]; then
      # AAR res is written for aapt2; aapt (v1) wants <item type="id"> instead of <id>, and
      # no format= on a reference to an android: attribute inside <declare-styleable>
      find "$ex/$n/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' -e '/<attr name="android:lStar"/d' {} +
      find "$ex/$n/res" -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' {} +
      sdirs+=(-S "$ex/$n/res")
    fi
    if [ -s "$ex/$n/R.txt" ]; then   # library code reads its own R class (<package>.R) at run time
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$ex/$n/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && [ "$p" != "$pkg" ] && extra+=("$p")
    fi
  done
  # a module-info.class in target/classes would turn the app into a named module
  rm -rf "$target"/classes/module-info.class "$target"/test-classes/module-info.class \
         "$target"/classes/META-INF/versions "$target"/test-classes/META-INF/versions
  extrapk=$(printf '%s\n' "${extra[@]}" ${apppkgs//:/ } | sort -u | paste -sd: -)
  resargs=(); [ -d "$appres" ] && resargs=(-S "$appres")   # first -S wins: app res overrides AARs
  [ -d "$appassets" ] && resargs+=(-A "$appassets")        # assets go into the resource apk
  echo "android-res.sh: aapt package: $(( ${#sdirs[@]} / 2 )) AAR res dirs; R for $pkg + ${#extra[@]} library packages"
  aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$manifest" "${resargs[@]}" "${sdirs[@]}" -I "$fw" \
    -J "$gen" -F "$apk" ${extrapk:+--extra-packages "$extrapk"}
  touch "$stamp"
fi

mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$manifest" "$apk" "$pkg" > "$target/test-classes/com/android/tools/test_config.properties"
