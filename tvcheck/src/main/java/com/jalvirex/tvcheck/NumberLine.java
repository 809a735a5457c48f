/*
 * Reads a dotted numeric address from one grayscale crop by matching character shapes against
 * digit templates. read picks a threshold from the histogram and binarizes the crop, parts
 * flood-fills the result into connected components sorted left to right, and readRow keeps those
 * lined up with a central reference digit, turning small squarish ones into dots and the rest into
 * digits through classify. template must be called first to fill the shared templates list; with
 * no templates every digit is rejected. strip cuts the centered crop out of a camera frame,
 * undoing the sensor rotation.
 */
package com.jalvirex.tvcheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Small offline OCR for one cropped row from the camera frame. */
final class NumberLine {
    /**
     * Every glyph is reduced to a 22 by 14 grid, so 308 cells, each holding the fraction of 9
     * sampled pixels that are ink.
     */
    private static final int FEATURE_ROWS = 22;
    private static final int FEATURE_COLS = 14;

    /**
     * Bounding box and pixel count of one connected component or one template, plus the digit
     * label and the sampled feature grid that classify compares.
     */
    private static final class Glyph {
        int left, right, top, bottom, pixels, digit;
        float[] features;
        Glyph(int x, int y) {
            left = right = x;
            top = bottom = y;
        }
        int width() { return right - left + 1; }
        int height() { return bottom - top + 1; }
        void include(int x, int y) {
            left = Math.min(left, x);
            right = Math.max(right, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
            ++pixels;
        }
        /**
         * Each cell is split into 6 steps per axis, and pixels are taken at steps 1, 3 and 5, so
         * every point lands inside the box: with width() 14, column 13 and dx 2 give 83*14/84 =
         * 13. Any nonzero byte counts as ink, so pixels that parts has marked 2 still count.
         */
        void sample(byte[] img, int width) {
            features = new float[FEATURE_ROWS * FEATURE_COLS];
            for (int row = 0; row < FEATURE_ROWS; ++row)
                for (int col = 0; col < FEATURE_COLS; ++col) {
                    int hits = 0;
                    for (int dy = 0; dy < 3; ++dy)
                        for (int dx = 0; dx < 3; ++dx) {
                            int x = left + ((col * 6 + dx * 2 + 1) * width() / (FEATURE_COLS * 6));
                            int y = top + ((row * 6 + dy * 2 + 1) * height() / (FEATURE_ROWS * 6));
                            if (img[x + y * width] != 0) ++hits;
                        }
                    features[row * FEATURE_COLS + col] = hits / 9f;
                }
        }
        /**
         * Mean squared difference of the two grids plus 0.16 times the squared difference of
         * aspect ratios; both glyphs must have been sampled. For identical grids with ratios 0.5
         * and 0.6, the result is 0.16*0.01 = 0.0016.
         */
        float distance(Glyph other) {
            float ratio = width() / (float)height() - other.width() / (float)other.height();
            float total = 0;
            for (int i = 0; i < features.length; ++i) {
                float d = features[i] - other.features[i];
                total += d * d;
            }
            return total / features.length + .16f * ratio * ratio;
        }
    }

    private final List<Glyph> templates = new ArrayList<>();

    /**
     * Bytes are read unsigned, and anything at or below 127 is zeroed in the caller's array so
     * that sample sees only ink. The box spans every bright pixel, connected or not, and an
     * all-dark image adds no template.
     */
    void template(int digit, byte[] img, int width) {
        Glyph glyph = null;
        for (int i = 0; i < img.length; ++i) {
            if ((img[i] & 0xff) > 127) {
                if (glyph == null) glyph = new Glyph(i % width, i / width);
                glyph.include(i % width, i / width);
            }else img[i] = 0;
        }
        if (glyph != null) {
            glyph.sample(img, width);
            glyph.digit = digit;
            templates.add(glyph);
        }
    }

    /**
     * nearest is the best distance, and second is the best distance from a template of a different
     * digit. When a new best comes from the same digit, second is kept; otherwise the old nearest
     * becomes second. Starting both at 1 ignores distances of 1 or more. The match needs nearest
     * below 0.145 and a margin over 0.007, so nearest 0.100 with second 0.105 returns -1.
     */
    private int classify(Glyph glyph, byte[] img, int width) {
        glyph.sample(img, width);
        float nearest = 1, second = 1;
        int best = -1;
        for (Glyph sample : templates) {
            float d = glyph.distance(sample);
            if (d < nearest) {
                if (sample.digit == best) nearest = second;
                best = sample.digit;
                second = nearest;
                nearest = d;
            }
            else if (sample.digit != best) second = Math.min(second, d);
        }
        return nearest < .145f && second - nearest > .007f ? best : -1;
    }

    /**
     * Iterative 8-connected flood fill over cells equal to 1. Each pixel is set to 2 before it is
     * pushed, so it is pushed at most once and a stack of img.length entries cannot overflow.
     * Single pixels, components at least a sixth of the width wide, and components at least 90% of
     * the height tall are dropped. When a 171st component would be kept, the whole result becomes
     * empty.
     */
    private static List<Glyph> parts(byte[] img, int width, int height) {
        int[] stack = new int[img.length];
        List<Glyph> found = new ArrayList<>();
        for (int start = 0; start < img.length; ++start) if (img[start] == 1) {
            int sp = 0;
            stack[sp++] = start;
            img[start] = 2;
            Glyph glyph = new Glyph(start % width, start / width);
            while (sp > 0) {
                int point = stack[--sp];
                int x = point % width;
                int y = point / width;
                glyph.include(x, y);
                for (int ny = Math.max(0, y - 1); ny <= Math.min(height - 1, y + 1); ++ny)
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(width - 1, x + 1); ++nx) {
                        int p = nx + ny * width;
                        if (img[p] == 1) {
                            img[p] = 2;
                            stack[sp++] = p;
                        }
                    }
            }
            if (glyph.pixels > 1 && glyph.width() < width / 6 && glyph.height() < height * 9 / 10) {
                if (found.size() >= 170) return Collections.emptyList();
                found.add(glyph);
            }
        }
        found.sort(Comparator.comparingInt(g -> g.left));
        return found;
    }

    /**
     * The reference digit must be at least max(12, height/7) tall, no wider than it is tall, and
     * no narrower than a sixth of its height. It is the candidate closest to the crop center, with
     * vertical offset weighted double: in a 50-row crop, top 10 and bottom 39 give |49-50|*2 = 2.
     */
    private String readRow(byte[] img, int width, int height) {
        List<Glyph> glyphs = parts(img, width, height);
        Glyph digit = null;
        int best = Integer.MAX_VALUE;
        for (Glyph glyph : glyphs)
            if (glyph.height() >= Math.max(12, height / 7) &&
                    glyph.width() <= glyph.height() && glyph.width() * 6 >= glyph.height()) {
                int score = Math.abs(glyph.top + glyph.bottom - height) * 2 +
                        Math.abs(glyph.left + glyph.right - width);
                if (score < best) {
                    digit = glyph;
                    best = score;
                }
            }
        if (digit == null) return null;
        int size = digit.height();
        StringBuilder address = new StringBuilder();
        int first = -1, last = -1;
        for (Glyph glyph : glyphs) {
            // A dot is under 0.35 of the digit height on both sides, with an aspect between 1:3
            // and 3:1.
            boolean dot = glyph.height() < .35 * size && glyph.width() < .35 * size &&
                    glyph.width() * 3 >= glyph.height() && glyph.height() * 3 >= glyph.width();
            // The bottom must be within 0.49 size of the reference bottom. Non-dots must also be
            // within 22% of its height and no wider than 0.94 size: with size 40, heights 32 to 48
            // pass.
            if (Math.abs(glyph.bottom - digit.bottom) > .49 * size ||
                    (!dot && (Math.abs(glyph.height() - size) > .22 * size ||
                    glyph.width() > .94 * size))) continue;
            if (last >= 0) {
                // A gap wider than 0.73 size, or an overlap of more than one pixel with the
                // previous kept glyph, rejects the whole row.
                if (glyph.left - last > size * .73 || glyph.left < last - 1) return null;
            }
            if (first < 0) first = glyph.left;
            last = glyph.right;
            if (dot) address.append('.');
            else {
                int value = classify(glyph, img, width);
                if (value < 0) return null;
                address.append((char)('0' + value));
            }
        }
        // The text must not touch either edge, must cover at least 26% of the width, and must
        // straddle the center. For width 500 that means first ≤ 210, last ≥ 290 and a span of at
        // least 130.
        if (first < 1 || last >= width - 1 || last - first < .26 * width || first > width * .42 ||
                last < width * .58) return null;
        String text = address.toString();
        // Text is returned only if LocalTV.privateIP accepts it.
        return LocalTV.privateIP(text) ? text : null;
    }

    /**
     * Crops under 100 by 24, or with a length that does not match, are refused.
     */
    String read(byte[] img, int width, int height) {
        if (width < 100 || height < 24 || img.length != width * height) return null;
        int[] counts = new int[256];
        for (byte value : img) ++counts[value & 255];
        // low is the gray level where the darkest 1% of pixels is reached, and high is the level
        // for the brightest 1%. With 10000 pixels, each is the level where 100 pixels are passed.
        int dark = img.length / 100;
        int low = 0, high = 255, sum = 0;
        for (; low < 255; ++low) if ((sum += counts[low]) >= dark) break;
        sum = 0;
        for (high = 255; high > 0; --high) if ((sum += counts[high]) >= dark) break;
        // A spread under 35 levels is treated as too flat to read.
        if (high - low < 35) return null;
        byte[] bin = new byte[img.length];
        int gate = (high + low) / 2;
        int light = 0;
        for (byte value : img) if ((value & 255) > gate) ++light;
        // Ink is whichever side of the midpoint gate is in the minority, so light text on a dark
        // panel and dark text on a light one both become 1 in bin.
        boolean foreground = light < img.length / 2;
        for (int i = 0; i < bin.length; ++i) if (((img[i] & 255) > gate) == foreground) bin[i] = 1;
        return readRow(bin, width, height);
    }

    /**
     * cropWidth and cropHeight are in upright, displayed orientation, and the crop is centered.
     * Only the first width*height bytes are read, which in NV21 is the luma plane, so the crop is
     * grayscale. Rotations other than 90, 180 and 270 are handled as 0. For a 1280x720 frame at 90
     * degrees with a 648x129 crop, output (0,0) has ux 36 and uy 575, which reads frame index
     * (719-36)*1280+575.
     */
    static byte[] strip(byte[] frame, int width, int height, int rotation, int cropWidth,
            int cropHeight) {
        int unrotatedWidth = rotation % 180 == 0 ? width : height;
        int unrotatedHeight = rotation % 180 == 0 ? height : width;
        if (cropWidth > unrotatedWidth || cropHeight > unrotatedHeight || frame.length < width * height)
            throw new IllegalArgumentException();
        byte[] out = new byte[cropWidth * cropHeight];
        for (int y = 0, p = 0; y < cropHeight; ++y)
            for (int x = 0; x < cropWidth; ++x, ++p) {
                int ux = (unrotatedWidth - cropWidth) / 2 + x;
                int uy = (unrotatedHeight - cropHeight) / 2 + y;
                int s;
                switch (rotation) {
                case 90:  s = (height - 1 - ux) * width + uy; break;
                case 180: s = (height - 1 - uy) * width + width - 1 - ux; break;
                case 270: s = ux * width + width - 1 - uy; break;
                default:  s = ux + uy * width;
                }
                out[p] = frame[s];
            }
        return out;
    }
}
