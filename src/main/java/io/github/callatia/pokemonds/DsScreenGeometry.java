/*
 * Maps view-space touch points onto content drawn centered and letterboxed at the largest uniform
 * scale that fits the view, by default the 256×192 DS screen. scale gives that factor, and the
 * four-argument touch overload applies the DS size.
 */
package io.github.callatia.pokemonds;

final class DsScreenGeometry {
    static final int WIDTH = 256;
    static final int HEIGHT = 192;

    static float scale(int viewWidth, int viewHeight) {
        return Math.min(viewWidth / (float) WIDTH, viewHeight / (float) HEIGHT);
    }

    static int touch(int viewWidth, int viewHeight, float rawX, float rawY) {
        return touch(viewWidth, viewHeight, rawX, rawY, WIDTH, HEIGHT);
    }

    // Packs x in the low 12 bits, y in the next 12 and a touch flag at bit 24; 0 when outside the content.
    static int touch(int viewWidth, int viewHeight, float rawX, float rawY,
            int contentWidth, int contentHeight) {
        float scale = Math.min(viewWidth / (float) contentWidth, viewHeight / (float) contentHeight);
        // A zero-width or zero-height view gives a scale of 0, which is reported as no touch.
        if (scale <= 0.0f) return 0;
        float drawnWidth  = contentWidth  * scale;
        float originX     = (viewWidth  - drawnWidth)  / 2.0f;
        float drawnHeight = contentHeight * scale;
        float originY     = (viewHeight - drawnHeight) / 2.0f;
        if (rawX < originX || rawX >= originX + drawnWidth || rawY < originY || rawY >= originY + drawnHeight) {
            return 0;
        }
        // Example: a 1200×768 view with DS content has scale 4 and originX 88, so rawX 600 maps to
        // (600-88)/4 = 128. Math.min clamps the result to the last column or row.
        int x = Math.min(contentWidth  - 1, (int) ((rawX - originX) / scale));
        int y = Math.min(contentHeight - 1, (int) ((rawY - originY) / scale));
        return x | (y << 12 | 0x01000000);
    }
}
