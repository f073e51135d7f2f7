#!/bin/sh
# Stand-in for bin/patch of the patch archive (the product's patcher), run by the agent's /patch/applyPatch:
#   patch.sh SERVER_TYPE SERVER_ID PATCH_ID      or      patch.sh lena-node PATCH_ID
# Copies the patch's files/ into the server's folder (the home for lena-node), keeping each file it replaces
# under <lena.home>/backup/lena-patcher/PATCH_ID/files and listing the ones it adds there in "added"; records
# the patch's version as the server's (install-info.xml; release-info.xml for lena-node), appends a PATCH
# entry to etc/info/patch-history.xml, and writes logs/lena-patcher/<yyyyMMdd>/PATCH_ID.log, whose last line
# says "Patch completed to VERSION" or "Patch failed to VERSION".
. "$(dirname "$0")/common.sh"
if [ "$1" = lena-node ]; then TYPE=lena-node ID=lena-node PID=$2; else TYPE=$1 ID=$2 PID=$3; fi
LOG=$LOG_DIR/$PID.log
log "Patch $PID: $ID ($TYPE) to $VER"
target "$ID"
[ -n "$DIR" ] && [ -d "$DIR" ] || fail "Patch failed to $VER : no server $ID"
BK=$LH/backup/lena-patcher/$PID
mkdir -p "$BK/files" && : > "$BK/added"
for f in $(cd "$P/files" && find . -type f | sed 's|^\./||'); do
	if [ -f "$DIR/$f" ]; then
		mkdir -p "$BK/files/$(dirname "$f")" && cp -p "$DIR/$f" "$BK/files/$f" && log "Backed up $f"
	else
		echo "$f" >> "$BK/added"
	fi
	mkdir -p "$DIR/$(dirname "$f")" && cp "$P/files/$f" "$DIR/$f" || fail "Patch failed to $VER : cannot write $f"
	log "Patched $f"
done
setversion "$ID" "$VER"
history "$PID" PATCH "$ID" "$TYPE" "$VER" "$CUR" "${PID#patch-}"
log "Patch completed to $VER"
