/*
 * Shows a splash image picked at random from the links MainActivity saved from its config, counts
 * down on screen, then opens MainActivity. If no image link is stored or the stored list can't be
 * read, MainActivity opens at once. Tapping the image opens the stored click link in another app
 * and stops the countdown, and onResume moves on to MainActivity once the user comes back. The
 * countdown runs on a main-thread Handler that reposts itself every second.
 */
package com.jallanor.sp1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import player.bridge.Decoder;

import com.FYshipin.fy1.R;

import java.util.Random;

import org.json.JSONArray;

public class SplashActivity extends Activity {
    /**
     * Static, so its value carries across instances; onCreate resets it only when an image link is
     * found.
     */
    public static int countdown = 5 ;
    public final Handler handler = new Handler();
    /**
     * Decrements before checking, so a start value of 5 shows 4, 3, 2, 1 and opens MainActivity on
     * the fifth tick, about five seconds in.
     */
    public final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if(countdown <= 0){
                Intent openMain = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(openMain);
                finish();
            }else{
                TextView textView = findViewById(R.id.textView);
                textView.setText(String.valueOf(countdown) + Decoder.decode(""));
                scheduleTick(1000);
            }
        }
    };
    /**
     * Removing before posting keeps at most one tick pending, so repeated calls never speed up the
     * countdown.
     */
    public final void scheduleTick(int delay){
        this.handler.removeCallbacks(this.tickRunnable);
        this.handler.postDelayed(this.tickRunnable, delay);
    }
    /**
     * Set when the image tap opens the click link, so onResume can move on when the user returns.
     */
    public boolean adClicked;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent=getIntent();
        // When an existing task is brought to the front, this new splash instance closes at once
        // instead of showing again.
        if ((launchIntent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_splash);



        TextView textView = findViewById(R.id.textView);
        textView.setText(String.valueOf(this.countdown));
        ImageView imageView = findViewById(R.id.adImageView);

            imageView.setOnClickListener(new View.OnClickListener() {


            @Override

            public void onClick(View view) {
                // Only a non-empty stored click link stops the countdown and opens another app;
                // otherwise the tap does nothing.
                SharedPreferences prefs = getSharedPreferences(Decoder.decode(""), MODE_PRIVATE);
                String adLink = prefs.getString(Decoder.decode(""), null);
                if (adLink != null && adLink.length() > 0){
                    handler.removeCallbacks(tickRunnable);
                    Intent intent= new Intent();
                    intent.setAction(Decoder.decode(""));
                    intent.setData(Uri.parse(adLink));
                    startActivity(intent);
                    adClicked = true;
                }

            }

        });
        SharedPreferences prefs = getSharedPreferences(Decoder.decode(""), MODE_PRIVATE);
        String links = prefs.getString(Decoder.decode(""), null);
        String key = null;
        if (links != null){
            try {
                JSONArray keys = new JSONArray(links);
                // nextInt throws for an empty array; the catch leaves key null, which opens
                // MainActivity at once.
                int index = new Random().nextInt(keys.length());
                key = keys.getString(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (key != null) {
            String adLink = prefs.getString(Decoder.decode(""), null);
            // Five seconds when a click link exists, otherwise three; the countdown text is hidden
            // when there is no link.
            this.countdown = (adLink != null && adLink.length() > 0) ? 5 : 3;
            textView.setVisibility(adLink != null && adLink.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            textView.setText(String.valueOf(this.countdown) + Decoder.decode(""));
            Glide.with(SplashActivity.this)
                    .load(Uri.parse(key))
                    .into(imageView);
            scheduleTick(1000);
        } else {
            // No image to show, so the splash is skipped.
            Intent openMain = new Intent(this, MainActivity.class);
            startActivity(openMain);
            finish();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first start adClicked is false and nothing happens; after the click link was
        // opened, returning here goes straight to MainActivity.
        if (this.adClicked){
            Intent openMain = new Intent(this, MainActivity.class);
            startActivity(openMain);
            this.adClicked = false;
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Removing the pending tick stops it from starting MainActivity after this splash has been
        // destroyed.
        this.handler.removeCallbacks(this.tickRunnable);
        super.onDestroy();
    }
}
