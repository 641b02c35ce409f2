/*
 * Holds an image as an ARGB int array with its size, copied out with PixelGrabber. Bitmaps built
 * from an Image join a static pool that doubles as it fills, so releasePool can drop all pooled
 * image references at once; resetPool must run before the first one, as the pool array starts
 * null. fromBytes decodes image bytes, waits on a MediaTracker and sets alphaMode from the pixels;
 * filter makes a filtered copy that keeps alphaMode.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

class Bitmap {
    Image image;
    int width;
    int height;
    int[] pixels = null;
    int alphaMode = 0;
    static int poolSize = 0;   // live bitmaps currently in the pool
    static int poolCapacity = 32;  // current allocated pool capacity
    static Bitmap[] pool = null;  // all live bitmaps (for bulk release)

    /**
     * Blank bitmap of zeroed pixels; unlike the Image constructor it is not added to the pool.
     */
    Bitmap(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[this.width * this.height];
    }

    Bitmap(Image sourceImage) {
        // Registered before the grab, so a bitmap whose grab fails still stays in the pool.
        register(this);
        image = sourceImage;
        // Sizes are read with no observer, so the size must already be known; the callers pass a
        // memory-source image or wait on a MediaTracker first.
        this.width = sourceImage.getWidth(null);
        this.height = sourceImage.getHeight(null);
        this.pixels = new int[this.width * this.height];

        PixelGrabber grabber = new PixelGrabber(sourceImage, 0, 0, this.width, this.height, this.pixels, 0, this.width);
        try {
            // Status bit 32 is ImageObserver.ALLBITS; without it the bitmap is left 0 by 0 with
            // null pixels.
            if (!grabber.grabPixels() || (grabber.status() & 32) == 0) {
                this.pixels = null;
                this.width = 0;
                this.height = 0;
            }
        } catch (InterruptedException e) {
            // keep the buffer as allocated
        }
    }

    /**
     * A non-negative alpha becomes alphaMode as given; a negative one asks for a scan. Returns
     * null if the grab fails or the wait is interrupted.
     */
    static Bitmap fromBytes(byte[] bytes, int offset, int length, int alpha, Component component) {
        try {
            Image loaded = Toolkit.getDefaultToolkit().createImage(bytes, offset, length);
            MediaTracker tracker = new MediaTracker(component);
            tracker.addImage(loaded, 1);
            tracker.waitForID(1);
            int width = loaded.getWidth(component);
            int height = loaded.getHeight(component);
            int pixelCount = width * height;
            int[] argb = new int[pixelCount];
            PixelGrabber grabber = new PixelGrabber(loaded, 0, 0, width, height, argb, 0, width);
            if (grabber.grabPixels() && (grabber.status() & 32) != 0) {
                Image image1 = component.createImage(new MemoryImageSource(width, height, argb, 0, width));
                Bitmap bitmap = new Bitmap(image1);
                if (alpha >= 0) {
                    bitmap.alphaMode = alpha;
                    return bitmap;
                }
                // Any alpha above 32 and below 250 gives mode 8 at once; otherwise a minimum under
                // 250 (some pixel at 32 or less) gives 1, and all-opaque keeps 0. Alphas {0, 255}
                // give 1, {255, 128} give 8.
                int minAlpha = 255;
                int maxAlpha = 0;
                for (int i = 0; i < pixelCount; i++) {
                    int alphaValue = argb[i] >> 24 & 255;
                    if (alphaValue > 32 && alphaValue < 250) {
                        bitmap.alphaMode = 8;
                        return bitmap;
                    }
                    if (alphaValue < minAlpha) {
                        minAlpha = alphaValue;
                    }
                    if (alphaValue > maxAlpha) {
                        maxAlpha = alphaValue;
                    }
                }
                if (minAlpha < 250) {
                    bitmap.alphaMode = 1;
                    return bitmap;
                }
                if (minAlpha < 128) {
                    bitmap.alphaMode = 0;
                }
                return bitmap;
            }
            return null;
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Reads image, which releasePool sets to null, so it needs a bitmap not yet released.
     */
    Bitmap filter(ColorMatrixFilter filter, Component component) {
        Image filtered = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), filter));
        MediaTracker tracker = new MediaTracker(component);
        tracker.addImage(filtered, 1);
        try {
            tracker.waitForID(1);
        } catch (InterruptedException e) {
            return null;
        }
        Bitmap bitmap = new Bitmap(filtered);
        bitmap.alphaMode = alphaMode;
        return bitmap;
    }

    int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    static void resetPool() {
        poolSize = 0;
        poolCapacity = 32;
        pool = new Bitmap[poolCapacity];
    }

    /**
     * At capacity the array doubles, 32 to 64 and so on, copying the first poolSize entries.
     */
    private static void register(Bitmap bitmap) {
        if (poolSize == poolCapacity) {
            poolCapacity <<= 1;
            Bitmap[] bitmaps = new Bitmap[poolCapacity];
            for (int i = 0; i < poolSize; ++i) {
                bitmaps[i] = pool[i];
            }
            pool = null;
            pool = bitmaps;
        }
        pool[poolSize++] = bitmap;
    }

    /**
     * Only image references are cleared; pixel arrays stay, and old slots keep their bitmaps until
     * overwritten.
     */
    static void releasePool() {
        for (int i = 0; i < poolSize; ++i) {
            pool[i].image = null;
        }
        poolSize = 0;
    }
}
