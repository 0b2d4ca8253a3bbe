#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs' classes, links the
# resources with aapt2 into target/resources.ap_ and R classes, and builds the libnative_add
# stand-in with gcc. Arguments: the target folder and the Java home.
set -e
target=$1
java_home=$2
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/flat" "$target/native" "$target/generated-sources/r"
resources=()
packages=()
for scope in main test; do
    into=$target/classes
    [ $scope = test ] && into=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        [ $scope = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
        dir=$target/aars/unpacked/$name
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$into" -x 'META-INF/*'
        done
        [ $scope = test ] && continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        if [ -d "$dir/res" ]; then
            aapt2 compile --dir "$dir/res" -o "$target/flat/$name.zip"
            resources+=(-R "$target/flat/$name.zip")
        fi
    done
done
aapt2 compile --dir src/main/res -o "$target/flat/app.zip"
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${resources[@]}" -R "$target/flat/app.zip" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --java "$target/generated-sources/r" -o "$target/resources.ap_"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libnative_add.so" stubs/native_add.c -lpthread
