/*
 * Plays one video full screen inside a VideoLayout inset by the device's safe area, and returns
 * the playback position to the caller. onCreate sets the layout, builds the video layout (deferred
 * through a post on API 28 and later), and sets fullscreen window flags. The URL and a starting
 * int come from intent extras. When the layout reports a play change, the position is written into
 * the launching intent, which is returned as the result before the activity finishes. Pause,
 * resume and destroy are forwarded to the player once it exists.
 */
package com.jallanor.sp1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import player.bridge.PlayChangeListener;
import app.player.bridge.SafeAreaHelper;
import player.bridge.Decoder;

import com.FYshipin.fy1.R;

public class FullScreenPlayActivity extends Activity {

    public VideoLayout videoLayout;
    public FrameLayout playContainer;
    public void setupVideoLayout(){

        // On API 28 and later the build is posted to the decor view so it runs after the current
        // pass; earlier versions build at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final View decorView = getWindow().getDecorView();
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    initVideoLayout();
                }
            });
        } else {
            initVideoLayout();
        }
    }

    public final void setFullScreen(boolean fullscreen){

            // Adds fullscreen and no-limits window flags whatever the argument is.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
           getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

    }

    public void initVideoLayout(){

        playContainer = findViewById(R.id.fullplaycontainer);
        Rect area  = SafeAreaHelper.getSafeArea(FullScreenPlayActivity.this);
        // Margins are made symmetric by using the larger inset of each pair on both sides. For
        // example, left 0, right 88, top 24, bottom 0 gives margins 88, 24, 88, 24.
        int horizontal=Math.max(area.left,area.right);
        int vertical=Math.max(area.top,area.bottom);
        area=new Rect(horizontal,vertical,horizontal,vertical);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins( area.left, area.top, area.right, area.bottom);
        videoLayout = new VideoLayout(getBaseContext(),null);
        videoLayout.setActivity(FullScreenPlayActivity.this);
        playContainer.addView(videoLayout,params);

        // A missing int extra defaults to 0.
        videoLayout.setVideoUrl(getIntent().getStringExtra(Decoder.decode("AwgHGCYWCg==")),getIntent().getIntExtra(Decoder.decode("AwgHGCMWCQEBARUS"),0));
        videoLayout.listener = new PlayChangeListener() {
            @Override
            public void onPlayChanged(VideoLayout layout,boolean success,String mediaUrl, long position) {
                // The launching intent is reused as the result, so its original extras are
                // returned along with the position.
                Intent result = FullScreenPlayActivity.this.getIntent();
                result.putExtra(Decoder.decode("AxYJBgEBFRU="),position);

                // success picks RESULT_OK and otherwise RESULT_CANCELED; the position is returned
                // in both cases.
                setResult(success?Activity.RESULT_OK:Activity.RESULT_CANCELED,result);
                finish();
            }
        };
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_play);
       setupVideoLayout();


        setFullScreen(true);
        View container = findViewById(R.id.fullplaycontainer);

       container.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
           @Override
           public void onSystemUiVisibilityChange(int visibility) {
           }

       });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // videoLayout is null until initVideoLayout has run, which on API 28 and later may still
        // be pending, so each lifecycle call checks it first.
        if (videoLayout != null) videoLayout.releasePlayer();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoLayout != null) videoLayout.pausePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoLayout != null) videoLayout.resumePlayer();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
