#!/bin/bash
# Unpacks the AARs of target/dependency and links the app's resources with aapt1 (see README).
set -e
T=target; D=$T/dependency; G=$T/gen; mkdir -p $T/classes $T/aar $G
S=(); P=()
for a in $D/*.aar; do
  n=$T/aar/$(basename $a .aar); rm -rf $n; unzip -qo $a -d $n
  for j in $n/classes.jar $n/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  if [ -d $n/res ]; then
    S+=(-S $n/res)
    find $n/res -path '*values*' -name '*.xml' | xargs -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
    find $n/res -path '*layout*' -name '*.xml' | xargs -r sed -i 's#"@id/#"@+id/#g'
    p=$(grep -o 'package="[^"]*"' $n/AndroidManifest.xml | cut -d'"' -f2)
    [ $p != androidx.fragment ] && [ -f $n/classes.jar ] && unzip -p $n/classes.jar | grep -aq "${p//.//}/R\\$" && P+=($p)
  fi
done
rm -rf $G/*
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I $D/android-all-14-robolectric-10818077.jar -F $T/resources.ap_ -J $G --extra-packages $(IFS=:; echo "${P[*]}")
rm -f $G/lt/fenritro/smsgateway/R.java $G/androidx/fragment/R.java
javac -nowarn -d $T/classes $(find $G -name R.java)
