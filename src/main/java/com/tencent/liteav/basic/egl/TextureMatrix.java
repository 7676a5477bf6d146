package com.tencent.liteav.basic.egl;

/** The full-screen quad as a triangle strip, and its texture coordinates. */
public class TextureMatrix {
    public static final float[] VERTEX_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /** A new copy of the texture coordinates, turned by the orientation and then flipped. */
    public static float[] getTextureCoords(Orientation orientation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = new float[8];
        for (int i = 0; i < 4; i++) {
            // Turning the picture clockwise gives each vertex the coordinates of the next
            // vertex clockwise, once per quarter turn.
            int from = i;
            for (int turn = 0; turn < orientation.ordinal(); turn++) {
                from = CLOCKWISE_NEXT[from];
            }
            float x = TEXTURE_COORDS[from * 2];
            float y = TEXTURE_COORDS[from * 2 + 1];
            coords[i * 2] = flipHorizontal ? 1f - x : x;
            coords[i * 2 + 1] = flipVertical ? 1f - y : y;
        }
        return coords;
    }

    // The strip's vertices are bottom-left, bottom-right, top-left, top-right; clockwise after
    // bottom-left comes top-left, after bottom-right bottom-left, and so on.
    private static final int[] CLOCKWISE_NEXT = {2, 0, 3, 1};
}
