# Run by Maven: puts the AARs' classes on the class path; aapt makes target/app.ap_ and R classes.
set -e;cd target/dependency
for a in *.aar;do unzip -qo $a -d $a.d;unzip -qo $a.d/classes.jar -d ../classes;done
sed -i 's/<id /<item type="id" /;/android:lStar/d' */res/values*/*.xml
aapt p -fm --auto-add-overlay -M ../../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk `printf ' -S %s' */res` --extra-packages `grep -ho 'package="[^"]*' */AndroidManifest.xml|cut -c10-|paste -sd:` -J . -F ../app.ap_
javac -d ../classes `find . -name R.java`
