#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their
# resources are linked with the app's by Debian's aapt into R.java and target/resources.ap_.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
res="-S src/main/res"
pkgs=""
for aar in $T/aar/*.aar; do
	d=$T/aar/$(basename "$aar" .aar)
	if [ ! -d "$d" ]; then
		mkdir -p "$d"
		unzip -q -o "$aar" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
	fi
	[ -d "$d/res" ] && res="$res -S $d/res"
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
	pkgs="$pkgs${pkgs:+:}$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk $res -A src/main/assets \
	--extra-packages "$pkgs" -J $T/generated-sources/r -F $T/resources.ap_
