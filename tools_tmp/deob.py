import re,sys
for p in sys.argv[1:]:
    s=open(p).read(); o=s
    s=s.replace('c().a()','getSupportActionBar()')
    s=re.sub(r'getSupportFragmentManager\(\)\.a\(\)\.a\(([^;]*?)\)\.b\(\);', r'getSupportFragmentManager().beginTransaction().add(\1).commit();', s)
    s=re.sub(r'getSupportFragmentManager\(\)\.a\(\)\.b\(([^;]*?)\)\.b\(\);', r'getSupportFragmentManager().beginTransaction().replace(\1).commit();', s)
    s=re.sub(r'(getSupportActionBar\(\)|actionBar)\.a\((true|false)\)', r'\1.setDisplayHomeAsUpEnabled(\2)', s)
    s=re.sub(r'(getSupportActionBar\(\)|actionBar)\.b\((true|false)\)', r'\1.setDisplayShowTitleEnabled(\2)', s)
    s=re.sub(r'(getSupportActionBar\(\)|actionBar)\.a\(\)', r'\1.show()', s)
    s=re.sub(r'(getSupportActionBar\(\)|actionBar)\.a\((new ColorDrawable[^;]*)\);', r'\1.setBackgroundDrawable(\2);', s)
    s=re.sub(r'(getSupportActionBar\(\)|actionBar)\.a\(', r'\1.setTitle(', s)
    s=re.sub(r'\b(holder1?|viewHolder|holder\d?)\.f\(\)', r'\1.getAdapterPosition()', s)
    if s!=o: open(p,'w').write(s); print('changed',p)
