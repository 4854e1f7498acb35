# AAR-kirjastot -> target/classes ja kirjastojen R-luokat (yksi id kullekin tyyppi/nimi-parille);
# aapt -> target/res.ap_ (Robolectric lukee sen). Sovelluksen omat R.java-tiedostot pysyvät käsin kirjoitettuina.
set -e
T=target
G=$T/r
mkdir -p $G
: > $G/r.txt
for a in $T/dependency/*.aar; do
  unzip -qo $a classes.jar -d $T 2>/dev/null && unzip -qo $T/classes.jar -d $T/classes
  p=$(unzip -p $a AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  unzip -p $a R.txt 2>/dev/null | sed "s/^/$p /" >> $G/r.txt
done
awk -v G=$G '
!s[$1, $3, $4]++ {
  k = $3 " " $4
  v = $2 == "int[]" ? substr($0, index($0, "{")) : $3 == "styleable" ? $5 : 2113929216 + ((k in i) ? i[k] : (i[k] = ++n))
  b[$1 " " $3] = b[$1 " " $3] "public static " $2 " " $4 "=" v ";"
}
END {
  for (x in b) { split(x, q, " "); o[q[1]] = o[q[1]] "public static final class " q[2] "{" b[x] "}\n" }
  for (p in o) { system("mkdir -p " G "/" p); print "package " p ";public final class R{" o[p] "}" > G "/" p "/R.java" }
}' $G/r.txt
javac -nowarn -d $T/classes $G/*/R.java
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/res.ap_
