# Unpacks the AARs in target/aar to target/classes; aapt makes R and the resources apk.
set -e
cd target/aar
for a in *.aar; do mkdir -p "${a%.aar}"; (cd "${a%.aar}" && jar xf "../$a"); done
# Two forms that aapt v1 rejects.
sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g; s/<id name=/<item type="id" name=/g' */res/values/values.xml
mkdir -p ../classes ../r
(cd ../classes && for j in ../aar/*/classes.jar; do jar xf "$j"; done)
cd ../..
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res -S src/test/res $(for d in target/aar/*/res; do echo "-S $d"; done) \
  -F target/res.apk -J target/r \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
javac -nowarn -d target/classes $(find target/r -name R.java)
