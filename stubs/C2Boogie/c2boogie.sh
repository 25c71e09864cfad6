#!/bin/sh
# Stand-in for the C-to-Boogie translator that main.Main runs as ./C2Boogie/c2boogie.sh IN OUT
# (no registry serves one). It translates nothing: a Boogie file (*.bpl) is copied to OUT; any
# other input gets one line with the word "error" and exit code 1, read as a failed translation.
case "$1" in
*.bpl) cp "$1" "$2" && exit 0 ;;
esac
echo "c2boogie stand-in: error: $1 is not a Boogie file"
exit 1
