/*
 * Starts a DataMatrixDecoder server in this JVM with two devices and no Tango database, then
 * drives it through DeviceProxy calls. Each test draws a DataMatrix with ZXing and hands it over
 * by file path, raw memory address, attribute write or another device's attribute, then checks the
 * decoded text. Device test/dmtx/1 is shared, so each test loads its image right before decoding;
 * test/dmtx/2 is used only where the result must start unset.
 */
package hzg.wpn.tango;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

import fr.esrf.Tango.DevFailed;
import fr.esrf.Tango.DevState;
import fr.esrf.TangoApi.DeviceAttribute;
import fr.esrf.TangoApi.DeviceData;
import fr.esrf.TangoApi.DeviceProxy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.tango.server.ServerManager;

import sun.misc.Unsafe;

import static org.junit.Assert.*;

public class DataMatrixDecoderTest {

    private static DeviceProxy decoder;

    @BeforeClass
    public static void startServer() throws Exception {
        // Fixes the listening port to the 45460 in the proxy URIs; the #dbase=no suffix lets
        // proxies connect without a database.
        System.setProperty("OAPort", "45460");
        ServerManager.getInstance().start(new String[]{"test", "-nodb", "-dlist", "test/dmtx/1,test/dmtx/2"},
                DataMatrixDecoder.class);
        decoder = new DeviceProxy("tango://localhost:45460/test/dmtx/1#dbase=no");
    }

    // a DataMatrix of text on a white canvas wider than high
    private static BufferedImage code(String text) {
        // A 20-pixel white margin on every side of the matrix gives the reader a quiet zone, so
        // the canvas is 40 pixels larger in each direction.
        BitMatrix m = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 160, 100);
        BufferedImage img = new BufferedImage(m.getWidth() + 40, m.getHeight() + 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                boolean inside = x >= 20 && y >= 20 && x - 20 < m.getWidth() && y - 20 < m.getHeight();
                img.setRGB(x, y, inside && m.get(x - 20, y - 20) ? 0 : 0xFFFFFF);
            }
        return img;
    }

    private static DeviceAttribute pixels(BufferedImage img) {
        int w = img.getWidth();
        // The flat row-major getRGB buffer is sent with width and height as the attribute's X and
        // Y sizes.
        return new DeviceAttribute("image", img.getRGB(0, 0, w, img.getHeight(), null, 0, w), w, img.getHeight());
    }

    private static DeviceData arg(String value) throws DevFailed {
        DeviceData data = new DeviceData();
        data.insert(value);
        return data;
    }

    private static String decodeAndGet() throws DevFailed {
        String[] texts = decoder.command_inout("decodeAndGet").extractStringArray();
        assertEquals(1, texts.length);
        return texts[0];
    }

    @Test
    public void loadImageFromFileThenDecodeAndGet() throws Exception {
        File file = File.createTempFile("dmtx", ".png");
        file.deleteOnExit();
        ImageIO.write(code("from file"), "png", file);
        decoder.command_inout("loadImageFromFile", arg(file.getPath()));
        assertEquals("from file", decodeAndGet());
        // Appending .none names a file that does not exist, so loading it must fail.
        assertThrows(DevFailed.class, () -> decoder.command_inout("loadImageFromFile", arg(file.getPath() + ".none")));
    }

    @Test
    public void writtenImageDecodesInBackgroundIntoResult() throws Exception {
        DeviceProxy fresh = new DeviceProxy("tango://localhost:45460/test/dmtx/2#dbase=no");
        // Before any decode on this device, reading result must fail.
        assertThrows(DevFailed.class, () -> fresh.read_attribute("result").extractStringArray());
        fresh.write_attribute(pixels(code("decoded")));
        fresh.command_inout("decode");
        assertArrayEquals(new String[]{"decoded"}, fresh.read_attribute("result").extractStringArray());
        assertEquals(DevState.ON, fresh.state());
    }

    @Test
    public void loadImageFromMemoryKeepsJpegCopy() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(code("from memory"), "png", png);
        byte[] bytes = png.toByteArray();
        // Unsafe is reached through its private static field, then the PNG bytes are copied into
        // off-heap memory at address.
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Unsafe unsafe = (Unsafe) field.get(null);
        long address = unsafe.allocateMemory(bytes.length);
        unsafe.copyMemory(bytes, Unsafe.ARRAY_BYTE_BASE_OFFSET, null, address, bytes.length);
        DeviceData data = new DeviceData();
        // The argument is the pair of address and byte count.
        data.insert(new long[]{address, bytes.length});
        decoder.command_inout("loadImageFromMemory", data);
        // The memory is freed as soon as the command returns, so the later decode only succeeds if
        // the command read the bytes before returning.
        unsafe.freeMemory(address);
        assertEquals("from memory", decodeAndGet());
        // delete returns true only if the device wrote a JPEG named after the address into the
        // working directory, and it also removes that file.
        assertTrue(new File("loaded-from-memory-" + address + ".jpeg").delete());
        // Rejected forms: an array without a length, and a zero address.
        for (long[] refused : new long[][]{{address}, {0, bytes.length}}) {
            data.insert(refused);
            assertThrows(DevFailed.class, () -> decoder.command_inout("loadImageFromMemory", data));
        }
    }

    @Test
    public void readImageFromTangoReadsCamera() throws Exception {
        // Runs camera.Camera in a separate JVM on port 45461 with this test's classpath.
        Process camera = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DOAPort=45461",
                "-cp", System.getProperty("java.class.path"), "camera.Camera", "cam", "-nodb", "-dlist", "test/camera/1")
                .inheritIO().start();
        try {
            String uri = "tango://localhost:45461/test/camera/1#dbase=no";
            DeviceProxy proxy = new DeviceProxy(uri);
            // Pings up to 60 times, 500 ms apart, giving the camera server about 30 seconds to
            // come up.
            for (int i = 0; i < 60; i++)
                try {
                    proxy.ping();
                    break;
                } catch (DevFailed starting) {
                    Thread.sleep(500);
                }
            proxy.write_attribute(pixels(code("from camera")));
            decoder.command_inout("readImageFromTango", arg(uri));
            assertEquals("from camera", decodeAndGet());
        } finally {
            // The camera process is stopped even when an assertion fails.
            camera.destroy();
        }
    }

    @Test
    public void initLeavesDeviceOnAndDecoding() throws Exception {
        decoder.command_inout("Init");
        assertEquals(DevState.ON, decoder.state());
        // After Init, writing the image attribute alone is enough for decodeAndGet to return the
        // text.
        decoder.write_attribute(pixels(code("after init")));
        assertEquals("after init", decodeAndGet());
    }
}
