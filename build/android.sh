#!/usr/bin/env bash
# Maven's generate-sources step: fetches the androidx libraries pinned in android-deps.lock,
# unpacks their classes onto Maven's class paths (test-only ones onto the tests'), compiles the
# app's and the libraries' resources with Debian's aapt, and points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/libs" "$T/res" "$T/r-gen"
mkdir -p "$T/libs" "$T/res" "$T/r-gen" "$T/classes" "$T/test-classes/com/android/tools"

# A throwaway pom lists each pinned artifact with nothing transitive, since androidx POMs don't
# resolve under Maven; kotlin-stdlib comes from the project's pom.
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  grep -v -e '^#' -e ':pom' -e 'kotlin-stdlib:' build/android-deps.lock | while read -r coords scope; do
    IFS=: read -r g a v t <<<"$coords"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type>"
    echo "<scope>${scope:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > "$T/libs.xml"
mvn -B -q -f "$T/libs.xml" dependency:copy-dependencies -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory="$T/libs"

packages=()
resources=()
for scope in compile test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for lib in "$T/libs/$scope"/*; do
    case $lib in
      *.jar) unzip -qo "$lib" -d "$dest" ;;
      *.aar)
        x=$T/res/$(basename "$lib" .aar)
        unzip -qo "$lib" -d "$x"
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
        if [ -f "$x/R.txt" ] && [ -d "$x/res" ]; then
          packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
          resources+=(-S "$x/res")
        fi ;;
    esac
  done
  # Class-path code: a merged module descriptor would make it one module.
  rm -rf "$dest/module-info.class" "$dest/META-INF/versions"
done

# aapt knows API 29: rewrite what it can't read in the libraries' resources and drop what needs newer.
grep -rl '@android:dimen/system_app_widget' "$T/res" | xargs -r rm
find "$T/res" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e '/android:lStar\|android:clipToOutline\|@android:color\/system_/d' {} +

IFS=:
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${resources[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/app.ap_" -J "$T/r-gen" --extra-packages "${packages[*]}"
unset IFS
# The app's own R is the checked-in R.java; core's code reads the lStar index under its android: name.
rm "$T/r-gen/org/renrotro/doot/widget/R.java"
sed -i 's/\(\s*public static final int \)ColorStateListItem_lStar\(=.*\)/&\n\1ColorStateListItem_android_lStar\2/' \
  "$T/r-gen/androidx/core/R.java"
find "$T/r-gen" -name R.java > "$T/r-gen/sources"
javac -nowarn -d "$T/classes" @"$T/r-gen/sources"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=org.renrotro.doot.widget
EOF
