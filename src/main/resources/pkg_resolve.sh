#!/bin/ksh
# Brings the package database in line with the JRE's lib/zi after tzupdater replaced it.
# Usage: pkg_resolve.sh <the JRE's bin/java>. The package that holds that file gets each path now
# under lib/zi registered, and each recorded path under lib/zi that is gone removed.
java=$1
pkg=$(pkgchk -l -p "$java" 2>/dev/null | awk '/Referenced by the following packages:/ { getline; print $1; exit }')
if [ -z "$pkg" ]; then
    print "$java was not installed from a package: the package database is left as it is."
    exit 0
fi
zi=${java%/bin/java}/lib/zi
rc=0
# ksh runs the last part of a pipeline in this shell, so rc is kept.
find "$zi" | while read -r path; do
    if [ -d "$path" ]; then type=d; else type=f; fi
    installf "$pkg" "$path" $type || rc=1
done
while read -r path rest; do
    case $path in
    "$zi"/*) [ -e "$path" ] || removef "$pkg" "$path" || rc=1 ;;
    esac
done < ${PKG_INSTALL_ROOT}/var/sadm/install/contents
installf -f "$pkg" || rc=1
removef -f "$pkg" || rc=1
print "Package $pkg now holds the time zone data in $zi."
exit $rc
