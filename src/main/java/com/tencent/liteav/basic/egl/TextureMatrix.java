package com.tencent.liteav.basic.egl;

/** The full-screen quad as a triangle strip, and its texture coordinates. */
public class TextureMatrix {
    public static final float[] VERTEX_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /** A new copy of the texture coordinates, turned by the orientation and then flipped. */
    public static float[] getTextureCoords(Orientation orientation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = new float[8];
        int turn = orientation.ordinal();
        for (int i = 0; i < 4; i++) {
            // Turning the picture clockwise moves each corner's coordinates to the next corner.
            int from = CORNERS[(corner(i) + turn) % 4];
            float x = TEXTURE_COORDS[from * 2];
            float y = TEXTURE_COORDS[from * 2 + 1];
            coords[i * 2] = flipHorizontal ? 1f - x : x;
            coords[i * 2 + 1] = flipVertical ? 1f - y : y;
        }
        return coords;
    }

    // The strip's vertices in clockwise order: bottom-left, top-left, top-right, bottom-right.
    private static final int[] CORNERS = {0, 2, 3, 1};

    private static int corner(int vertex) {
        for (int i = 0; i < 4; i++) {
            if (CORNERS[i] == vertex) return i;
        }
        return 0;
    }
}
