# Run by `mvn test` before compiling: puts the AARs' classes on the class path, links the app's and
# the AARs' resources into target/app.apk, and compiles R for the app and each library.
set -e
cd target
mkdir -p r lib
res=""
for aar in aar/*.aar; do
  lib=lib/$(basename $aar .aar)
  unzip -qo $aar -d $lib
  unzip -qo $lib/classes.jar -d classes
  if [ -d $lib/res ]; then res="$res -S $lib/res"; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J r
for lib in lib/*; do
  if [ -s $lib/R.txt ]; then
    package=$(grep -om1 'package="[^"]*"' $lib/AndroidManifest.xml | cut -d'"' -f2)
    mkdir -p r/$package
    sed "s/^package .*;/package $package;/" r/com/example/gorevivalfinalpk/R.java > r/$package/R.java
  fi
done
javac -nowarn -d classes $(find r -name R.java)
