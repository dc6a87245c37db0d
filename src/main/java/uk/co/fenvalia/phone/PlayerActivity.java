/*
 * Plays one episode full-screen in landscape with a hand-built overlay, and keeps its watch
 * position both locally and in a per-user Firestore document. onCreate checks the intent extras,
 * builds the views, starts an ExoPlayer, and loads a resume position from the cloud or from
 * SharedPreferences. A position that arrives before the player is ready waits in pendingResumeMs
 * until the READY state. Two main-thread loops share the player: progress refreshes the timeline
 * and clocks, and cloudTimer calls savePlayback. Switching episodes, from the next button or the
 * season picker, starts a new copy of this activity with fresh extras and finishes the current
 * one.
 */
package uk.co.fenvalia.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends Activity {
    private static final int PINK = 0xFFFF2F68, WHITE = 0xFFFFFFFF;
    private ExoPlayer player;
    /**
     * Bound to the main looper, so the progress, cloudTimer and hideControls runnables all run on
     * the UI thread and can touch views and the player without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout top, bottom, center;
    private TextView playPause, elapsed, remaining, buffer, lockButton, nextEpisodeButton;
    private SeekBar timeline;
    /**
     * seeking keeps the progress loop from moving the thumb while the user drags it;
     * controlsLocked makes setControls a no-op so a tap cannot reveal the panels.
     */
    private boolean seeking = false, controlsVisible = true, controlsLocked = false;
    /**
     * These start empty but onCreate overwrites them with the raw extras, which can be null, so
     * every use checks for null.
     */
    private String nextUrl = "", nextTitle = "", libraryJson = "";
    private DocumentReference cloudDocument;
    /**
     * accountScope stays "guest" without a signed-in user; it prefixes the SharedPreferences key
     * so positions from different accounts sharing a device stay apart.
     */
    private String cloudKey, cloudTitle, accountScope = "guest", offlinePath;
    private int cloudSeason = 0, cloudEpisode = 0;
    /**
     * cloudReady gates every Firestore write until the server read has completed; userSeeked stops
     * any resume, early or late, from overriding a seek the user made.
     */
    private boolean cloudReady = false, userSeeked = false, resumeLoaded = false;
    /**
     * pendingResumeMs is -1 when nothing waits; a positive value is applied once by the READY
     * listener and then reset.
     */
    private long lastCloudWrite = 0, pendingResumeMs = -1;

    /**
     * Converts dp to pixels and rounds half up; at density 2.75, 10 dp gives 27.5 + 0.5, truncated
     * to 28 px.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density + .5f); }
    private GradientDrawable round(int c, int r) { GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); return d; }
    private GradientDrawable fade(boolean top) { return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, top ? new int[]{0xDF080A11,0x00080A11} : new int[]{0x00080A11, 0xF5080A11}); }
    private TextView label(String s, int size, boolean bold) { TextView t = new TextView(this); t.setText(s); t.setTextColor(WHITE); t.setTextSize(size); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    private TextView control(String s, int size, int width, int height, LinearLayout parent) {
        TextView t = label(s, size, true); t.setGravity(Gravity.CENTER); t.setBackground(round(0xA91B1D2B, 100));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(width), dp(height)); lp.setMargins(dp(10), 0, dp(10), 0); parent.addView(t, lp); return t;
    }
    /**
     * Minutes are not wrapped into hours, so 3,725,000 ms gives 3725 s and prints "62:05";
     * negative input clamps to "00:00".
     */
    private static String clock(long ms) { long s = Math.max(0, ms) / 1000; return String.format(Locale.US, "%02d:%02d", s / 60, s % 60); }
    /**
     * FULLSCREEN hides the status bar and HIDE_NAVIGATION the nav bar; IMMERSIVE_STICKY lets a
     * swipe show them briefly. setControls calls this again each time the overlay changes.
     */
    private void immersive() { getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); immersive();
        // A null title still works: cloudTitle falls back to "Episode" and the header shows a
        // fixed name.
        String url = getIntent().getStringExtra("url"), title = getIntent().getStringExtra("title");
        // Offline playback is only accepted for existing mp4 files in the app's own cache
        offlinePath = getIntent().getStringExtra("offlinePath"); boolean localOffline=offlinePath!=null&&offlinePath.startsWith(getCacheDir().getAbsolutePath()+"/offline-playback-")&&offlinePath.endsWith(".mp4")&&new File(offlinePath).isFile(); if(!localOffline)offlinePath=null; cloudTitle = title==null?"Episode":title; cloudSeason=getIntent().getIntExtra("season",0); cloudEpisode=getIntent().getIntExtra("episode",0); nextUrl = getIntent().getStringExtra("nextUrl"); nextTitle = getIntent().getStringExtra("nextTitle"); libraryJson=getIntent().getStringExtra("episodeLibrary"); cloudKey = getIntent().getStringExtra("cloudKey"); FirebaseUser user=FirebaseAuth.getInstance().getCurrentUser(); if(user!=null)accountScope=user.getUid(); if(user!=null&&cloudKey!=null&&cloudKey.matches("[a-z0-9-]{2,100}")) cloudDocument=FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("playback").document(cloudKey);
        // An offline file may arrive with no url at all; otherwise only https URLs reach the
        // player, and the activity closes before any view is built.
        if (!localOffline && (url == null || !url.startsWith("https://"))) { finish(); return; }
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root);
        PlayerView video = new PlayerView(this); video.setUseController(false); video.setKeepScreenOn(true); root.addView(video, new FrameLayout.LayoutParams(-1,-1));
        // A transparent full-screen view above the video takes taps on empty space. It is added
        // before the panels, so buttons drawn above it keep their own clicks. While locked, a tap
        // only flips the lock button's visibility.
        View hit = new View(this); root.addView(hit, new FrameLayout.LayoutParams(-1,-1));
        hit.setOnClickListener(v -> { if (controlsLocked) { if (lockButton != null) lockButton.setVisibility(lockButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE); } else setControls(!controlsVisible); });

        top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(19),dp(8),dp(18),dp(10)); top.setBackground(fade(true)); root.addView(top, new FrameLayout.LayoutParams(-1,dp(72),Gravity.TOP));
        TextView back = label("‹",36,false); back.setGravity(Gravity.CENTER); top.addView(back, new LinearLayout.LayoutParams(dp(52),-1)); back.setOnClickListener(v -> finish());
        TextView t = label(title == null ? "FenvaLia" : title,18,true); t.setMaxLines(1); t.setEllipsize(TextUtils.TruncateAt.END); top.addView(t, new LinearLayout.LayoutParams(0,-2,1f));
        // The lock button sits on root rather than in the top bar, so it stays visible after
        // toggleLock hides the bar. The Episodes button's 105 dp right margin keeps it clear of
        // the lock button.
        lockButton = label("🔒 Lock",13,true); lockButton.setPadding(dp(14),dp(12),dp(14),dp(12)); lockButton.setBackground(round(0xB022182C,13)); FrameLayout.LayoutParams lockLp=new FrameLayout.LayoutParams(dp(100),dp(48),Gravity.TOP|Gravity.RIGHT); lockLp.setMargins(0,dp(11),dp(15),0); root.addView(lockButton,lockLp); lockButton.setGravity(Gravity.CENTER); lockButton.setOnClickListener(v -> toggleLock()); TextView season = label("☷  Episodes",14,true); season.setGravity(Gravity.CENTER); season.setBackground(round(0xCC32243B,12)); season.setPadding(dp(15),dp(11),dp(15),dp(11)); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-2,dp(43)); sp.rightMargin=dp(105); top.addView(season,sp); season.setOnClickListener(v -> showSeasonPicker());

        center = new LinearLayout(this); center.setGravity(Gravity.CENTER); root.addView(center, new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER));
        // control() adds children in order, so center's indexes are 0 rewind, 1 play/pause, 2
        // forward; the listeners below depend on that order.
        control("↶ 10",17,78,58,center); playPause = control("▶",34,80,80,center); playPause.setBackground(round(PINK,100)); control("10 ↷",17,78,58,center);
        // Both skip buttons set userSeeked, so a cloud resume that arrives later will not jump
        // away from the spot the user chose.
        center.getChildAt(0).setOnClickListener(v -> { userSeeked=true; skip(-10000); showTemporarily(); }); center.getChildAt(2).setOnClickListener(v -> { userSeeked=true; skip(10000); showTemporarily(); }); playPause.setOnClickListener(v -> { if (player == null) return; if (player.isPlaying()) player.pause(); else player.play(); showTemporarily(); });

        bottom = new LinearLayout(this); bottom.setOrientation(LinearLayout.VERTICAL); bottom.setPadding(dp(26),dp(20),dp(26),dp(14)); bottom.setBackground(fade(false)); root.addView(bottom, new FrameLayout.LayoutParams(-1,dp(95),Gravity.BOTTOM));
        // Progress is in thousandths of the duration: at 150,000 ms of a 600,000 ms episode the
        // bar reads 250.
        timeline = new SeekBar(this); timeline.setMax(1000); timeline.setProgressTintList(ColorStateList.valueOf(PINK)); timeline.setThumbTintList(ColorStateList.valueOf(PINK)); bottom.addView(timeline,new LinearLayout.LayoutParams(-1,dp(42)));
        // While dragging, only the elapsed label previews the target, and the seek happens once on
        // release. Releasing at 500 of a 600,000 ms episode seeks to 300,000 ms. Drag start
        // cancels auto-hide so the bar stays on screen.
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onStartTrackingTouch(SeekBar s){seeking=true;userSeeked=true;handler.removeCallbacks(hideControls);}public void onProgressChanged(SeekBar s,int v,boolean u){if(u&&player!=null&&player.getDuration()>0&&elapsed!=null)elapsed.setText(clock((long)(player.getDuration()*v/1000.0)));}public void onStopTrackingTouch(SeekBar s){if(player!=null&&player.getDuration()>0)player.seekTo((long)(player.getDuration()*s.getProgress()/1000.0));seeking=false;showTemporarily();}});
        // The next button hangs on root 110 dp above the bottom, just over the 95 dp bottom bar.
        // It shows only for an https nextUrl and opens the following episode number in the same
        // season.
        LinearLayout times=new LinearLayout(this);times.setGravity(Gravity.CENTER_VERTICAL);bottom.addView(times);elapsed=label("00:00",13,true);times.addView(elapsed);TextView slash=label(" / ",13,false);slash.setTextColor(0xFFA2AAB8);times.addView(slash);remaining=label("--:--",13,false);times.addView(remaining);View spacer=new View(this);times.addView(spacer,new LinearLayout.LayoutParams(0,dp(1),1));nextEpisodeButton=label("Next episode  ❯",15,true);nextEpisodeButton.setGravity(Gravity.CENTER);nextEpisodeButton.setPadding(dp(20),0,dp(20),0);nextEpisodeButton.setBackground(round(0xE5FA3069,14));FrameLayout.LayoutParams nextLp=new FrameLayout.LayoutParams(-2,dp(44),Gravity.BOTTOM|Gravity.RIGHT);nextLp.setMargins(0,0,dp(25),dp(110));root.addView(nextEpisodeButton,nextLp);nextEpisodeButton.setVisibility(nextUrl!=null&&nextUrl.startsWith("https://")?View.VISIBLE:View.GONE);nextEpisodeButton.setOnClickListener(v->{if(nextUrl!=null&&!nextUrl.isEmpty())openEpisode(nextUrl,nextTitle,cloudSeason,cloudEpisode+1);});
        buffer=label("Loading video…",14,true);buffer.setGravity(Gravity.CENTER);buffer.setPadding(dp(19),dp(12),dp(19),dp(12));buffer.setBackground(round(0xDE171D2B,15));FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER);bp.topMargin=dp(102);root.addView(buffer,bp);
        // Without the Referer case below, this factory sends no extra headers.
        DefaultHttpDataSource.Factory dataSource = new DefaultHttpDataSource.Factory();
        // The site's own video hosts expect a Referer header
        if (!localOffline && url != null && (url.startsWith("https://video.cartoonstream.example/") || url.startsWith("https://upload.cartoonstream.example/"))) {
            Map<String,String> headers = new HashMap<>();
            headers.put("Referer","https://cartoonstream.example/");
            // The header goes only to the two listed hosts; offline files and any other URL get
            // none.
            dataSource.setDefaultRequestProperties(headers);
        }
        // DefaultDataSource.Factory serves local file URIs itself and hands http(s) to the wrapped
        // factory, so one player covers offline and streamed playback.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, dataSource)))
                .build();
        video.setPlayer(player);
        // On READY a waiting resume applies only if the user has not seeked and it is not within 4
        // s of the end. ENDED and errors force the controls on, because setControls(true) is
        // skipped by nothing but the lock.
        player.addListener(new Player.Listener(){public void onPlaybackStateChanged(int s){ if(buffer==null)return; if(s==Player.STATE_READY){ if(pendingResumeMs>0&&!userSeeked){ long d=player.getDuration(); if(d<=0||pendingResumeMs<d-4000)player.seekTo(pendingResumeMs); pendingResumeMs=-1; } buffer.setVisibility(View.GONE); showTemporarily(); } else if(s==Player.STATE_BUFFERING){buffer.setText("Buffering…");buffer.setVisibility(View.VISIBLE);} else if(s==Player.STATE_ENDED){setControls(true);buffer.setVisibility(View.GONE);} }public void onIsPlayingChanged(boolean playing){if(playPause!=null)playPause.setText(playing?"Ⅱ":"▶");}public void onPlayerError(PlaybackException e){buffer.setText("Can't play this video. Check its upload and stream permissions.");buffer.setVisibility(View.VISIBLE);setControls(true);}});
        // The offline path is used only after it passed the cache-folder and .mp4 checks above;
        // otherwise the remote url is parsed.
        player.setMediaItem(MediaItem.fromUri(localOffline?Uri.fromFile(new File(offlinePath)):Uri.parse(url)));
        // Without a cloud document, resume from the locally cached position
        if(cloudDocument==null&&cloudKey!=null&&!cloudKey.isEmpty()) pendingResumeMs=getSharedPreferences("mh-playback-cache",MODE_PRIVATE).getLong(accountScope+":"+cloudKey,0);
        // Playback starts at once, and the saved position is applied later, either right away or
        // through pendingResumeMs, depending on whether the player is ready when it arrives.
        player.prepare();
        player.play();
        if(cloudDocument!=null){
            // Source.SERVER skips the local Firestore cache, so a stale cached position is not
            // used. The listener is tied to this activity, and the null-player check covers a
            // callback after onDestroy.
            cloudDocument.get(Source.SERVER).addOnCompleteListener(this,task->{
                if(player==null)return;
                // On failure cloudReady stays false, so savePlayback keeps caching locally but
                // never writes to Firestore during this session.
                if(!task.isSuccessful()){cloudReady=false;Log.w("FenvaLia","Cloud resume unavailable",task.getException());return;}
                DocumentSnapshot snapshot=task.getResult();
                Object saved=snapshot==null?null:snapshot.get("position");
                if(!userSeeked&&saved instanceof Number){
                    // Firestore stores seconds as a fraction; 754.3 becomes 754,300 ms.
                    long position=(long)(((Number)saved).doubleValue()*1000);
                    long duration=player.getDuration();
                    // Skip resuming when the saved position is within the last few seconds
                    if(position>0&&(duration<=0||position<duration-4000)){
                        // The position is applied now if the player is ready, or left for the
                        // READY listener, which checks the 4 s end guard again with the real
                        // duration.
                        if(player.getPlaybackState()==Player.STATE_READY)player.seekTo(position);
                        else pendingResumeMs=position;
                    }
                }
                // Set even when no position was saved, so a first-time episode still starts
                // syncing.
                cloudReady=true;resumeLoaded=true;
            });
        }
        // The progress loop starts at once and the cloud timer after 6 s; showTemporarily arms
        // auto-hide only if the player is already playing.
        handler.post(progress);handler.postDelayed(cloudTimer,6000);showTemporarily();
    }

    /**
     * Only video-host URLs are accepted; the current position is force-saved first. An anime URL
     * splits on "/" into scheme, empty, host, "video", "anime", so index 5 is the segment after
     * anime, giving a key like "anime-<that segment>-e3". The library is searched for episode + 1
     * of the same season to pass the next link on. JSON errors just leave that link out.
     * offlinePath is not forwarded, so the new episode streams.
     */
    private void openEpisode(String url,String title,int season,int episode){ if(url==null||!url.startsWith("https://video.cartoonstream.example/video/"))return; savePlayback(true); Intent i=new Intent(this,PlayerActivity.class); i.putExtra("url",url); i.putExtra("title",title); i.putExtra("season",season); i.putExtra("episode",episode); if(url.contains("/video/anime/")){String[] p=url.split("/");if(p.length>=7)i.putExtra("cloudKey","anime-"+p[5]+"-e"+episode);}else i.putExtra("cloudKey","s"+season+"e"+episode); i.putExtra("episodeLibrary",libraryJson); try{JSONArray a=new JSONArray(libraryJson==null?"[]":libraryJson);for(int x=0;x<a.length();x++){JSONObject y=a.optJSONObject(x);if(y!=null&&y.optInt("season")==season&&y.optInt("episode")==episode+1){String path=y.optString("path","");if(path.startsWith("/video/")){i.putExtra("nextUrl","https://video.cartoonstream.example"+path);i.putExtra("nextTitle",y.optString("title","Next episode"));}break;}}}catch(Exception ignored){} startActivity(i);finish(); }
    /**
     * Seasons go into a TreeSet, so labels are unique and ascending, and the tapped index w
     * matches the same position in a list copied from it. Entries with season 0 or none are left
     * out. Episodes are sorted by number, and Back reopens the season list.
     */
    private void showSeasonPicker(){ if(controlsLocked)return; JSONArray a; try{a=new JSONArray(libraryJson==null?"[]":libraryJson);}catch(Exception e){a=new JSONArray();} if(a.length()==0){new AlertDialog.Builder(this).setTitle("Episodes").setMessage("Episode list unavailable for this video.").setPositiveButton("OK",null).show();return;} TreeSet<Integer> seasons=new TreeSet<>(); for(int i=0;i<a.length();i++){ JSONObject y=a.optJSONObject(i); if(y!=null&&y.optInt("season")>0)seasons.add(y.optInt("season"));} if(seasons.isEmpty())return; String[] seasonLabels=new String[seasons.size()];int k=0;for(int s:seasons)seasonLabels[k++]="Season "+s; JSONArray library=a; new AlertDialog.Builder(this).setTitle("Choose a season").setItems(seasonLabels,(d,w)->{int choice=new ArrayList<>(seasons).get(w);ArrayList<JSONObject>eps=new ArrayList<>();for(int i=0;i<library.length();i++){JSONObject y=library.optJSONObject(i);if(y!=null&&y.optInt("season")==choice)eps.add(y);}eps.sort((x,z)->Integer.compare(x.optInt("episode"),z.optInt("episode")));String[]episodeLabels=new String[eps.size()];for(int i=0;i<eps.size();i++)episodeLabels[i]="Episode "+eps.get(i).optInt("episode")+"  •  "+eps.get(i).optString("title");new AlertDialog.Builder(this).setTitle("Season "+choice+" • Episodes").setItems(episodeLabels,(ed,idx)->{JSONObject y=eps.get(idx);String path=y.optString("path","");if(path.startsWith("/video/"))openEpisode("https://video.cartoonstream.example"+path,y.optString("title","Episode"),choice,y.optInt("episode"));}).setNegativeButton("Back",(ed,x)->showSeasonPicker()).show();}).setNegativeButton("Cancel",null).show(); }
    /**
     * skip clamps at 0, so a rewind at 4 s lands on 0. Because setControls ignores calls while
     * locked, toggleLock hides the panels itself and cancels the pending auto-hide.
     */
    private void skip(long ms){if(player!=null)player.seekTo(Math.max(0,player.getCurrentPosition()+ms));} private void toggleLock(){ controlsLocked=!controlsLocked; if(controlsLocked){handler.removeCallbacks(hideControls);top.setVisibility(View.GONE);bottom.setVisibility(View.GONE);center.setVisibility(View.GONE);lockButton.setText("🔓 Unlock");lockButton.setVisibility(View.VISIBLE);if(nextEpisodeButton!=null)nextEpisodeButton.setVisibility(View.GONE);}else{lockButton.setText("🔒 Lock");showTemporarily();} }
    /**
     * The next button is shown only when an https nextUrl exists, even if the other controls are
     * visible.
     */
    private final Runnable hideControls=()->setControls(false); private void setControls(boolean show){ if(controlsLocked)return; controlsVisible=show; if(top!=null)top.setVisibility(show?View.VISIBLE:View.GONE); if(bottom!=null)bottom.setVisibility(show?View.VISIBLE:View.GONE); if(center!=null)center.setVisibility(show?View.VISIBLE:View.GONE); if(lockButton!=null)lockButton.setVisibility(show?View.VISIBLE:View.GONE); if(nextEpisodeButton!=null)nextEpisodeButton.setVisibility(show&&nextUrl!=null&&nextUrl.startsWith("https://")?View.VISIBLE:View.GONE); immersive(); }
    /**
     * Auto-hide is armed only while playing, so a paused video keeps its controls up until tapped.
     */
    private void showTemporarily(){setControls(true);handler.removeCallbacks(hideControls); if(player!=null&&player.isPlaying())handler.postDelayed(hideControls,4200);}
    /**
     * Runs about every 450 ms and stops rescheduling once onDestroy has nulled the player. The
     * timeline is left alone while seeking, so the thumb does not jump under the user's finger.
     */
    private final Runnable progress=new Runnable(){public void run(){if(player!=null){long p=Math.max(0,player.getCurrentPosition());long d=player.getDuration();if(d>0&&!seeking&&timeline!=null)timeline.setProgress((int)Math.min(1000,p*1000.0/d));if(elapsed!=null)elapsed.setText(clock(p));if(remaining!=null)remaining.setText(d>0?clock(d):"--:--");if(playPause!=null)playPause.setText(player.isPlaying()?"Ⅱ":"▶");handler.postDelayed(this,450);}}};
    /**
     * Calls savePlayback each second; it skips paused playback unless forced. Positions under 1 s
     * are cached but never sent to the cloud. The percentage is clamped to 0–100. For a key
     * "anime-foo-e3", lastIndexOf("-e") is 9, so the stored slug is characters 6 to 9, "foo".
     */
    private final Runnable cloudTimer=new Runnable(){public void run(){savePlayback(false);if(player!=null)handler.postDelayed(this,1000);}};
    // Caches the position locally and, once the cloud record was read, mirrors it to Firestore at most once per second
    private void savePlayback(boolean force){if(player==null||cloudKey==null||cloudKey.isEmpty())return;long p=player.getCurrentPosition(),d=player.getDuration();if(p<0||d<=0||(!force&&!player.isPlaying()))return;getSharedPreferences("mh-playback-cache",MODE_PRIVATE).edit().putLong(accountScope+":"+cloudKey,p).apply(); if(cloudDocument==null||!cloudReady||p<1000||(!force&&System.currentTimeMillis()-lastCloudWrite<1000))return;lastCloudWrite=System.currentTimeMillis();Map<String,Object>value=new HashMap<>();value.put("type",cloudKey.startsWith("anime-")?"anime":"episode");value.put("season",cloudSeason);value.put("episode",cloudEpisode);if(cloudKey.startsWith("anime-")){int k=cloudKey.lastIndexOf("-e");if(k>6)value.put("animeSlug",cloudKey.substring(6,k));}value.put("title",cloudTitle);value.put("position",p/1000.0);value.put("duration",d/1000.0);value.put("progress",Math.max(0,Math.min(100,p*100.0/d)));value.put("updatedAt",FieldValue.serverTimestamp());cloudDocument.set(value,SetOptions.merge()).addOnFailureListener(e->Log.w("FenvaLia","Could not sync playback",e));}
    /**
     * onResume reposts the runnables only after removing them, so a loop is never doubled.
     * onDestroy saves before releasing the player, because savePlayback needs it. The offline file
     * is deleted after playback ends, and only when it passed the cache-folder check.
     */
    @Override protected void onPause(){savePlayback(true);if(player!=null)player.pause();handler.removeCallbacks(hideControls);super.onPause();} @Override protected void onResume(){super.onResume();immersive();if(player!=null){handler.removeCallbacks(progress);handler.post(progress);handler.removeCallbacks(cloudTimer);handler.postDelayed(cloudTimer,1000);showTemporarily();}} @Override protected void onDestroy(){savePlayback(true);handler.removeCallbacks(hideControls);handler.removeCallbacks(progress);handler.removeCallbacks(cloudTimer);if(player!=null){player.release();player=null;}if(offlinePath!=null)new File(offlinePath).delete();super.onDestroy();}
}
