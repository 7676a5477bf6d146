/*
 * Runs the GL rendering classes on Robolectric's EGL and GLES shadows in three checks. The first
 * makes an EGL context, hands it to a SurfaceRenderer and waits for the snapshot that one queued
 * frame yields. The second traces how TextureRenderer crops, rotates and flips its texture
 * coordinates. The third builds an RgbToYuvFilter in each of modes 1 to 4 and draws with it while
 * a separate EglCore exists.
 */
package com.tencent.liteav.basic.egl;

import android.graphics.Bitmap;

import com.tencent.liteav.beauty.a.RgbToYuvFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** GL parts on Robolectric's EGL14 and GLES20 shadows, the host's stand-in for a GPU. */
@RunWith(RobolectricTestRunner.class)
public class RenderingTest {
    @Test
    public void surfaceRendererDrawsQueuedFramesAndTakesASnapshot() throws Exception {
        EglCore shared = EglCore.create(null, null, null, 16, 16);
        assertNotNull(shared);
        // The context is made current and swapped before the renderer gets it, so the renderer
        // shares a context that has already been used.
        shared.makeCurrent();
        assertTrue(shared.swapBuffers());
        SurfaceRenderer renderer = new SurfaceRenderer();
        renderer.setSurface(shared.getEglContext(), null);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Bitmap> snapshot = new AtomicReference<>();
        renderer.setSnapshotListener(bitmap -> {
            snapshot.set(bitmap);
            done.countDown();
        });
        // The snapshot comes back 64 by 36, which are the fourth and fifth arguments here, not the
        // 1280 by 720 that follow.
        renderer.queueFrame(7, false, 90, 64, 36, 1280, 720, false, false);
        // The five-second bound makes a snapshot that never arrives fail the test instead of
        // hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(64, snapshot.get().getWidth());
        assertEquals(36, snapshot.get().getHeight());
        renderer.release();
        shared.release();
    }

    @Test
    public void coordinatesAreCroppedToTheAspectRotatedAndFlipped() {
        TextureRenderer renderer = new TextureRenderer();
        float[] normal = TextureMatrix.getTextureCoords(Orientation.NORMAL, false, false);
        assertArrayEquals(TextureMatrix.TEXTURE_COORDS, normal, 0f);
        // A square source shown at 2:1 keeps its middle half of the height.
        renderer.setCoordinates(100, 100, 0, normal.clone(), 2f, false, false);
        assertArrayEquals(new float[]{0f, 0.25f, 1f, 0.25f, 0f, 0.75f, 1f, 0.75f}, renderer.texCoords, 1e-6f);
        // A quarter turn moves each corner's coordinates one corner on.
        renderer.setCoordinates(100, 100, 90, normal.clone(), 1f, false, false);
        assertArrayEquals(new float[]{1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f}, renderer.texCoords, 1e-6f);
        // With both flips set, each u becomes 1 - u and each v becomes 1 - v, so (0,0) turns into
        // (1,1) and so on across all four corners.
        renderer.setCoordinates(100, 100, 0, normal.clone(), 1f, true, true);
        assertArrayEquals(new float[]{1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f}, renderer.texCoords, 1e-6f);
        // Going by the arrays, flipVertical maps each u to 1 - u. Then flipHorizontal maps each v
        // to 1 - v, which brings the coordinates back to the unflipped TEXTURE_COORDS.
        renderer.flipVertical();
        assertArrayEquals(new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f}, renderer.texCoords, 1e-6f);
        renderer.flipHorizontal();
        assertArrayEquals(TextureMatrix.TEXTURE_COORDS, renderer.texCoords, 1e-6f);
    }

    @Test
    public void textureRendererAndTheColourFilterInitInEveryModeAndDraw() {
        EglCore egl = EglCore.create(null, null, null, 16, 16);
        // The four modes are each expected to give a program that links. A failed init names its
        // mode in the message.
        for (int mode : new int[]{1, 2, 3, 4}) {
            RgbToYuvFilter filter = new RgbToYuvFilter(mode);
            assertTrue("mode " + mode, filter.init());
            filter.setUseFramebuffer(true);
            filter.setSize(32, 16);
            assertEquals(32, filter.getWidth());
            assertTrue(filter.getTextureId() != -1);
            // The counter is a one-element array so that the listener lambda can change it.
            int[] frames = {0};
            filter.setListener(texture -> frames[0]++);
            // Both render calls fire the listener once each, which is why the count reaches 2.
            // renderToOwnFramebuffer answers with the filter's own texture, and drawTexture
            // answers 1.
            assertEquals(filter.getTextureId(), filter.renderToOwnFramebuffer(3));
            assertEquals(1, filter.drawTexture(3));
            assertEquals(2, frames[0]);
            filter.release();
            // Once the filter is released, drawTexture gives -1 instead of drawing.
            assertEquals(-1, filter.drawTexture(3));
        }
        egl.release();
    }
}
