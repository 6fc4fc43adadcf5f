/*
 * Converts between a BufferedImage and row-major int[y][x] arrays of packed RGB, moving pixels
 * through a flat buffer one row at a time.
 */
package hzg.wpn.util;

import java.awt.image.BufferedImage;

/**
 * Converts between images and Tango image arrays: int[y][x] of packed RGB.
 */
public class BufferedImageHelper {

    public static int[][] imageToRGBArray(BufferedImage image) {
        int width = image.getWidth();
        int[] data = image.getRGB(0, 0, width, image.getHeight(), null, 0, width);
        return from1DTo2DArray(data, width, image.getHeight());
    }

    public static BufferedImage RGBArrayToImage(int[][] rgb) {
        // Width comes from the first row, so an empty array fails and every row should be as long
        // as row 0.
        BufferedImage image = new BufferedImage(rgb[0].length, rgb.length, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < rgb.length; y++)
            image.setRGB(0, y, rgb[y].length, 1, rgb[y], 0, rgb[y].length);
        return image;
    }

    public static int[][] from1DTo2DArray(int[] data, int dimX, int dimY) {
        int[][] result = new int[dimY][dimX];
        for (int y = 0; y < dimY; y++)
            System.arraycopy(data, y * dimX, result[y], 0, dimX);
        return result;
    }
}
