#!/usr/bin/env bash
# Run by the pom in generate-sources. Unpacks each AAR that maven-dependency-plugin copied to
# target/aar, puts its classes into target/classes, then links the app's resources and assets,
# with each library's, into target/resources.ap_ (read by Robolectric) with Debian's aapt.
# aapt writes only the libraries' R classes; the checked-in R.java stays the app's R.
set -e
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
rm -rf $t/aar-x $t/generated-sources/aapt
mkdir -p $t/classes $t/generated-sources/aapt
res=()
pkgs=''
for f in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$f" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "../../../$f")
  if [ -f "$d/classes.jar" ]; then
    (cd $t/classes && jar xf "../../$d/classes.jar" && rm -rf META-INF)
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
pkgs=${pkgs#:}
aapt package -f -m --auto-add-overlay -I "$framework_res" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -F $t/resources.ap_ -J $t/generated-sources/aapt \
  --custom-package "${pkgs%%:*}" --extra-packages "$pkgs"
