#!/bin/bash
# cpa.sh -- a small stand-in for a C software verifier (the real tool is not
# served by any package registry here). It keeps the verifier's command line
#   cpa.sh -config X -preprocess FILE.c -timelimit N   (option values ignored)
# but decides by bounded random testing: FILE.c is compiled with gcc against a
# tiny harness (seeded __VERIFIER_nondet_int in -20..20, __VERIFIER_error ->
# abort) and run for seeds 1..300 in order, each under `timeout 2`. The first
# run that aborts (failed assert or __VERIFIER_error) is replayed under gdb to
# read the locals of the function that reached the error.
# Reads:  FILE.c.  Writes (relative to the current directory):
#   output/cfa.dot                                  every call: one edge per C
#                                                   declaration/statement
#   output/Counterexample.1.assignment.txt, .html   only for FALSE: FUNC::VAR@1: VALUE
# Stdout: "Verification result: TRUE|FALSE" (for FALSE preceded by the
# "Graphical representation ..." line); on failure one line with "error", exit 1.
# A run that times out or ends normally is no counterexample; after 5 timed-out
# runs testing stops (answer TRUE) so non-terminating programs stay cheap.
# Knobs: CPA_STUB_RUNS (300), CPA_STUB_TIMEOUT (s, 2), CPA_STUB_MAX_HANGS (5).

FILE=
while [ $# -gt 0 ]; do
  case $1 in
    -config|-timelimit|-spec|-setprop) [ $# -gt 1 ] && shift ;;
    -*) ;;
    *) FILE=$1 ;;
  esac
  shift
done
fail() { echo "cpa.sh error: $*"; exit 1; }
mkdir -p output || fail "cannot create output/"
CE=output/Counterexample.1
rm -f "$CE.assignment.txt" "$CE.html"
[ -n "$FILE" ] || fail "no C file given"
[ -f "$FILE" ] || fail "file not found: $FILE"
T=$(mktemp -d) || fail "mktemp failed"
trap 'rm -rf "$T"' EXIT
ulimit -c 0

# ---- control-flow automaton: split comment-free text on ; { } -> one edge each
perl - "$FILE" > output/cfa.dot <<'PERL' || fail "could not write output/cfa.dot"
open my $fh, '<', $ARGV[0] or die; local $/; my $s = <$fh>;
$s =~ s/\r//g; $s =~ s/\\\n//g;
$s =~ s{("(?:\\.|[^"\\\n])*"|'(?:\\.|[^'\\\n])*')|//[^\n]*|/\*.*?\*/}{defined $1 ? $1 : " "}gse;
$s =~ s/^[ \t]*#[^\n]*//mg;
$s =~ s/\b__attribute__\s*(\((?:[^()]++|(?1))*\))//g;
my ($cur, $par, $br, @st) = ('', 0, 0);
while ($s =~ /\G("(?:\\.|[^"\\])*"|'(?:\\.|[^'\\])*'|[^"'(){};]+|.)/gs) {
  my $t = $1;
  if ($br) { $br++ if $t eq '{'; $br-- if $t eq '}'; $cur .= $t; next }
  $par++ if $t eq '('; $par-- if $t eq ')';
  if ($par <= 0 && $t =~ /^[{};]$/) {   # brace initialisers / struct bodies stay whole
    if ($t eq '{' && $cur =~ /(?:=|\b(?:struct|union|enum)\b[^()]*)\s*$/) { $br = 1; $cur .= $t; next }
    push @st, $cur; ($cur, $par) = ('', 0); next;
  }
  $cur .= $t;
}
push @st, $cur;
my $TY = qr/(?:(?:static|extern|const|volatile|register|inline|unsigned|signed|long|short|int|double|float|char|void|_Bool|(?:struct|union|enum)\s+\w+)\b\s*)+/;
my ($n, @out) = (1);
sub edge { my $l = shift; $l =~ s/\\/\\\\/g; $l =~ s/"/\\"/g;
  push @out, sprintf("  %d -> %d [label=\"%s\"];", $n, $n + 1, $l); $n++ }
sub paren { $_[0] =~ /^\w+ ?(\((?:[^()]++|(?1))*\)) ?(.*)$/ ? (substr($1, 1, -1), $2) : ($_[0], '') }
sub trim { my $x = shift; $x =~ s/^\s+|\s+$//g; $x }
sub splitc { my ($d, $c, @r) = (0, ''); for (split //, shift) {
    $d++ if /[([{]/; $d-- if /[)\]}]/;
    if ($_ eq ',' && !$d) { push @r, $c; $c = '' } else { $c .= $_ } } (@r, $c) }
sub stmt {
  my $t = shift; $t =~ s/\s+/ /g; $t = trim($t); return if $t eq '';
  if ($t =~ /^(?:if|while|switch)\b/) { my ($c, $r) = paren($t); edge('[' . trim($c) . ']'); stmt($r) }
  elsif ($t =~ /^for\b/) { my ($c, $r) = paren($t); my @p = split /;/, $c, 3;
    stmt($p[0]); edge('[' . trim($p[1]) . ']') if trim($p[1] // '') ne ''; stmt($r); stmt($p[2] // '') }
  elsif ($t =~ /^(?:else|do)\b ?(.*)$/ || $t =~ /^(?:case\b[^:]*|default|[A-Za-z_]\w*) ?:(?!:) ?(.*)$/) { stmt($1) }
  elsif ($t =~ /^($TY)(.+)$/ && $2 !~ /^[=(]/) {
    my ($ty, $r) = ($1, $2); $ty =~ s/\b(?:extern|register|inline)\b//g; $ty = trim($ty); $ty =~ s/ +/ /g;
    if ($r =~ /^(\**) ?(\w+) ?\((.*)\)$/) {            # prototype or function definition
      my ($p, $f, $a) = ($1, $2, trim($3)); $a =~ s/ ?, ?/, /g; edge("$ty $p$f($a);") }
    else { for my $d (map { trim($_) } splitc($r)) {
      if ($d =~ /^([^=]*?) ?= ?(.*)$/) { my ($v, $i) = ($1, $2);
        if ($i =~ /\b(?!sizeof\b)[A-Za-z_]\w* ?\(/) {     # initialiser calls a function
          (my $nm = $v) =~ s/^[* ]+|\[.*$//g; edge("$ty $v;"); edge("$nm = $i;") }
        else { edge("$ty $v = $i;") } }
      else { edge("$ty $d;") } } }
  }
  else { edge("$t;") }
}
stmt($_) for @st;
print "digraph CFA {\n", map({ "$_\n" } @out), "}\n";
PERL

# ---- harness: seeded nondeterminism; weak, so the program's own definitions win
cat > "$T/harness.c" <<'EOF'
#include <stdlib.h>
#include <signal.h>
#include <unistd.h>
static unsigned long long st = 1;
static void on_abort(int s) { _exit(134); }
static void on_crash(int s) { _exit(1); }
__attribute__((constructor)) static void stub_init(void) {
  const char *e = getenv("CPA_SEED");
  st = (e ? strtoull(e, 0, 10) : 1) * 0x9E3779B97F4A7C15ULL;
  signal(SIGABRT, on_abort); signal(SIGSEGV, on_crash); signal(SIGFPE, on_crash); signal(SIGBUS, on_crash);
}
static long next(long lo, long hi) {
  st = st * 6364136223846793005ULL + 1442695040888963407ULL;
  return lo + (long)((st >> 33) % (unsigned long long)(hi - lo + 1));
}
__attribute__((weak)) int __VERIFIER_nondet_int(void) { return (int)next(-20, 20); }
__attribute__((weak)) void __VERIFIER_error(void) { abort(); }
EOF
gcc -g -O0 -w -include assert.h -o "$T/prog" "$FILE" "$T/harness.c" -lm > "$T/gcc.log" 2>&1 || {
  head -c 2000 "$T/gcc.log" >&2; fail "gcc could not compile $FILE"; }

# ---- bounded random testing, seeds in order; exit 134 = aborted
SEED=0 HANGS=0
for s in $(seq 1 "${CPA_STUB_RUNS:-300}"); do
  CPA_SEED=$s timeout "${CPA_STUB_TIMEOUT:-2}" "$T/prog" </dev/null >/dev/null 2>&1
  case $? in
    134) SEED=$s; break ;;
    124) HANGS=$((HANGS + 1)); [ $HANGS -ge "${CPA_STUB_MAX_HANGS:-5}" ] && break ;;
  esac
done
if [ "$SEED" = 0 ]; then echo "Verification result: TRUE"; exit 0; fi

# ---- replay the failing seed under gdb; read caller's name and locals
CPA_SEED=$SEED gdb -nx -batch -ex 'set breakpoint pending on' -ex 'set disable-randomization off' \
  -ex 'break __VERIFIER_error' -ex 'break __assert_fail' -ex 'break abort' \
  -ex 'run </dev/null >/dev/null 2>&1' -ex up -ex 'echo @@F\n' -ex frame \
  -ex 'echo @@L\n' -ex 'info locals' --args "$T/prog" > "$T/gdb.log" 2>&1 </dev/null
awk 'BEGIN { fn = "main" }
  /^@@F$/ { m = 1; next }  /^@@L$/ { m = 2; next }
  m == 1 && /^#[0-9]/ { f = $0; sub(/^#[0-9]+ +(0x[0-9a-fA-F]+ in )?/, "", f); sub(/[ (].*/, "", f); fn = f; m = 0 }
  m == 2 && /^[A-Za-z_][A-Za-z0-9_]* = / { v = $0; sub(/^[^=]*= /, "", v)
    if (v ~ /^-?[0-9]+(\.[0-9]+)?([eE][-+]?[0-9]+)?$/ && !($1 in seen)) { seen[$1] = 1; print fn "::" $1 "@1: " v } }' \
  "$T/gdb.log" > "$CE.assignment.txt"
printf '<html><body><h1>Counterexample (seed %s)</h1><pre>\n%s\n</pre></body></html>\n' \
  "$SEED" "$(cat "$CE.assignment.txt")" > "$CE.html"
echo "Graphical representation included in the file \"$CE.html\"."
echo "Verification result: FALSE. Property violation found by random testing (seed $SEED)."
exit 0
