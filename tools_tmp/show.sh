#!/bin/bash
# show.sh PATTERN : errors from /tmp/check_out.txt for files matching PATTERN with symbol lines
python3 - "$1" <<'PY'
import sys,re
pat=sys.argv[1]
lines=open('/tmp/check_out.txt').read().split('\n')
i=0
seen=set()
while i<len(lines):
    l=lines[i]
    m=re.match(r'src/main/java/com/elvalio/itelmobiledialer/(\S+?):(\d+): error: (.*)',l)
    if m and re.search(pat,m.group(1)):
        msg=m.group(3); src=lines[i+1].strip() if i+1<len(lines) else ''
        sym=''
        j=i+3
        while j<len(lines) and lines[j].startswith('  '):
            sym+=' '+lines[j].strip(); j+=1
        key=(m.group(1),m.group(2),msg,sym)
        if key not in seen:
            seen.add(key); print('%s:%s %s |%s| %s'%(m.group(1).split('/')[-1],m.group(2),msg[:60],src[:110],sym[:120]))
    i+=1
PY
