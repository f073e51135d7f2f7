#!/bin/bash
# Stand-in for bin/install of the installation (the product's installer), as the agent's InstallHandler runs it:
#   install.sh create     lena-web     SERVER_ID PORT RUN_USER ENGINE_PATH INSTALL_ROOT      [--json]
#   install.sh create     lena-se|-ee  SERVER_ID PORT RUN_USER INSTALL_ROOT [JVM_ROUTE]     [--json]
#   install.sh create     lena-session SERVER_ID PORT SECONDARY_IP SECONDARY_PORT RUN_USER INSTALL_ROOT [--json]
#   install.sh clone      TYPE SERVER_ID CLONE_ID CLONE_PORT                               [--json]
#   install.sh compress   TYPE SERVER_ID [INCLUDE_EXTERNAL_SRC]                             [--json]
#   install.sh uncompress TYPE CLONE_ID CLONE_PORT ARCHIVE                                  [--json]
#   install.sh delete     TYPE SERVER_ID                                                    [--json]
# A new server is a copy of the home's shipped server of its type (web01, was01, ee01, ses01, serving as the
# installer's templates) or of the server cloned, without its logs, pid files, history and versions, given its id,
# folder and ports (https = port+363, ajp = port-71, shutdown = port-75) in env.sh/session.conf, and registered in
# etc/info/install-info.xml. compress packs a server folder into tmp/lena-installer/<dir>/<id>.tar.gz (no external
# sources are kept apart, so INCLUDE_EXTERNAL_SRC changes nothing); uncompress installs such an archive under the
# type's install root from etc/info/installer.info. With --json the result is printed as
# ##SOIRD##{...}##EOIRD## with string values; the exit value is 0 on success.
LENA_HOME=$(cd "$(dirname "$0")/.." && pwd)
INFO=$LENA_HOME/etc/info/install-info.xml
[ "${!#}" = --json ] && JSON=1 && set -- "${@:1:$#-1}"
OP=$1 TYPE=$2
shift 2

result() { # exit value, then KEY VALUE pairs
	local rc=$1 out= sep=
	shift
	if [ -n "$JSON" ]; then
		while [ $# -ge 2 ]; do
			out+="$sep\"$1\":\"$(printf %s "$2" | sed 's/[\\"]/\\&/g' | tr '\n\t' '  ')\"" sep=, && shift 2
		done
		echo "##SOIRD##{$out}##EOIRD##"
	else
		while [ $# -ge 2 ]; do echo "$1: $2" && shift 2; done
	fi
	exit "$rc"
}
fail() { result 1 RESULT FAIL MESSAGE "$*"; }
ok() { result 0 RESULT SUCCESS "$@"; }

# Prints "TYPE PATH" of a registered server
registered() {
	ID=$1 perl -0ne 'while (m{<server>(.*?)</server>}sg) { my $s = $1; next unless $s =~ m{<id>\s*\Q$ENV{ID}\E\s*</id>};
		my ($t) = $s =~ m{<type>\s*(.*?)\s*</type>}; my ($p) = $s =~ m{<path>\s*(.*?)\s*</path>}; print "$t $p\n" }' "$INFO"
}
# The agent rewrites install-info.xml too (the port it reads from a server's env): an edit is made on a whole file only,
# replaces the file by a rename, and is made again when the agent's write undid it.
edit_info() { # WANT ID PERL: applies PERL until server ID's entry is there (WANT=1) or gone (WANT empty)
	local i have
	for i in $(seq 30); do
		have=$(registered "$2")
		if [ "${have:+1}" = "$1" ] && grep -q '</install>' "$INFO"; then
			sleep 0.2
			have=$(registered "$2") && [ "${have:+1}" = "$1" ] && return 0
		fi
		ID=$2 perl -0pe "$3" "$INFO" > "$INFO.$$" && grep -q '</install>' "$INFO.$$" && mv "$INFO.$$" "$INFO" || sleep 0.1
	done
	rm -f "$INFO.$$"
	fail "Cannot update $INFO"
}
register() { # ID PORT PATH
	local version
	version=$(sed -n 's|.*<version>\(.*\)</version>.*|\1|p' "$LENA_HOME/etc/info/release-info.xml" | head -1)
	export ENTRY="        <server>
            <id>$1</id>
            <port>$2</port>
            <type>$TYPE</type>
            <path>$3</path>
            <recovery>false</recovery>
            <version>$version</version>
        </server>
"
	edit_info 1 "$1" 's{([ \t]*</servers>)}{$ENV{ENTRY}$1}'
}
unregister() {
	edit_info "" "$1" 's{[ \t]*<server>(?:(?!</server>).)*<id>\s*\Q$ENV{ID}\E\s*</id>.*?</server>[ \t]*\n?}{}s'
}
setvar() { # FILE KEY VALUE: sets "export KEY=VALUE" (or KEY=VALUE in a .conf), adding the line when missing
	local line="export $2=$3"
	[[ $1 == *.conf ]] && line="$2=$3"
	if grep -q "^\(export \)\?$2=" "$1"; then
		K=$2 L=$line perl -pi -e 's{^(export )?\Q$ENV{K}\E=.*}{$ENV{L}}' "$1"
	else
		echo "$line" >> "$1"
	fi
}
# Copies the server folder SRC to DEST as server ID on PORT: leaves out its state, puts DEST for SRC's path
# in its files and sets its id and ports
copy_server() { # SRC DEST ID PORT
	local old
	old=$(cd "$1" && . ./env.sh > /dev/null && echo "${INSTALL_PATH:-$1}")
	mkdir -p "$(dirname "$2")" && cp -a "$1" "$2" || fail "Cannot copy $1 to $2"
	rm -rf "$2"/logs/* "$2"/*.pid "$2"/history "$2"/versions "$2"/temp "$2"/lena-template.ver
	mkdir -p "$2/logs"
	grep -rlZIF -e "$old" "$2" | xargs -0r env OLD="$old" NEW="$2" perl -pi -e 's{\Q$ENV{OLD}\E}{$ENV{NEW}}g'
	setvar "$2/env.sh" SERVER_ID "$3"
	case $TYPE in
	lena-web) setvar "$2/env.sh" SERVICE_PORT "$4" && setvar "$2/env.sh" HTTPS_SERVICE_PORT $(($4 + 363)) ;;
	lena-session) setvar "$2/session.conf" primary.port "$4" ;;
	*) setvar "$2/env.sh" SERVICE_PORT "$4" && setvar "$2/env.sh" HTTPS_PORT $(($4 + 363)) &&
		setvar "$2/env.sh" AJP_PORT $(($4 - 71)) && setvar "$2/env.sh" SHUTDOWN_PORT $(($4 - 75)) ;;
	esac
}
new_server() { # ID PORT SRC DEST
	[ -n "$1" ] && [[ $2 =~ ^[0-9]+$ ]] || fail "Invalid server id or port: '$1' '$2'"
	[ -z "$(registered "$1")" ] || fail "Server $1 is already installed"
	[ ! -e "$4" ] || fail "$4 already exists"
	copy_server "$3" "$4" "$1" "$2"
	register "$1" "$2" "$4"
}
source_server() { # ID: sets SRC to the path of a registered server of TYPE
	local t
	read -r t SRC <<< "$(registered "$1")"
	[ -n "$1" ] && [ "$t" = "$TYPE" ] && [ -d "$SRC" ] || fail "There is no $TYPE server '$1'"
}
declare -A TEMPLATE=([lena-web]=web01 [lena-se]=was01 [lena-ee]=ee01 [lena-session]=ses01)
[ -n "${TEMPLATE[$TYPE]}" ] || fail "Unknown server type '$TYPE'"

case $OP in
create)
	ID=$1 PORT=$2
	case $TYPE in
	lena-web) USER_=$3 ENGINE=$4 ROOT=$5 ;;
	lena-session) SEC_IP=$3 SEC_PORT=$4 USER_=$5 ROOT=$6 ;;
	*) USER_=$3 ROOT=$4 ROUTE=$5 ;;
	esac
	[ -n "$ROOT" ] || fail "No install root path"
	DEST=$ROOT/$ID
	new_server "$ID" "$PORT" "$LENA_HOME/servers/${TEMPLATE[$TYPE]}" "$DEST"
	setvar "$DEST/env.sh" RUN_USER "$USER_"
	[ -n "$ENGINE" ] && setvar "$DEST/env.sh" ENGN_HOME "$ENGINE"
	[ -n "$SEC_IP" ] && setvar "$DEST/session.conf" secondary.addr "$SEC_IP" && setvar "$DEST/session.conf" secondary.port "$SEC_PORT"
	[ -n "$ROUTE" ] && [ "$ROUTE" != default ] && R=$ROUTE perl -pi -e 's{-DjvmRoute=[^ "]*}{-DjvmRoute=$ENV{R}}' "$DEST/bin/setenv.sh"
	ok SERVER_ID "$ID" SERVER_PATH "$DEST" ;;
clone)
	source_server "$1"
	new_server "$2" "$3" "$SRC" "$(dirname "$SRC")/$2"
	ok SERVER_ID "$1" CLONE_SERVER_ID "$2" SERVER_PATH "$(dirname "$SRC")/$2" ;;
compress)
	source_server "$1"
	mkdir -p "$LENA_HOME/tmp/lena-installer" && DIR=$(mktemp -d "$LENA_HOME/tmp/lena-installer/compress.XXXXXX") || fail "No temp folder"
	tar czf "$DIR/$1.tar.gz" --exclude="$1/logs/*" --exclude="$1/*.pid" -C "$(dirname "$SRC")" "$(basename "$SRC")" ||
		fail "Cannot compress $SRC"
	ok SERVER_ID "$1" COMPRESSED_FILE_PATH "$DIR/$1.tar.gz" ;;
uncompress)
	[ -f "$3" ] || fail "No archive '$3'"
	ROOT=$(sed -n "s|^$TYPE\.install-root-path\.default=||p" "$LENA_HOME/etc/info/installer.info" 2>/dev/null)
	mkdir -p "$LENA_HOME/tmp/lena-installer" && DIR=$(mktemp -d "$LENA_HOME/tmp/lena-installer/uncompress.XXXXXX") || fail "No temp folder"
	trap 'rm -rf "$DIR"' EXIT
	tar xzf "$3" -C "$DIR" && SRC=$(ls -d "$DIR"/*/) && [ -f "$SRC/env.sh" ] || fail "Not a server archive: $3"
	new_server "$1" "$2" "${SRC%/}" "${ROOT:-$LENA_HOME/servers}/$1"
	ok CLONE_SERVER_ID "$1" SERVER_PATH "${ROOT:-$LENA_HOME/servers}/$1" ;;
delete)
	source_server "$1"
	for f in "$SRC"/*.pid; do
		[ -f "$f" ] && kill -0 "$(cat "$f")" 2> /dev/null && fail "Server $1 is running; stop it first"
	done
	unregister "$1"
	rm -rf "$SRC" || fail "Cannot delete $SRC"
	ok SERVER_ID "$1" ;;
*)
	fail "Unknown operation '$OP'" ;;
esac
