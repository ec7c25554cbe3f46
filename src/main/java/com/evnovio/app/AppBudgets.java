/*
 * Keeps per-app Wi-Fi and mobile byte limits as JSON in private SharedPreferences, keyed by uid,
 * with a per-uid usage state and per-medium notice markers beside them. evaluate reads usage
 * through AppUsage for each period start. accept merges that reading into the stored state, posts
 * a one-time notification when a limit is met, and reports whether anything became exhausted or
 * stopped being so. blocked turns the stored states into the set of packages to block. save and
 * accept are synchronized and compare a random revision, so a reading taken before an edit is
 * discarded, and changes that affect blocking call GuardService.budgetsChanged.
 */
package com.evnovio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Per-application byte budgets and their sampled usage state. */
final class AppBudgets{
 /**
  * A limit of 0 means that medium is never exhausted, anchor is epoch millis, and revision is
  * regenerated on every save.
  */
 record Budget(String pkg,int uid,long wifi,long mobile,String period,long anchor,String revision){}
 /**
  * start names the period the counts belong to, the known flags record whether any reading covered
  * that medium, and checked is the last time a reading had data.
  */
 record State(long start,long wifi,long mobile,boolean wifiKnown,boolean mobileKnown,long checked){}
 private static SharedPreferences prefs(Context c){return c.getSharedPreferences("app_budgets_v1",Context.MODE_PRIVATE);}
 static Budget get(Context c,int uid){
  // A missing key or malformed JSON gives null, so a corrupt entry acts as no budget.
  try{String s=prefs(c).getString("config:"+uid,null);if(s==null)return null;JSONObject o=new JSONObject(s);return new Budget(o.getString("pkg"),uid,o.getLong("wifi"),o.getLong("mobile"),o.getString("period"),o.getLong("anchor"),o.getString("revision"));}
  catch(JSONException e){return null;}
 }
 /**
  * substring(7) strips the seven-character "config:" prefix, and keys with a non-numeric suffix
  * are skipped.
  */
 static List<Budget> all(Context c){List<Budget>r=new ArrayList<>();for(String k:prefs(c).getAll().keySet())if(k.startsWith("config:"))try{Budget b=get(c,Integer.parseInt(k.substring(7)));if(b!=null)r.add(b);}catch(NumberFormatException ignored){}return r;}
 static synchronized void save(Context c,String pkg,int uid,long wifi,long mobile,String period,boolean reset,long anchor){
  if(wifi<0||mobile<0||(!period.equals("daily")&&!period.equals("monthly")&&!period.equals("manual")))throw new IllegalArgumentException("Invalid budget");
  // The old anchor survives unless reset is asked for or the period type changed, so editing only
  // the limits keeps counting from the same start.
  Budget old=get(c,uid);if(old!=null&&!reset&&old.period().equals(period))anchor=old.anchor();
  try{JSONObject n=new JSONObject().put("pkg",pkg).put("wifi",wifi).put("mobile",mobile).put("period",period).put("anchor",anchor).put("revision",java.util.UUID.randomUUID().toString());
   // Setting both limits to zero deletes the budget instead of storing it.
   SharedPreferences.Editor e=prefs(c).edit();if(wifi==0&&mobile==0)e.remove("config:"+uid);else e.putString("config:"+uid,n.toString());
   // State is dropped only when the anchor moved, so bytes already counted survive a plain limit
   // change, while notice markers are always cleared so the reached notification can fire again.
   if(old==null||anchor!=old.anchor())e.remove("state:"+uid);e.remove("notice:"+uid+":1").remove("notice:"+uid+":2").apply();}catch(JSONException ex){throw new IllegalArgumentException(ex);}
  GuardService.budgetsChanged();
 }
 /**
  * Daily uses local midnight of now, monthly uses midnight on the 1st, and manual keeps the
  * anchor, and the max keeps a period from starting before the anchor. For example, a daily budget
  * anchored at 15:00 today starts at 15:00, and tomorrow its start becomes tomorrow's midnight.
  */
 static long start(Budget b,long now,ZoneId z){ZonedDateTime local=Instant.ofEpochMilli(now).atZone(z);long value=b.anchor();if(b.period().equals("daily"))value=local.toLocalDate().atStartOfDay(z).toInstant().toEpochMilli();else if(b.period().equals("monthly"))value=local.toLocalDate().withDayOfMonth(1).atStartOfDay(z).toInstant().toEpochMilli();return Math.max(b.anchor(),value);}
 /**
  * A missing or incomplete state becomes all zeros, and its false known flags keep exhausted
  * false.
  */
 static State state(Context c,int uid){try{JSONObject o=new JSONObject(prefs(c).getString("state:"+uid,"{}"));return new State(o.getLong("start"),o.getLong("wifi"),o.getLong("mobile"),o.getBoolean("wk"),o.getBoolean("mk"),o.getLong("checked"));}catch(JSONException e){return new State(0,0,0,false,false,0);}}
 // media: 1 = Wi-Fi, 2 = mobile
 static boolean exhausted(Budget b,State s,int media,long now){if(s.start()!=start(b,now,ZoneId.systemDefault()))return false;return media==1?(b.wifi()>0&&s.wifiKnown()&&s.wifi()>=b.wifi()):(b.mobile()>0&&s.mobileKnown()&&s.mobile()>=b.mobile());}
 /**
  * The package must still be installed under the stored uid, and this app's own uid is never
  * counted.
  */
 static boolean valid(Context c,Budget b){try{return c.getPackageManager().getApplicationInfo(b.pkg(),0).uid==b.uid()&&b.uid()!=android.os.Process.myUid();}catch(PackageManager.NameNotFoundException e){return false;}}
 // transport 3 blocks nothing; 1 checks only Wi-Fi, 2 only mobile, anything else both
 static Set<String> blocked(Context c,int transport){Set<String>out=new HashSet<>();if(transport==3)return out;long now=System.currentTimeMillis();for(Budget b:all(c))if(valid(c,b)){State s=state(c,b.uid());if((transport!=2&&exhausted(b,s,1,now))||(transport!=1&&exhausted(b,s,2,now)))out.add(b.pkg());}return out;}
 /**
  * Readings are cached per period start, so budgets sharing a start cost one AppUsage.read, and an
  * anchor later than now is skipped.
  */
 static void evaluate(Context c){if(!AppUsage.permitted(c))return;long now=System.currentTimeMillis();Map<Long,AppUsage.Result>readings=new HashMap<>();boolean changed=false;for(Budget b:all(c)){if(!valid(c,b))continue;long start=start(b,now,ZoneId.systemDefault());if(start>now)continue;changed|=accept(c,b,readings.computeIfAbsent(start,s->AppUsage.read(c,s,now)),now);}if(changed)GuardService.budgetsChanged();}
 /**
  * The sample is rejected if the budget was deleted, re-saved or its period rolled over since the
  * read. Within one period the counts only grow via max and the known flags stay set, while a new
  * period replaces both.
  */
 static synchronized boolean accept(Context c,Budget b,AppUsage.Result r,long now){Budget current=get(c,b.uid());if(current==null||!current.revision().equals(b.revision())||r.start()!=start(b,now,ZoneId.systemDefault()))return false;State old=state(c,b.uid());boolean same=old.start()==r.start();long wifi=r.wifi().getOrDefault(b.uid(),new AppUsage.Bytes(0,0)).total();long mobile=r.mobile().getOrDefault(b.uid(),new AppUsage.Bytes(0,0)).total();State next=new State(r.start(),same?Math.max(old.wifi(),wifi):wifi,same?Math.max(old.mobile(),mobile):mobile,r.wifiAvailable()||(same&&old.wifiKnown()),r.mobileAvailable()||(same&&old.mobileKnown()),(r.wifiAvailable()||r.mobileAvailable())?now:old.checked());try{prefs(c).edit().putString("state:"+b.uid(),new JSONObject().put("start",next.start()).put("wifi",next.wifi()).put("mobile",next.mobile()).put("wk",next.wifiKnown()).put("mk",next.mobileKnown()).put("checked",next.checked()).toString()).apply();}catch(JSONException e){return false;}for(int media:new int[]{1,2})if(exhausted(b,next,media,now))notifyReached(c,b,next,media);return exhausted(b,old,1,now)!=exhausted(b,next,1,now)||exhausted(b,old,2,now)!=exhausted(b,next,2,now);}
 /**
  * The marker holds revision and period start, so each revision notifies once per period per
  * medium, and it is written only after notify succeeds, so a disabled channel retries on a later
  * pass. The request code is the medium, which keeps the two PendingIntents distinct.
  */
 private static void notifyReached(Context c,Budget b,State s,int media){String key="notice:"+b.uid()+":"+media,id=b.revision()+":"+s.start();if(id.equals(prefs(c).getString(key,"")))return;NotificationManager m=c.getSystemService(NotificationManager.class);m.createNotificationChannel(new NotificationChannel("app_limits","App data limits",NotificationManager.IMPORTANCE_DEFAULT));NotificationChannel ch=m.getNotificationChannel("app_limits");if(!m.areNotificationsEnabled()||ch.getImportance()==NotificationManager.IMPORTANCE_NONE)return;boolean ar=Preferences.wrap(c).getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ar");String name=b.pkg();try{name=c.getPackageManager().getApplicationLabel(c.getPackageManager().getApplicationInfo(b.pkg(),0)).toString();}catch(Exception ignored){}PendingIntent open=PendingIntent.getActivity(c,media,new Intent(c,AppBudgetActivity.class).putExtra("package",b.pkg()).setData(Uri.parse("netvoryn:budget/"+b.uid())),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);try{m.notify("app-budget:"+b.uid()+":"+media,60,new Notification.Builder(c,"app_limits").setSmallIcon(R.drawable.ic_shield).setContentTitle(ar?"انتهت حصة التطبيق":"App allowance reached").setContentText(name+" · "+(media==1?"Wi-Fi":(ar?"بيانات الهاتف":"Mobile"))+" · "+(GuardService.running?(ar?"قيد الحجب حسب الاتصال":"Blocking follows active connection"):(ar?"فعّل الحماية للحجب":"Enable protection to block"))).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setContentIntent(open).build());prefs(c).edit().putString(key,id).apply();}catch(SecurityException ignored){}}
}
