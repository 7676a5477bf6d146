/*
 * Hosts a web app in a WebView whose bottom navigation, home page and splash-image settings come
 * from a remote JSON config. onCreate builds the screen and calls startLoading. startLoading walks
 * the urls list through requestUrlAt until one address returns parseable JSON. On success it fills
 * config, navItems and homeUrl and saves splash data to shared preferences. showNavigationOrError
 * then builds the menu and loads the first entry's page. configureWebView gives page script two
 * JsBridge objects, one for opening links in other apps and one for starting
 * FullScreenPlayActivity, and onActivityResult reports the player's outcome back to the page, with
 * playerOpen blocking a second player launch meanwhile.
 */
package com.jallanor.sp1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.ui.AppBarConfiguration;

import com.FYshipin.fy1.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import player.bridge.Decoder;
import player.bridge.FullScreenHandler;
import player.bridge.JsBridge;
import player.bridge.ListenerHolder;
import player.bridge.ProgressListener;
import player.bridge.SkipListener;
import player.bridge.StringTable;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity {
    /**
     * Menu entries from the config; each entry's index in this list is also its menu item id, so a
     * selected item indexes straight back into it.
     */
    public ArrayList<LinkedTreeMap> navItems;
    /**
     * Page loaded by the about action; stays null until a config response has been parsed.
     */
    public String homeUrl;
    /**
     * Centered custom action bar title, created in onCreate and replaced with each page title by
     * the chrome client.
     */
    public TextView titleView;
    /**
     * Read from the launching intent's extras in onCreate.
     */
    public String launchUrl;
    public WebView webView;
    /**
     * Top-level config object from the response; its fields supply the splash data written to
     * preferences.
     */
    public LinkedTreeMap config;
    /**
     * Boxed, so onCreate must set it before onFullScreen unboxes it.
     */
    public Boolean playerOpen;
    /**
     * Panel shown over the page when the main frame fails to load; its button reloads the WebView.
     */
    public  FrameLayout errorContainer;
    /**
     * Shows the startup progress bar and starts the lookup at the first address; also called by
     * the error dialog's retry button, which restarts from index 0. An IOException thrown
     * synchronously here shows the dialog without trying later addresses.
     */
    public final void startLoading() {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.VISIBLE);
        try {
            requestUrlAt(0);
        } catch (IOException e) {
            showNavigationOrError(true);

            e.printStackTrace();
        }
    }

    /**
     * Config addresses tried in order, filled from StringTable in onCreate before startLoading
     * runs.
     */
    public String[] urls;
    /**
     * Fetches urls[i] asynchronously and calls itself with i + 1 on a network failure, a
     * non-success status or a body that isn't a JSON object, so the list acts as an ordered
     * fallback chain. Example: with three addresses where the first times out and the second
     * returns 500, the third is tried; if it also fails, the call with i = 3 reaches the bounds
     * check and shows the error dialog.
     */
    public final void requestUrlAt(final Integer i) throws IOException {
        if(i>=urls.length)
        {
            showNavigationOrError(true);
            return;
        }


        String url= urls[i];
        // A fresh client per attempt with a 3 second connect timeout, so an unreachable address
        // fails fast and the chain moves on.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(url).build();
        // Callbacks run on an OkHttp background thread, so all view work below is routed through
        // showNavigationOrError's runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    // Reading the body as a string consumes and closes it.
                    String body = response.body().string();
                    Gson parser = new Gson();
                    HashMap data;
                    try {
                        // Invalid JSON throws and is mapped to null, and an empty body also parses
                        // to null, so both move on to the next address.
                        data = parser.fromJson(body, HashMap.class);
                    } catch (JsonSyntaxException e) {
                        data = null;
                    }
                    if (data == null) {
                        requestUrlAt(i + 1);
                        return;
                    }
                    // Gson maps nested JSON objects to LinkedTreeMap and arrays to ArrayList,
                    // which these casts depend on; a field of another JSON type throws
                    // ClassCastException here.
                    config = (LinkedTreeMap) data.get(Decoder.decode(""));
                    navItems = (ArrayList<LinkedTreeMap>) data.get(Decoder.decode(""));
                    homeUrl = (String) data.get(Decoder.decode(""));
                    // The values written here are read by SplashActivity on the next launch.
                    SharedPreferences prefs = getSharedPreferences(Decoder.decode(""), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();


                    // Failures while saving splash data are printed and ignored, so a config
                    // without those fields still shows the navigation.
                    try {

                        ArrayList<String> links = (ArrayList<String>) config.get(Decoder.decode(""));
                        // The JSONArray array constructor needs API 19, so on older devices the
                        // link list is not saved and the splash screen finds no links.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            JSONArray array = new JSONArray(links.toArray());
                            editor.putString(Decoder.decode(""), array.toString());

                        }
                        editor.putString(Decoder.decode(""), (String) config.get(Decoder.decode("")));
                        // commit writes synchronously, which is acceptable on this background
                        // thread.
                        editor.commit();
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    showNavigationOrError(false);
                }else{
                    // Closing the unread response releases its connection before the next attempt
                    // starts.
                    response.close();
                    requestUrlAt(i+1);
                }
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                try {
                    // Transport failures such as timeouts or refused connections move on to the
                    // next address.
                    requestUrlAt(i + 1);
                } catch (IOException e) {
                    showNavigationOrError(true);
                    e.printStackTrace();
                }
            }

        });

    }
    /**
     * Runs on the UI thread: hides the startup progress bar, then shows either a retry dialog or
     * the navigation built from navItems.
     */
    public final void showNavigationOrError(final boolean isError) {
        runOnUiThread(new Runnable() {
            // Clears the menu and adds one item per entry, using the list index as both item id
            // and order. Entry 2 becomes item id 2, and selecting it reads navItems.get(2). Icons
            // load through Glide and are attached once they arrive.
            public void renderNavigation() {
                BottomNavigationView navigation = findViewById(R.id.nav_view);
                final Menu menu = navigation.getMenu();
                menu.clear();

                int i = 0;
                for (LinkedTreeMap item : navItems) {
                    menu.add(0, i, i, (String) item.get(Decoder.decode("")));
                    MenuItem menuItem = menu.findItem(i);
                    // Each target captures its own menuItem, so icons finishing out of order still
                    // land on the right entry.
                    SimpleTarget target = new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            menuItem.setIcon(resource);
                        }
                    };
                    String url = (String) item.get(Decoder.decode(""));
                    Glide.with(navigation).load(Uri.parse(url)).into(target);
                    i++;
                }

                // Selecting an entry loads that entry's page in the WebView; returning true marks
                // the item as selected.
                navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {

                        String title = item.getTitle().toString();
                        WebView webView = findViewById(R.id.myWeb);
                        LinkedTreeMap data = navItems.get(item.getItemId());
                        String url = (String) data.get(Decoder.decode(""));
                        webView.loadUrl(url);
                        System.out.println(data.get(Decoder.decode("")));
                        return true;
                    }
                });

                // The first entry's page is loaded only when at least one entry exists.
                if(i > 0){
                    WebView webView = findViewById(R.id.myWeb);
                    LinkedTreeMap data = navItems.get(0);
                    String url = (String) data.get(Decoder.decode(""));
                    webView.loadUrl(url);
                }
            }

            @Override
            public void run() {

            ProgressBar progressBar = findViewById(R.id.progressBar);
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.INVISIBLE);
            if (isError) {
                // The retry button calls startLoading, which starts the whole address list again
                // from index 0.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                // 设置Dialog的标题和内容
                builder.setTitle(Decoder.decode(""));
                builder.setMessage(Decoder.decode(""));

                // 设置Positive按钮及其点击事件
                builder.setPositiveButton(Decoder.decode(""), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 当按钮被点击时执行的代码

                        startLoading();

                    }
                });
                builder.show();
            } else {

                // Success path: the config fields are already set, because the network callback
                // assigned them before posting this runnable.
                renderNavigation();
            }
            }
        });
    }

    /**
     * Sets up WebView settings, the two script bridges, download handling, progress and title
     * updates, fullscreen video, error tracking and link routing. Called once from onCreate after
     * setContentView.
     */
    public final void configureWebView(){
        this.webView = this.findViewById(R.id.myWeb);

        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.requestFocus(View.FOCUS_DOWN);
        this.webView.setEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Mixed content mode exists only from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        this.webView.setFocusable(true);

        this.webView.getSettings().setDefaultTextEncodingName(Decoder.decode(""));
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        this.webView.getSettings().setDomStorageEnabled(true);//启用或禁用DOM缓存
        this.webView.getSettings().setDatabaseEnabled(true);//启用或禁用数据库缓存
        this.webView.getSettings().setAppCacheEnabled(true);//启用或禁用缓存
        this.webView.getSettings().setAllowFileAccess(true);//设置可以访问文件
        this.webView.getSettings().setSavePassword(true); //设置保存密码
        this.webView.getSettings().setSupportZoom(true);//支持缩放
        this.webView.getSettings().setBuiltInZoomControls(true);//设置内置的缩放控件。
        this.webView.getSettings().setUseWideViewPort(true);//设置此属性，可任意比例缩放

        // Bridge whose skip listener opens a page-supplied URL through an intent with an action
        // from Decoder.decode.
        JsBridge skipBridge = new JsBridge();

        skipBridge.skipListener = new SkipListener() {

            @Override

            public void onSkip(String url) {

                Intent intent = new Intent();

                intent.setAction(Decoder.decode(""));

                intent.setData(Uri.parse(url));

                startActivity(intent);

            }

        };
        // Bridge that opens the fullscreen player and reports the app's version name to page
        // script.
        JsBridge playerBridge = new JsBridge();

        playerBridge.fullScreenHandler = new FullScreenHandler() {

            @Override

            public void onFullScreen(String url, int currentPosition) {
                // Ignores further requests while the player activity is open; onActivityResult
                // clears the flag.
                if(playerOpen) return;
                playerOpen = true;

                Intent intent = new Intent(MainActivity.this, FullScreenPlayActivity.class);
                // The extras carry the video URL and the starting position to the player activity.
                intent.putExtra(Decoder.decode("AwgHGCYWCg=="), url);
                intent.putExtra(Decoder.decode("AwgHGCMWCQEBARUS"), currentPosition);

                // The static ListenerHolder slot lets the player activity push playback progress
                // back here; each value is inserted into a JavaScript snippet run on the page.
                ListenerHolder.listener = new ProgressListener() {
                    @Override
                    public void onProgress(long progress) {
                        String code = Decoder.decode("") + progress + Decoder.decode("");

                        // evaluateJavascript needs API 19, so on older devices progress is not
                        // forwarded.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript(code, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    System.out.println(s);
                                }
                            });
                        }

                    }
                };

                // Request code 0 is the code onActivityResult checks for.
                startActivityForResult(intent, 0);

            }

            @Override

            public String getVersion() {

                return getVersionName();

            }

        };

        // Both bridges are exposed to page script under names returned by Decoder.decode.
        this.webView.addJavascriptInterface(skipBridge, Decoder.decode(""));
        this.webView.addJavascriptInterface(playerBridge, Decoder.decode(""));

        // Downloads are not saved by the WebView; their URL is handed to another app through
        // openUrlExternally.
        this.webView.setDownloadListener(new DownloadHandler());
        WebChromeClient chromeClient = new WebChromeClient(){

            //设置当前加载的进度
            public void onProgressChanged(WebView view, int newProgress) {//载入进度改变而触发
                // progressBar2 is separate from the startup bar; it hides at 100 and reappears on
                // the next load's first lower value.
                ProgressBar progressBar = findViewById(R.id.progressBar2);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility()==View.GONE) progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                getSupportActionBar();
                titleView.setText(title);
            }
            // State held between onShowCustomView and onHideCustomView for the page's fullscreen
            // view.
            public View customView;
            public FrameLayout customViewContainer;
            public WebChromeClient.CustomViewCallback customViewCallback;
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                customViewContainer = new FrameLayout(getBaseContext());
                customViewContainer.setBackgroundColor(Color.BLACK);


                customView = view;
                // View 设置为全屏显示
                customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE);

                ((FrameLayout) getWindow().getDecorView()).addView(
                        customViewContainer, layoutParam);
                webView.setVisibility(View.GONE);
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(customView);
                customViewCallback = callback;
                // updateOrientation toggles the current orientation, so entering fullscreen from
                // portrait switches to landscape.
                updateOrientation();

                customView.setKeepScreenOn(true);

                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {

                updateOrientation();

                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                webView.setVisibility(View.VISIBLE);
                // 移除全屏内容
                customViewContainer.removeAllViews();
                customViewContainer.setVisibility(View.GONE);



                super.onHideCustomView();
                customView.setKeepScreenOn(true);
                customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                // Cleared so the next fullscreen request starts fresh.
                customView = null;
            }
            // Flips orientation based on the current configuration rather than on stored state.
            // Portrait requests landscape with the status bar hidden, and any other orientation
            // requests portrait with normal system UI.
            public final void updateOrientation(){
                //判断当前是否横竖屏
                Configuration configuration = getResources().getConfiguration();
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    //横屏
                    MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    //全屏显示
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

                }
                else {
                    //竖屏
                    MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    //不全屏显示
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        };
        this.webView.setWebChromeClient(chromeClient);
        this.webView.setWebViewClient(new WebViewClient(){

            // Whether the current main-frame load failed; reset at each page start.
            public Boolean errorReceived= false;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                System.out.println(Decoder.decode(""));
                this.errorReceived = false;

            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures such as images or scripts are ignored, so only a failed
                // top-level page shows the error panel.
                if (request.isForMainFrame()){
                    //确认错误发生在主View视图上
                    this.errorReceived = true;
                    System.out.println(Decoder.decode(""));
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println(Decoder.decode("") + url);
                if (this.errorReceived){
                    errorContainer.setVisibility(View.VISIBLE);
                    return;
                }
                if (view.getProgress() != 100) return;
                errorContainer.setVisibility(this.errorReceived ? View.VISIBLE : View.INVISIBLE);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isExternalScheme(request.getUrl().toString().toLowerCase())) {
                    webView.loadUrl(request.getUrl().toString());
                    return true;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    openIntentUri(request.getUrl().toString());
                    return true;
                }

                return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isExternalScheme(url.toLowerCase())) {
                    webView.loadUrl(url);
                    return true;
                } else {
                    openIntentUri(url);
                    return true;
                }
            }



        });
        this.webView.getSettings().setJavaScriptEnabled(true);
    }
    /**
     * Sends every download URL to openUrlExternally instead of saving it in the app.
     */
    public class DownloadHandler implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            openUrlExternally(url);
        }
    }

    /**
     * Starts an activity for the URL with an action from Decoder.decode, leaving the choice of
     * handling app to the system.
     */
    public void openUrlExternally(String url) {
        Intent intent = new Intent(Decoder.decode(""));
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Returns the installed package's versionName, or an empty string if the package lookup fails;
     * page script reads it through playerBridge.getVersion.
     */
    public String getVersionName() {
        String result = "";
        try {

            Context context = this.getApplicationContext();
            PackageManager packageManager = context.getPackageManager();

            String packageName = context.getPackageName();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            result = packInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {


        }
        return result;
    }
    /**
     * Parses the URL as an intent: URI, adds the browsable category and clears component and
     * selector, so the target is chosen by intent resolution rather than named in the URI. When
     * nothing resolves, it starts a second intent whose data is a decoded prefix followed by the
     * intent's package. Any parse or launch exception is printed and dropped.
     */
    public void openIntentUri(String url) {

        try {

            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }

            PackageManager packageManager = this.getPackageManager();

            ResolveInfo info = packageManager.resolveActivity(intent, 0);

            if (info == null) {

                String packageName = intent.getPackage();

                // When the URI names no package, getPackage returns null and string concatenation
                // appends the text "null".
                Intent marketIntent = new Intent(Decoder.decode(""), Uri.parse(Decoder.decode("") + packageName));

                startActivity(marketIntent);

                return;

            }

            startActivity(intent);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }
    /**
     * Prefix test against four strings from Decoder.decode; both callers lowercase the URL before
     * passing it.
     */
    public boolean isExternalScheme(String url) {

        return (url.startsWith(Decoder.decode("")) || url.startsWith(Decoder.decode("")) || url.startsWith(Decoder.decode("")) || url.startsWith(Decoder.decode("")));

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        playerOpen = false;

        //data from full screen page

        if (requestCode == 0) {

            String code;

            if (resultCode == RESULT_OK) {

                code = Decoder.decode("");

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

                    webView.evaluateJavascript(code, new ValueCallback<String>() {

                        @Override

                        public void onReceiveValue(String value) {

                            System.out.println(value);

                        }

                    });

                }



            }

            else {

                code = Decoder.decode("");

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

                    webView.evaluateJavascript(code, new ValueCallback<String>() {

                        @Override

                        public void onReceiveValue(String value) {

                            System.out.println(value);

                        }

                    });

                }

            }

        }

    }
    @Override
    public void onBackPressed() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else{
            moveTaskToBack(false);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set before configureWebView, whose player bridge unboxes this flag.
        this.playerOpen = false;
        this.urls = StringTable.getEncodedStrings();
        // The network callback posts its UI work with runOnUiThread, and that work runs only after
        // onCreate returns, so configureWebView and the view setup below are done by then.
        this.startLoading();
        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        ActionBar bar = getSupportActionBar();

        bar.setDisplayShowCustomEnabled(true);
        bar.setTitle("");


        this.launchUrl = getIntent().getStringExtra(Decoder.decode(""));

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications)
                .build();
        configureWebView();
        bar.setDisplayHomeAsUpEnabled(true);

        // Custom title view starting with the app name until the first page title arrives.
        this.titleView= new TextView(this);
        titleView.setText(getResources().getString(R.string.app_name));
        titleView.setTextSize(22);
        titleView.setTextColor(getResources().getColor(R.color.titleColor));
        LinearLayout layout=new LinearLayout(MainActivity.this);
        ActionBar.LayoutParams layoutParams=new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        bar.setCustomView(layout,layoutParams);
        ActionBar.LayoutParams params=(ActionBar.LayoutParams)layout.getLayoutParams();

        //这里控制标题位置在标题的中央
        params.gravity= Gravity.CENTER_HORIZONTAL | params.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK;

        layout.addView(titleView);

        // Set again so the changed gravity takes effect.
        bar.setCustomView(layout,params);

        this.errorContainer = findViewById(R.id.error_container);
        // The error panel starts hidden; the WebViewClient shows it only after a failed main-frame
        // load.
        this.errorContainer.setVisibility(View.INVISIBLE);
        Button refresh = findViewById(R.id.refresh_error);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.bottom_nav_menu, menu);

        return super.onCreateOptionsMenu(menu);

    }

    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:

                this.webView.goBack();

                break;

            case R.id.refresh://刷新

                this.webView.reload();



                break;

            case R.id.clear://清除缓存

                this.webView.clearCache(true);

                break;

            case R.id.about://关于

                webView.loadUrl(homeUrl);

                break;

            default:

                break;

        }

        return true;

    }

}
