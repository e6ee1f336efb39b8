#!/bin/bash
# javac over the given files with the project's class path; prints errors of files matching $FILTER
cd /work/wt/home
B=src/main/java/com/elvalio/itelmobiledialer
rm -rf /tmp/homeout; mkdir -p /tmp/homeout
javac -nowarn -encoding UTF-8 -proc:none -Xmaxerrs 5000 -d /tmp/homeout -cp "target/classes:$(cat /tmp/home_cp.txt)" \
  -sourcepath src/main/java:target/generated-sources/r:stubs:/tmp/scratch "$@" > /tmp/check_out.txt 2>&1
cat /tmp/check_out.txt | grep -E "^src" | sed 's/src\/main\/java\/com\/elvalio\/itelmobiledialer\///' > /tmp/check_err.txt
