/*
 * Contract for turning an image into decoded strings, closable to release resources, with its own
 * checked failure.
 */
package hzg.wpn.tango;

import java.awt.image.BufferedImage;
import java.io.Closeable;

public interface Decoder extends Closeable {

    String[] decode(BufferedImage img) throws DecodingException;

    class DecodingException extends Exception {

        public DecodingException(String msg, Throwable cause) {
            super(msg, cause);
        }

    }
}
