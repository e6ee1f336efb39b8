import os
RES='/work/wt/home/src/main/res/layout/'
A={'TB':'androidx.appcompat.widget.Toolbar','RV':'androidx.recyclerview.widget.RecyclerView','SV':'androidx.appcompat.widget.SearchView',
   'SW':'androidx.appcompat.widget.SwitchCompat','CV':'androidx.cardview.widget.CardView','FAB':'com.google.android.material.floatingactionbutton.FloatingActionButton',
   'VP':'androidx.viewpager.widget.ViewPager','LL':'LinearLayout','RL':'RelativeLayout','FL':'FrameLayout','TV':'TextView','IV':'ImageView','BT':'Button',
   'CB':'CheckBox','LV':'ListView','SB':'SeekBar','SCV':'ScrollView','V':'View'}
def node(spec, ind, root=False):
    tag=spec[0]; vid=spec[1]; extra=spec[2] if len(spec)>2 else {}; kids=spec[3] if len(spec)>3 else []
    cls=A.get(tag,tag)
    p=' '*ind
    attrs=[]
    if root: attrs.append('xmlns:android="http://schemas.android.com/apk/res/android"')
    if vid: attrs.append('android:id="@+id/%s"'%vid)
    w=extra.pop('w','match_parent' if tag in ('LL','RL','FL','RV','TB','VP','CV','SCV','LV','SV') or root else 'wrap_content')
    h=extra.pop('h','match_parent' if (root or tag in ('RV','VP','LV')) else 'wrap_content')
    attrs.append('android:layout_width="%s"'%w); attrs.append('android:layout_height="%s"'%h)
    if tag=='LL' and 'orientation' not in extra: extra['orientation']='vertical'
    if tag=='TV' and 'text' not in extra and vid is None: pass
    for k,v in extra.items(): attrs.append('android:%s="%s"'%(k,v))
    s=p+'<'+cls+' '+('\n'+p+'    ').join(attrs)
    if kids:
        s+='>\n'+''.join(node(k,ind+4) for k in kids)+p+'</'+cls+'>\n'
    else: s+=' />\n'
    return s
def write(name, spec):
    open(RES+name+'.xml','w').write('<?xml version="1.0" encoding="utf-8"?>\n'+node(spec,0,True))
T=('TB','toolbar',{'h':'?attr/actionBarSize'})
EMPTY=('LL','llEmptyListHolder',{'visibility':'gone','gravity':'center'},[('IV','ivEmptyListIcon'),('TV','tvEmptyListDescription')])
L={}
L['phone_book_layout']=('LL',None,{},[
  ('LL',None,{'orientation':'horizontal'},[('TV','tvAllContact',{'text':'@string/all_contacts','padding':'8dp'}),('TV','tvAppContact',{'text':'@string/teleport_contacts','padding':'8dp'}),('TV','tvContactCount',{'padding':'8dp'})]),
  EMPTY,
  ('RL',None,{},[('RV','rv'),('FL','indexFragmentHolderPhoneBook',{'w':'@dimen/standard_32','h':'match_parent','layout_alignParentRight':'true'},[('LV','lvIndex',{'visibility':'gone'})])])])
L['invite_friend_item']=('LL',None,{'h':'wrap_content','padding':'12dp'},[('TV',None,{'text':'@string/invite_friends'})])
L['single_phonebook_entry']=('LL',None,{'h':'wrap_content'},[
  ('RL','phoneContactHeaderHolder',{},[('TV','tvSectionLetter',{'padding':'4dp'})]),
  ('LL','mainContent',{'orientation':'horizontal','padding':'8dp'},[
    ('CB','cbMarkIt'),('IV','ivPhoneContactImage',{'w':'40dp','h':'40dp'}),('IV','onlineStatus',{'w':'10dp','h':'10dp'}),
    ('LL',None,{'w':'0dp','layout_weight':'1'},[('TV','tvNameOfQuotee'),('TV','tvPhoneNumber')]),
    ('IV','ivAppUserIndicator'),('BT','bUnblock',{'text':'@string/unblock','visibility':'gone'})])])
L['directory_search_entry']=('LL','ll_row',{'h':'wrap_content','orientation':'horizontal','padding':'12dp'},[('TV','tvSearchText',{'w':'0dp','layout_weight':'1'}),('IV','ivAddToNewContact')])
L['index_layout']=('LV','lvIndex',{})
L['index_single_item']=('TV','tvPhoneBookIndex',{'w':'match_parent','h':'wrap_content','gravity':'center'})
L['favorite_contacts_layout']=('LL',None,{},[EMPTY,('RV','rv')])
L['favorite_contact_single_item']=('LL',None,{'h':'wrap_content','orientation':'horizontal','padding':'8dp'},[
  ('IV','ivPhoneContactImage',{'w':'40dp','h':'40dp'}),('IV','onlineStatus',{'w':'10dp','h':'10dp'}),
  ('LL',None,{'w':'0dp','layout_weight':'1'},[('TV','tvNameOfQuotee'),('TV','tvPhoneNumber')]),('IV','ivSalamUserIndicator')])
L['blocked_contact_activity_layout']=('LL',None,{},[T,('FL','blockedContactHolder',{'h':'match_parent'})])
L['activity_directory_search']=('LL',None,{},[T,('FL','contactListHolder',{'h':'match_parent'})])
L['fragment_directory_search']=('LL',None,{},[('SV','searchView'),('TV','tvEmptyListDescription',{'padding':'12dp','visibility':'gone'}),('RV','rv')])
L['directory_search_result_item']=('LL',None,{'h':'wrap_content','orientation':'horizontal','padding':'8dp'},[
  ('LL',None,{'w':'0dp','layout_weight':'1'},[('TV','tvNameOfQuotee'),('TV','tvPhoneNumber')]),('IV','ivAddToNewContact')])
L['contact_selection_list']=('LL',None,{},[('TV','tvEmptyListDescription',{'padding':'12dp','visibility':'gone','text':'@string/noContactFound'}),('RV','rv')])
L['contact_selection_item']=('LL',None,{'h':'wrap_content','orientation':'horizontal','padding':'8dp'},[
  ('IV','ivPhoneContactImage',{'w':'40dp','h':'40dp'}),('LL',None,{'w':'0dp','layout_weight':'1'},[('TV','tvNameOfQuotee'),('TV','tvPhoneNumber')]),
  ('IV','ivCall',{'src':'@drawable/outgoing'}),('CB','cbMarkIt',{'clickable':'false','focusable':'false'})])
L['contact_list_item']=('LL',None,{'h':'wrap_content','orientation':'horizontal','padding':'8dp'},[
  ('IV','ivPhoneContactImage',{'w':'40dp','h':'40dp'}),('LL',None,{'w':'0dp','layout_weight':'1'},[('TV','tvNameOfQuotee'),('TV','tvPhoneNumber')]),
  ('IV','ivAppUserIndicator'),('BT','bUnblock',{'text':'@string/unblock','visibility':'gone'})])
L['call_log_layout']=('LL',None,{},[EMPTY,('RV','rv')])
L['call_log_item']=('LL',None,{'h':'wrap_content','orientation':'horizontal','padding':'8dp'},[
  ('CB','cbMarkIt',{'clickable':'false','focusable':'false'}),('IV','ivPhoneContactImage',{'w':'40dp','h':'40dp'}),
  ('LL',None,{'w':'0dp','layout_weight':'1'},[('TV','tvNameOfQuotee'),('LL',None,{'orientation':'horizontal'},[('IV','ivCallType'),('TV','tvCallTime')])]),
  ('IV','ivCall',{'src':'@drawable/outgoing','padding':'6dp'}),('IV','ivVideoCall',{'src':'@drawable/ic_call_log_details_video_call_indicator','padding':'6dp'}),
  ('IV','ivChat'),('BT','bUnblock',{'text':'@string/unblock','visibility':'gone'})])
L['calllog_details_activity']=('LL',None,{},[T,('SCV','scrollView',{'h':'match_parent'},[('LL',None,{},[
  ('LL',None,{'orientation':'horizontal','padding':'8dp'},[('IV','userPhoto',{'w':'56dp','h':'56dp'}),('TV','userName',{'w':'0dp','layout_weight':'1'}),('IV','callButton',{'src':'@drawable/outgoing','padding':'8dp'}),('IV','videoButton',{'src':'@drawable/ic_call_log_details_video_call_indicator','padding':'8dp'})]),
  ('CV','card',{},[('LL',None,{},[('TV','date',{'padding':'8dp'}),('RV','recyclerView',{'h':'wrap_content'})])])])])])
L['call_log_detail_individual']=('LL','callLogItem',{'h':'wrap_content','padding':'8dp'},[
  ('LL',None,{'orientation':'horizontal'},[('IV','callSign'),('IV','isVideo'),('TV','dateTime',{'w':'0dp','layout_weight':'1'}),('TV','duration'),('IV','soundClip',{'visibility':'gone'})]),
  ('LL','playAudioLayout',{'orientation':'horizontal','visibility':'gone'},[('IV','recordPlayButton',{'src':'@drawable/ic_jiomedia_play_button'}),('SB','seekBar',{'w':'0dp','layout_weight':'1'}),('TV','audioDuration'),('TV','sizeText'),('IV','save'),('IV','delete')])])
for k,v in L.items(): write(k,v)
print(len(L))
M={}
M['salam_user_account_detail']=('LL',None,{},[T,('SCV',None,{'h':'match_parent'},[('LL',None,{},[
  ('IV','profilePhoto',{'w':'match_parent','h':'200dp','scaleType':'centerCrop'}),
  ('LL','statusBar',{'padding':'8dp'},[('TV','name'),('TV','status'),('TV','note'),('TV','tvNumber')]),
  ('LL',None,{'orientation':'horizontal','padding':'8dp'},[('IV','callIcon',{'src':'@drawable/outgoing','padding':'8dp'}),('IV','videoIcon',{'src':'@drawable/ic_call_log_details_video_call_indicator','padding':'8dp'}),('IV','chatIcon',{'padding':'8dp'})]),
  ('RL','salamOutLayout',{'padding':'8dp'},[('TV',None,{'text':'@string/app_out_call'})]),
  ('TV','mediaMessage',{'padding':'8dp'}),('RV','recView',{'h':'wrap_content'}),
  ('LL','notificationLayout',{'orientation':'horizontal','padding':'8dp'},[('TV',None,{'w':'0dp','layout_weight':'1','text':'@string/mute'}),('SW','switchButton')]),
  ('LL','customToneLayout',{'padding':'8dp'},[('TV',None,{'text':'@string/custom_tone'})]),
  ('LL','groupNumberlayout',{'padding':'8dp'},[('TV','groupCount')]),('RV','rv',{'h':'wrap_content'}),
  ('LL','encryptionDetailsContainer',{'padding':'8dp'}),
  ('TV','blockContact',{'padding':'8dp'}),('TV','spamReport',{'padding':'8dp','text':'@string/report_spam'})])])])
M['salam_user_media_content']=('FL',None,{'w':'80dp','h':'80dp'},[('IV','image',{'w':'match_parent','h':'match_parent','scaleType':'centerCrop'}),('IV','video_play',{'layout_gravity':'center','src':'@drawable/play'})])
M['activity_contact_details_non_user']=('LL',None,{},[T,('IV','profilePhoto',{'w':'match_parent','h':'200dp','scaleType':'centerCrop'}),
  ('LL','statusBar',{'padding':'8dp'},[('TV','name'),('TV','number')]),
  ('TV','salamOutCall',{'padding':'12dp','text':'@string/app_out_call'}),('TV','invite',{'padding':'12dp','text':'@string/invite'})])
M['contact_share_activity_layout']=('LL',None,{},[T,('RV','rvSelectedPeople',{'h':'@dimen/standard_48'}),('IV','ivSendContact'),('FL','contactListHolder',{'h':'match_parent'})])
M['selected_contact_single_item']=('FL',None,{'w':'48dp','h':'48dp'},[('IV','ivPhoneContactImage',{'w':'match_parent','h':'match_parent'}),('IV','ivRemoveSelection',{'w':'16dp','h':'16dp','layout_gravity':'top|end','src':'@drawable/gray_circle'})])
M['activity_contact_selection']=('RL',None,{},[T,
  ('FL','contactListHolder',{'h':'match_parent','layout_below':'@id/toolbar'}),
  ('TV','tv_chosen_contacts',{'text':'@string/chosen_contacts','layout_above':'@+id/rvSelectedPeople'}),
  ('RV','rvSelectedPeople',{'h':'@dimen/standard_48','layout_alignParentBottom':'true'}),
  ('FAB','fab',{'layout_alignParentRight':'true','layout_alignParentBottom':'true'})])
M['activity_invite_sms']=('LL',None,{},[('LL',None,{'orientation':'horizontal'},[('SV','searchContacts',{'w':'0dp','layout_weight':'1'}),('IV','searchByVoice')]),('RV','contact_list')])
M['list_empty_description']=('TV','empty_description',{'w':'match_parent','padding':'12dp'})
M['list_section_item_invite']=('TV','sectionTitle',{'w':'match_parent','padding':'6dp'})
M['list_item_invite']=('LL',None,{'h':'wrap_content','orientation':'horizontal','padding':'8dp'},[
  ('FL',None,{'w':'40dp','h':'40dp'},[('IV','portrait',{'w':'match_parent','h':'match_parent'}),('TV','portraitTxt',{'layout_gravity':'center'})]),
  ('LL',None,{'w':'0dp','layout_weight':'1'},[('TV','name'),('TV','number')]),('CB','checkbox_contatct')])
M['activity_contact']=('FL','container',{})
M['activity_contact_list']=('LL',None,{},[T,('com.google.android.material.tabs.TabLayout','tabLayout',{'w':'match_parent'}),('VP','viewPager')])
for k,v in M.items(): write(k,v)
print(len(M))
