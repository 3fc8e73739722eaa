#!/usr/bin/env bash
# Installs (if missing) and starts a local NIS server for the tests: rpcbind, ypserv and ypbind-mt
# from Debian's packages, serving the domain nistest, whose maps are built from the map sources in
# src/test/maps, and the domain nisplain, which holds only a mail.aliases with plain keys.
# Safe to run twice. Needs root.
set -euo pipefail
cd "$(dirname "$0")/../src/test/maps"

domain=nistest
plain=nisplain

if ! command -v ypserv >/dev/null || ! command -v ypbind >/dev/null ||
   ! command -v rpcbind >/dev/null || ! command -v ypwhich >/dev/null ||
   ! /usr/bin/python3 -c 'import dbm.gnu' 2>/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rpcbind ypserv ypbind-mt yp-tools python3-gdbm
fi

# map NAME SEPARATOR KEY-FIELD [rest] < SOURCE: builds a map of the test domain keyed by a field of
# each line; its value is the whole line or, with "rest", what follows the line's first word.
map() {
    awk -F "$2" -v k="$3" -v rest="${4:-}" 'NF {
        v = $0; if (rest) sub(/^[^ \t]+[ \t]+/, "", v); print $k, v }' |
        /usr/lib/yp/makedbm - "/var/yp/$domain/$1"
}

mkdir -p "/var/yp/$domain" "/var/yp/$plain"
map passwd.byname : 1 < passwd
map passwd.byuid : 3 < passwd
map group.byname : 1 < group
map group.bygid : 3 < group
map hosts.byname ' ' 2 < hosts
map hosts.byaddr ' ' 1 < hosts
map networks.byname ' ' 1 < networks
map networks.byaddr ' ' 2 < networks
map netmasks.byaddr ' ' 1 rest < netmasks
map ethers.byname ' ' 2 < ethers
map ethers.byaddr ' ' 1 < ethers
map bootparams ' ' 1 rest < bootparams
map protocols.byname ' ' 1 < protocols

# mail.aliases and mail.byaddr as sendmail writes them: keys and values end in a zero byte.
/usr/bin/python3 - "/var/yp/$domain" aliases <<'EOF'
import dbm.gnu, re, sys
with dbm.gnu.open(sys.argv[1] + '/mail.aliases', 'n') as aliases, \
     dbm.gnu.open(sys.argv[1] + '/mail.byaddr', 'n') as byaddr:
    for line in open(sys.argv[2]):
        alias, value = (s.strip() for s in line.split(':', 1))
        aliases[alias + '\0'] = value + '\0'
        for address in re.split(r'[\s,]+', value.split('#')[0].strip()):
            byaddr[address + '\0'] = alias + '\0'
EOF
sed 's/: */ /' aliases | /usr/lib/yp/makedbm - "/var/yp/$plain/mail.aliases"

if ! rpcinfo -p >/dev/null 2>&1; then
    mkdir -p /run/rpcbind
    rpcbind -w
fi
if rpcinfo -u localhost ypserv >/dev/null 2>&1; then
    /usr/lib/yp/makedbm -c # ypserv rereads the maps
else
    ypserv
fi
if ! ypwhich -d "$domain" >/dev/null 2>&1; then
    echo "domain $domain server 127.0.0.1" > "/var/yp/ypbind-$domain.conf"
    # ypbind binds the system's domain name: it gets its own, in a private UTS namespace.
    unshare -u sh -c "domainname $domain; exec ypbind -f /var/yp/ypbind-$domain.conf"
    for _ in $(seq 30); do
        ypwhich -d "$domain" >/dev/null 2>&1 && break
        sleep 1
    done
fi
echo "NIS server for $domain: $(ypwhich -d "$domain")"
