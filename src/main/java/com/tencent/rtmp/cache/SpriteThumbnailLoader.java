package com.tencent.rtmp.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import player.bridge.Decoder;

import com.tencent.liteav.basic.log.TXCLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpriteThumbnailLoader implements ThumbnailProvider {
    private HandlerThread handlerThread;
    private Handler       handler;

    private List<ThumbnailCue>                cues     = Collections.synchronizedList(new ArrayList<ThumbnailCue>());
    private Map<String, BitmapRegionDecoder> decoders = Collections.synchronizedMap(new HashMap<String, BitmapRegionDecoder>());
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    // Binary search for the cue whose time range contains the position.
    private ThumbnailCue findCue(int start, int end, float position) {
        int index = (end - start) / 2 + start;
        if (cues.get(index).startTime <= position && cues.get(index).endTime > position) {
            return cues.get(index);
        } else if (start >= end) {
            return cues.get(start);
        } else if (position >= cues.get(index).endTime) {
            return findCue(index + 1, end, position);
        } else if (position < cues.get(index).startTime) {
            return findCue(start, index - 1, position);
        } else {
            return null;
        }
    }

    private InputStream openUrlStream(String imageUrl) throws IOException {
        URL url = new URL(imageUrl);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.connect();
        connection.getInputStream();
        return connection.getInputStream();
    }

    private void ensureThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread(Decoder.decode(""));
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    private void clearCache() {
        if (handler != null) {
            TXCLog.i(Decoder.decode(""), Decoder.decode(""));
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (cues != null) {
                        cues.clear();
                    }
                    if (decoders != null) {
                        for (BitmapRegionDecoder decoder : decoders.values()) {
                            if (decoder != null) {
                                decoder.recycle();
                            }
                        }
                        decoders.clear();
                    }
                }
            });
        }
    }

    @Override
    public Bitmap getThumbnail(float position) {
        if (cues.size() == 0) {
            return null;
        }
        ThumbnailCue cue = findCue(0, cues.size() - 1, position);
        if (cue == null) {
            return null;
        }
        String key = cue.imagePath;

        BitmapRegionDecoder decoder = decoders.get(key);
        if (decoder == null) {
            return null;
        }
        Rect rect = new Rect();
        rect.left = cue.x;
        rect.top = cue.y;
        rect.right = rect.left + cue.width;
        rect.bottom = rect.top + cue.height;

        return decoder.decodeRegion(rect, decodeOptions);
    }

    @Override
    public void release() {
        clearCache();
        if (handlerThread != null && handler != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handler = null;
            handlerThread = null;
        }
    }

    @Override
    public void setVTTUrlAndImageUrls(String vttUrl, List<String> imageUrls) {
        if (TextUtils.isEmpty(vttUrl)) {
            TXCLog.e(Decoder.decode(""), Decoder.decode(""));
            return;
        }
        clearCache();
        ensureThread();
        handler.post(new VttParseTask(this, vttUrl));
        if (imageUrls != null && imageUrls.size() != 0) {
            for (String url : imageUrls) {
                handler.post(new ThumbnailLoadTask(this, vttUrl, url));
            }
        }
    }

    public static class ThumbnailLoadTask implements Runnable {
        private String baseUrl;
        private String imageUrl;
        private WeakReference<SpriteThumbnailLoader> owner;

        public ThumbnailLoadTask(SpriteThumbnailLoader owner, String baseUrl, String imageUrl) {
            this.owner = new WeakReference<>(owner);
            this.baseUrl = baseUrl;
            this.imageUrl = imageUrl;
        }

        @Override
        public void run() {
            SpriteThumbnailLoader loader = owner.get();
            if (owner == null || loader == null) return;
            InputStream inputStream = null;
            try {
                inputStream = loader.openUrlStream(imageUrl);
                int idx = imageUrl.lastIndexOf(Decoder.decode(""));
                if (idx != -1 && idx + 1 < imageUrl.length()) {
                    String fileName = imageUrl.substring(idx + 1, imageUrl.length());
                    if (loader.decoders != null) {
                        loader.decoders.put(fileName, BitmapRegionDecoder.newInstance(inputStream, true));
                    }
                }
            } catch (IOException e) {
                TXCLog.e(Decoder.decode(""), Decoder.decode(""), e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    public static class VttParseTask implements Runnable {
        private String                           vttUrl;
        private WeakReference<SpriteThumbnailLoader> owner;

        public VttParseTask(SpriteThumbnailLoader owner, String vttUrl) {
            this.owner = new WeakReference<>(owner);
            this.vttUrl = vttUrl;
        }

        // Converts a timestamp made of hour, minute and second parts into seconds.
        private float parseTimestamp(String text) {
            String hour = null;
            String minute = null;
            String second = null;
            String[] split = text.split(Decoder.decode(""));
            if (split.length == 3) {
                hour = split[0];
                minute = split[1];
                second = split[2];
            } else if (split.length == 2) {
                minute = split[0];
                second = split[1];
            } else if (split.length == 1) {
                second = split[0];
            }

            float ts = 0;
            if (hour != null) {
                ts += Float.valueOf(hour) * 3600;
            }
            if (minute != null) {
                ts += Float.valueOf(minute) * 60;
            }
            if (second != null) {
                ts += Float.valueOf(second);
            }
            return ts;
        }

        @Override
        public void run() {
            SpriteThumbnailLoader loader = owner.get();
            if (loader == null) return;
            BufferedReader reader = null;
            try {
                InputStream inputStream = loader.openUrlStream(vttUrl);
                if (inputStream == null) {
                    return;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line = reader.readLine();
                if (line == null || line.length() == 0 || !line.contains(Decoder.decode(""))) {
                    TXCLog.e(Decoder.decode(""), Decoder.decode(""));
                    if (loader != null) {
                        loader.clearCache();
                    }
                } else {
                    // Each timing line is followed by the line holding the image reference and region.
                    while ((line = reader.readLine()) != null) {
                        if (line.contains(Decoder.decode(""))) {
                            String[] times = line.split(Decoder.decode(""));
                            if (times.length == 2) {
                                String value = reader.readLine();
                                if (value == null) break;
                                ThumbnailCue cue = new ThumbnailCue();
                                cue.startTime = parseTimestamp(times[0]);
                                cue.endTime = parseTimestamp(times[1]);
                                cue.text = value;
                                int idx = value.indexOf(Decoder.decode(""));
                                if (idx != -1) {
                                    cue.imagePath = value.substring(0, idx);
                                }
                                idx = value.indexOf(Decoder.decode(""));
                                if (idx != -1 && idx + 1 < value.length()) {
                                    String[] region = value.substring(idx + 1, value.length()).split(Decoder.decode(""));
                                    if (region.length == 4) {
                                        cue.x = Integer.valueOf(region[0]);
                                        cue.y = Integer.valueOf(region[1]);
                                        cue.width = Integer.valueOf(region[2]);
                                        cue.height = Integer.valueOf(region[3]);
                                    }
                                }
                                if (loader != null && loader.cues != null) {
                                    loader.cues.add(cue);
                                }
                            }
                        }
                    }
                }
            } catch (IOException | NumberFormatException e) {
                TXCLog.e(Decoder.decode(""), Decoder.decode(""), e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
