package com.tencent.liteav;

import android.os.Build;

import com.tencent.liteav.basic.config.DeviceConfigManager;
import com.tencent.liteav.basic.config.RsaUtil;
import com.tencent.liteav.txcvodplayer.cache.CacheFile;
import com.tencent.liteav.txcvodplayer.cache.CacheManager;
import com.tencent.rtmp.cache.SpriteThumbnailLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import standin.ConfigServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Jobs 9 to 12, as far as their hidden (blank) strings let them run. */
@RunWith(RobolectricTestRunner.class)
public class SdkDataPartsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void spriteLoaderFetchesTheCuesAndImagesButKeysNoImage() throws Exception {
        File dir = folder.newFolder();
        // With a blank separator every character is a part: "05" is a cue from 0 s to 5 s.
        Files.write(dir.toPath().resolve("thumbs.vtt"), "WEBVTT\n\n05\nx0044\n".getBytes());
        Files.write(dir.toPath().resolve("sprite.png"), Files.readAllBytes(new File("src/main/res/drawable/play.png").toPath()));
        ConfigServer server = new ConfigServer(0, dir.toPath());
        SpriteThumbnailLoader loader = new SpriteThumbnailLoader();
        try {
            loader.setVTTUrlAndImageUrls(server.url("thumbs.vtt"), Collections.singletonList(server.url("sprite.png")));
            for (int i = 0; i < 250 && server.requests.get() < 2; i++) Thread.sleep(20);
            Thread.sleep(200);
            assertEquals(2, server.requests.get());
            // The image's name is cut at a hidden separator, so no sprite is ever keyed.
            assertNull(loader.getThumbnail(2));
            // A region that is no number, or a timing line at the end, ends the parse and the
            // loader's thread goes on to fetch the image.
            Files.write(dir.toPath().resolve("bad.vtt"), "WEBVTT\n\n05\nx00a4\n".getBytes());
            Files.write(dir.toPath().resolve("cut.vtt"), "WEBVTT\n\n05\n".getBytes());
            for (String vtt : new String[]{"bad.vtt", "cut.vtt"}) {
                int before = server.requests.get();
                loader.setVTTUrlAndImageUrls(server.url(vtt), Collections.singletonList(server.url("sprite.png")));
                for (int i = 0; i < 250 && server.requests.get() < before + 2; i++) Thread.sleep(20);
                assertEquals(vtt, before + 2, server.requests.get());
            }
        } finally {
            loader.release();
            server.stop();
        }
    }

    @Test
    public void cacheHandsOutOneFileSparesItWhileUsedAndReleasesIt() throws Exception {
        CacheManager cache = CacheManager.getInstance();
        assertNull(cache.getCacheFile(null));
        cache.setCacheDir(folder.newFolder().getAbsolutePath());
        cache.setMaxEntries(0);
        assertTrue(cache.isCacheable("http://127.0.0.1:1/a.mp4"));
        assertFalse(cache.isCacheable("a.mp4"));
        // The marker and cut strings are hidden (blank): every URL normalizes to "".
        assertEquals("", cache.normalizeUrl("http://127.0.0.1:1/a.mp4?sign=1"));
        CacheFile first = cache.getCacheFile("http://127.0.0.1:1/a.mp4");
        CacheFile second = cache.getCacheFile("http://127.0.0.1:1/b.mp4");
        assertEquals(first.getFullPath(), second.getFullPath());
        File file = new File(first.getFullPath());
        assertTrue(file.createNewFile());
        cache.release(first.getName(), true);
        for (int i = 0; i < 100 && file.exists(); i++) Thread.sleep(20);
        assertFalse(file.exists());
    }

    private static JSONObject entry(String manufacturer) throws Exception {
        // Device info and play config sit under the same hidden (blank) key.
        return new JSONObject().put("", new JSONObject().put("", manufacturer));
    }

    @Test
    public void deviceConfigTakesTheFirstBestMatchOrNone() throws Exception {
        // Every factor reads the same hidden key, so only a device whose manufacturer, model,
        // SDK level, build number and display all read "35" can match.
        ShadowBuild.setManufacturer("35");
        ShadowBuild.setModel("35");
        ShadowBuild.setVersionIncremental("35");
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "35");
        DeviceConfigManager manager = new DeviceConfigManager();
        manager.parseConfig("{\"a\":{\"b\":1}}");
        assertEquals(1, manager.getConfig().getJSONObject("a").getInt("b"));
        JSONArray devices = new JSONArray().put(entry("other")).put(entry("35")).put(entry("35"));
        manager.updateConfig(devices);
        assertSame(devices.getJSONObject(1).getJSONObject(""), manager.getConfig());
        manager.updateConfig(new JSONArray().put(entry("other")));
        assertNull(manager.getConfig());
    }

    @Test
    public void rsaStopsAtItsHiddenAlgorithmName() throws Exception {
        byte[] key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded();
        assertThrows(NoSuchAlgorithmException.class, () -> RsaUtil.parsePrivateKey(key));
        assertNotEquals(0, key.length);
    }
}
