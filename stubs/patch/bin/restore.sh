#!/bin/sh
# Stand-in for bin/restore of the patch archive (the product's patcher), run by the agent's /patch/restorePatch
# and /patch/restoreNode:  restore.sh PATCH_ID
# Undoes patch.sh's PATCH_ID: puts back the files it kept under <lena.home>/backup/lena-patcher/PATCH_ID, deletes
# the ones it added, records the old version again, marks the PATCH entry of etc/info/patch-history.xml restored
# and appends a RESTORE entry (id restore-<timestamp of the patch>). Its log is logs/lena-patcher/<yyyyMMdd>/
# restore-<timestamp>.log, whose last line says "Restore completed to VERSION" or "Restore failed to VERSION".
. "$(dirname "$0")/common.sh"
PID=$1
RID=restore-${PID#patch-}
LOG=$LOG_DIR/$RID.log
ID=$(field "$HIST" history id "$PID" serverId)
TYPE=$(field "$HIST" history id "$PID" target)
OLD=$(field "$HIST" history id "$PID" old-version)
log "Restore $PID: $ID ($TYPE) from $VER"
[ -n "$ID" ] || fail "Restore failed to $VER : no patch $PID"
[ "$(field "$HIST" history id "$PID" restored)" = false ] || fail "Restore failed to $OLD : $PID is restored already"
target "$ID"
BK=$LH/backup/lena-patcher/$PID
[ -d "$BK/files" ] || fail "Restore failed to $OLD : no backup of $PID"
for f in $(cd "$BK/files" && find . -type f | sed 's|^\./||'); do
	cp -p "$BK/files/$f" "$DIR/$f" && log "Put back $f"
done
while read -r f; do
	rm -f "$DIR/$f" && log "Removed $f"
done < "$BK/added"
setversion "$ID" "$OLD"
setfield "$HIST" history id "$PID" restored true
history "$RID" RESTORE "$ID" "$TYPE" "$OLD" "$VER" "$(date +%Y%m%d%H%M%S%3N)"
log "Restore completed to $OLD"
