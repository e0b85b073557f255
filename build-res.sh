#!/bin/bash
# Unpacks the support AARs into target/classes and generates R (and resources.ap_) with aapt.
set -e
cd "$(dirname "$0")"
mkdir -p "${1:-target}"
T=$(realpath "${1:-target}")
mkdir -p $T/classes $T/generated-sources/r
RES="-S src/main/res"
PKGS=""
for aar in $T/aars/*.aar; do
	d=$T/aars/$(basename "$aar" .aar | sed 's/-[0-9.]*$//')
	rm -rf "$d" && mkdir -p "$d"
	(cd "$d" && jar xf "$aar")
	# test-only AARs: surefire takes monitor's classes.jar from here
	case "$d" in */monitor|*/espresso-idling-resource) continue;; esac
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && (cd $T/classes && jar xf "$j")
	done
	[ -d "$d/res" ] && RES="$RES -S $d/res"
	if [ -s "$d/R.txt" ]; then
		p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
		PKGS="${PKGS:+$PKGS:}$p"
	fi
done
rm -rf $T/classes/META-INF
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk $RES $ASSETS \
	--extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_
