#!/usr/bin/env bash
# Run by the pom in generate-sources: unpacks each AAR that Maven copied to $1, puts its
# classes.jar in target/classes (androidx.test's in target/test-classes), and lets Debian's aapt
# make R for the app and each AAR package, and the resource table target/resources.ap_.
set -e
aars=$1; out=$2; rdir=$3
mkdir -p "$rdir" "$out/classes" "$out/test-classes"
res=(); pkgs=()
for a in "$aars"/*.aar; do
  d="$aars/$(basename "$a" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  case "$d" in *androidx.test*) dest="$out/test-classes";; *) dest="$out/classes";; esac
  if [ -f "$d/classes.jar" ]; then  # unzip says 11 where only META-INF is inside
    unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" -F "$out/resources.ap_"
