// Replacement for the Java wrapper of the native libdmtx, which no registry serves:
// hands the decoding on to ZXing's DataMatrixReader, which finds one tag at most.
package org.libdmtx;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;

import java.awt.image.BufferedImage;

public class DMTXImage {

    private final BufferedImage image;

    public DMTXImage(BufferedImage image) {
        this.image = image;
    }

    /**
     * Ignores searchTimeout, unlike libdmtx, which stops searching there.
     */
    public DMTXTag[] getTags(int tagCount, int searchTimeout) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new DMTXTag[]{new DMTXTag(new DataMatrixReader().decode(bitmap).getText())};
        } catch (ReaderException e) {
            return null;
        }
    }
}
