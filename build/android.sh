#!/usr/bin/env bash
# Unpacks the AndroidX AARs (copied to target/aar by Maven) into target/classes, mends their
# resources for Debian's aapt 1, packages them with the app's into target/resources.ap_ for
# Robolectric, and compiles the libraries' R classes. The app keeps its own R.java.
set -euo pipefail
t=target; rm -rf $t/aar-x $t/gen; mkdir -p $t/classes $t/gen $t/aar-x
res=(); pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d $t/classes; done
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar" *\/>/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -m -J $t/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/gen/app/evnolin/mixflix/R.java
sed -i -E 's/( *)public static final int ColorStateListItem_lStar *= *([^;]+);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' $t/gen/androidx/core/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
