# Stand-in for the product's patcher (part of the patch archive): what bin/patch.sh and bin/restore.sh share.
# Sourced by them; they run from <lena.home>/etc/patch/<version>, the folder the agent unpacked the patch into.
P=$(cd "$(dirname "$0")/.." && pwd)
VER=${P##*/}
LH=$(cd "$P/../../.." && pwd)
INSTALL=$LH/etc/info/install-info.xml
RELEASE=$LH/etc/info/release-info.xml
HIST=$LH/etc/info/patch-history.xml
[ -f "$HIST" ] || printf '<patch>\n    <histories>\n    </histories>\n</patch>\n' > "$HIST"
LOG_DIR=$LH/logs/lena-patcher/$(date +%Y%m%d)
mkdir -p "$LOG_DIR"

log() { echo "[$(date '+%Y-%m-%d %H:%M:%S')] $*" >> "$LOG"; }
fail() { log "$*"; exit 1; }

# field FILE BLOCK KEY VALUE TAG: the TAG text of the first <BLOCK> whose <KEY> is VALUE
field() {
	B=$2 K=$3 V=$4 T=$5 perl -0ne 'while (m{<$ENV{B}>(.*?)</$ENV{B}>}sg) { my $b = $1;
		if ($b =~ m{<$ENV{K}>\s*\Q$ENV{V}\E\s*</$ENV{K}>}) { print $b =~ m{<$ENV{T}>\s*([^<]*?)\s*</$ENV{T}>} ? $1 : ""; last } }' "$1"
}

# setfield FILE BLOCK KEY VALUE TAG TEXT: sets the TAG text of the <BLOCK>s whose <KEY> is VALUE
setfield() {
	B=$2 K=$3 V=$4 T=$5 X=$6 perl -0pi -e 's{<$ENV{B}>.*?</$ENV{B}>}{my $b = $&;
		$b =~ s{<$ENV{T}>[^<]*</$ENV{T}>|<$ENV{T}/>}{<$ENV{T}>$ENV{X}</$ENV{T}>} if $b =~ m{<$ENV{K}>\s*\Q$ENV{V}\E\s*</$ENV{K}>}; $b}gse' "$1"
}

# target ID: DIR (the server's folder; the home for lena-node) and CUR (its version now)
target() {
	if [ "$1" = lena-node ]; then
		DIR=$LH; CUR=$(perl -0ne 'print $1 if m{<release>.*?<version>\s*([^<]*?)\s*</version>}s' "$RELEASE")
	else
		DIR=$(field "$INSTALL" server id "$1" path); CUR=$(field "$INSTALL" server id "$1" version)
	fi
}

# setversion ID VERSION: records the version of the server (lena-node: of the home)
setversion() {
	if [ "$1" = lena-node ]; then
		X=$2 perl -0pi -e 's{(<release>.*?<version>)[^<]*}{$1$ENV{X}}s' "$RELEASE"
	else
		setfield "$INSTALL" server id "$1" version "$2"
	fi
}

# history ID ACTION SERVER_ID TYPE NEW_VERSION OLD_VERSION TIMESTAMP: appends an entry to patch-history.xml
history() {
	E="<history><id>$1</id><action>$2</action><serverId>$3</serverId><patch-version>$5</patch-version><old-version>$6</old-version><timestamp>$7</timestamp><handwork-status>NO_WORK</handwork-status><handwork-detail/><restored>false</restored><target>$4</target></history>" \
		perl -0pi -e 's{\s*</histories>}{\n        $ENV{E}\n    </histories>}' "$HIST"
}
