#!/bin/bash
# Makes a stand-in installation (the agent's lena.home) for a run or a test, from stubs/lena-home:
#   stubs/make-home.sh TARGET_DIR [PORT_OFFSET]
# Copies the tree to TARGET_DIR, fills in @LENA_HOME@ (absolute TARGET_DIR), @RUN_USER@ and @REPO@ (this repo), gives was01, ee01
# and ses01 the stand-in server's scripts (stubs/server, @STANDIN@ = its StandInServer.java), and adds
# PORT_OFFSET to the servers' ports. They lie in 17100-17119 on loopback, so homes whose offsets differ by
# a multiple of 20 can run at once. Prints TARGET_DIR's absolute path.
set -e
[ $# -ge 1 ] || { echo "usage: $0 TARGET_DIR [PORT_OFFSET]" >&2; exit 2; }
STUBS=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
LH=$(cd "$1" && pwd)
cp -a "$STUBS/lena-home/." "$LH/"
# Sample wars, jars, ears and a library jar, built from the folders of stubs/archives named *.war/*.jar/*.ear
# (inner ones first, .java files compiled) into the same places in the home.
cp -a "$STUBS/archives/." "$LH/"
for d in $(cd "$STUBS/archives" && find . -depth -type d -name '*.[ejw]ar'); do
	src=$(find "$LH/$d" -name '*.java')
	[ -z "$src" ] || javac -d "$LH/$d" $src
	jar -J-XX:TieredStopAtLevel=1 cf "$LH/$d.tmp" -C "$LH/$d" . && rm -r "${LH:?}/$d" && mv "$LH/$d.tmp" "$LH/$d"
done
for s in was01 ee01 ses01; do
	cp "$STUBS"/server/{start,stop,restart}.sh "$LH/servers/$s/"
done
cp "$STUBS/server/dbconntest.sh" "$LH/servers/was01/bin/" && cp "$STUBS/server/dbconntest.sh" "$LH/servers/ee01/bin/"
mkdir -p "$LH/logs" "$LH"/servers/{web01,was01,ee01,ses01}/logs "$LH"/servers/{was01,ee01}/{webapps,conf/Catalina/localhost,lib/datasource} \
	"$LH"/servers/web01/conf/extra/{ssl,rewrite,proxy}
# was02 and web02 (cluster peers of was01 and web01) are copies of them, but for their own files in stubs/lena-home.
for p in was01:was02 web01:web02; do
	cp -a "$LH/servers/${p%:*}/." "$LH/servers/${p#*:}/" && cp -a "$STUBS/lena-home/servers/${p#*:}/." "$LH/servers/${p#*:}/"
done
grep -rlZ -e @LENA_HOME@ -e @RUN_USER@ -e @STANDIN@ -e @REPO@ "$LH" | xargs -0 sed -i -e "s|@LENA_HOME@|$LH|g" \
	-e "s|@RUN_USER@|$(id -un)|g" -e "s|@REPO@|$(dirname "$STUBS")|g" -e "s|@STANDIN@|$STUBS/server/StandInServer.java|g"
perl -pi -e 's/(_PORT=|primary\.port=|<port>)(\d+)/$1.($2+'"${2:-0}"')/ge' \
	"$LH/etc/info/install-info.xml" "$LH"/servers/*/env.sh "$LH/servers/ses01/session.conf" "$LH/servers/ee01/conf/session.conf"
echo "$LH"
