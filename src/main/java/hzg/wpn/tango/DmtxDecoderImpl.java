/*
 * Wraps the image for libdmtx, asks for tags with a search timeout and returns a one-element array
 * holding the first tag's id, or null when no tag is found.
 */
package hzg.wpn.tango;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.libdmtx.DMTXImage;
import org.libdmtx.DMTXTag;

public class DmtxDecoderImpl implements Decoder {

    public static final int SEARCH_TIMEOUT = 10000;

    public String[] decode(BufferedImage img) throws DecodingException {
        DMTXImage dmtxImage = new DMTXImage(img);
        String[] result = new String[1];
        DMTXTag[] tags = dmtxImage.getTags(1, SEARCH_TIMEOUT);
        if (tags != null) result[0] = tags[0].id;
        return result;
    }

    @Override
    public void close() throws IOException {
    }
}
