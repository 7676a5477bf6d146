package com.tencent.liteav.basic.config;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import player.bridge.Decoder;

import com.tencent.liteav.basic.log.TXCLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigManager {

    private final Map<String, String> configMap = new HashMap<>();
    private JSONObject config = null;

    private int deviceMatchScore(JSONObject deviceInfo) {
        if (deviceInfo == null) {
            return 0;
        }

        List<Pair<String, String>> keyFactors = new ArrayList<>();
        keyFactors.add(new Pair<>(Build.MANUFACTURER, deviceInfo.optString(Decoder.decode(""))));
        keyFactors.add(new Pair<>(Build.MODEL, deviceInfo.optString(Decoder.decode(""))));
        keyFactors.add(new Pair<>(String.valueOf(Build.VERSION.SDK_INT), deviceInfo.optString(Decoder.decode(""))));
        keyFactors.add(new Pair<>(Build.VERSION.INCREMENTAL, deviceInfo.optString(Decoder.decode(""))));
        keyFactors.add(new Pair<>(Build.DISPLAY, deviceInfo.optString(Decoder.decode(""))));

        int score = 0;
        for (int i = 0; i < keyFactors.size(); ++i) {
            Pair<String, String> pair = keyFactors.get(i);
            if (TextUtils.isEmpty(pair.second)) {
                break;
            } else if (pair.first.equalsIgnoreCase(pair.second)) {
                score = i + 1;
            } else {
                score = 0;
                break;
            }
        }

        return score;
    }

    private void flattenJson(Map<String, String> out, String prefix, JSONObject jsonObject) {
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = jsonObject.opt(key);
            if (value instanceof JSONObject) {
                String childPrefix = prefix + Decoder.decode("");
                childPrefix += key;
                flattenJson(out, childPrefix, (JSONObject) value);
            } else if (value != null) {
                String totalKey = prefix + Decoder.decode("");
                totalKey += key;
                out.put(totalKey, value.toString());
            }
        }
    }

    private JSONObject selectBestConfig(JSONArray array) {
        if (array == null || array.length() == 0) {
            return null;
        }

        int bestScore = 0;
        JSONObject bestConfig = null;

        try {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                int score = deviceMatchScore(object.optJSONObject(Decoder.decode("")));
                JSONObject playConfig = object.optJSONObject(Decoder.decode(""));
                if (score > bestScore && playConfig != null) {
                    bestScore = score;
                    bestConfig = playConfig;
                }
            }
        } catch (JSONException e) {
            TXCLog.e(Decoder.decode(""), Decoder.decode(""), e);
        }

        TXCLog.i(Decoder.decode(""), Decoder.decode(""), bestScore);
        if (bestScore > 0) {
            return bestConfig;
        }
        return null;
    }

    private void logConfig() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : configMap.entrySet()) {
            sb.append(entry.getKey());
            sb.append(Decoder.decode(""));
            sb.append(entry.getValue());
            sb.append("\n");
        }
        TXCLog.i(Decoder.decode(""), sb.toString());
    }

    public synchronized JSONObject getConfig() {
        return config;
    }

    public synchronized void parseConfig(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            configMap.clear();
            JSONObject jsonObject = new JSONObject(json);
            config = jsonObject;
            flattenJson(configMap, "", jsonObject);
            logConfig();
        } catch (JSONException e) {
            TXCLog.e(Decoder.decode(""), Decoder.decode(""), e);
        }
    }

    public synchronized void updateConfig(JSONArray array) {
        configMap.clear();
        JSONObject object = selectBestConfig(array);
        config = object;
        if (object == null) {
            TXCLog.i(Decoder.decode(""), Decoder.decode(""));
            return;
        }

        flattenJson(configMap, "", object);
        logConfig();
    }
}
