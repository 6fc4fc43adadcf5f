/*
 * Runs a Tango device that loads an image from a file, from encoded image bytes at a native
 * address in its own process, or from another device's "image" attribute, and stores it as a 2-D
 * RGB int array. It then decodes Data Matrix codes from that image on one background thread.
 * decode() submits the work and returns at once. getResult and decodeAndGet block on the pending
 * Future. The device state moves to RUNNING on submit, then to ON or FAULT when the task ends.
 */
package hzg.wpn.tango;

import fr.esrf.TangoApi.DeviceAttribute;
import fr.esrf.TangoApi.DeviceProxy;

import hzg.wpn.util.BufferedImageHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.tango.DeviceState;
import org.tango.server.ServerManager;
import org.tango.server.annotation.Attribute;
import org.tango.server.annotation.Command;
import org.tango.server.annotation.Delete;
import org.tango.server.annotation.Device;
import org.tango.server.annotation.Init;
import org.tango.server.annotation.State;
import org.tango.server.annotation.StateMachine;

import sun.misc.Unsafe;

@Device
public class DataMatrixDecoder {

    /**
     * Set once in the static initializer; any failure there becomes a RuntimeException, so the
     * class fails to load instead of running with a null field.
     */
    private static final Unsafe UNSAFE;

    static {
        try {
            UNSAFE = instantiateUnsafe();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Unsafe has no public constructor; read its singleton via reflection
    private static Unsafe instantiateUnsafe() throws Exception {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (Unsafe) f.get(null);
    }

    @SuppressWarnings("unused")
    private volatile ExecutorService executor;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private Decoder decoder;

    @State
    private volatile DeviceState state;

    @Attribute(maxDimX = 4096, maxDimY = 4096)
    private volatile int[][] image;

    /**
     * Each decode() replaces this, so getResult always reflects the most recently submitted
     * decode.
     */
    private volatile Future<String[]> result;


    public static void main(String[] args) {
        ServerManager.getInstance().start(args, DataMatrixDecoder.class);
    }

    public DeviceState getState() {
        return state;
    }

    public void setState(DeviceState newState) {
        state = newState;
    }

    /**
     * Creates the decoder before the executor; the StateMachine annotation puts the device in ON
     * once this returns.
     */
    @Init
    @StateMachine(endState = DeviceState.ON)
    public void init() {
        decoder = new DmtxDecoderImpl();
        executor = Executors.newSingleThreadExecutor();
    }

    @Delete
    @StateMachine(endState = DeviceState.OFF)
    public void delete() throws Exception {
        decoder.close();
        // Tasks already submitted still run, but no new decode can be submitted afterwards.
        executor.shutdown();
    }

    public void setImage(int[][] img) {
        this.image = img;
    }

    @Command
    public void loadImageFromFile(final String fileName) throws Exception {
        Path pathToFile = Paths.get(fileName);
        if (!Files.exists(pathToFile))
            throw new IllegalArgumentException(String.format("File %1$s does not exists", fileName));

        BufferedImage image = ImageIO.read(pathToFile.toFile());
        this.image = BufferedImageHelper.imageToRGBArray(image);
    }

    @Command
    public void loadImageFromMemory(final long[] addressAndSize) throws Exception {
        // Expects exactly {address, size}, where size is the byte length of an encoded image file
        // held in this process's memory.
        if (addressAndSize.length != 2)
            throw new IllegalArgumentException("argument must have two values: address and size");

        long address = addressAndSize[0];
        long size = addressAndSize[1];

        // The size becomes a Java array length, so it must fit in an int.
        if (size > Integer.MAX_VALUE)
            throw new RuntimeException("can not handle images bigger than MAX_INTEGER");

        // the copy crashes the JVM unless [address, address + size) lies in one readable mapping of this process
        boolean readable = false;
        for (String map : Files.readAllLines(Paths.get("/proc/self/maps"))) {
            // Each maps line starts "start-end perms", so the split gives hex start, hex end and
            // permission flags. For example, "7f00-7f80 r--p" accepts address 0x7f10 with size
            // 0x20, since 0x7f00 <= 0x7f10 and 0x7f30 <= 0x7f80.
            String[] range = map.split("[- ]");
            // OR-accumulated, so one matching mapping is enough and later lines cannot clear it.
            readable |= range[2].startsWith("r") && Long.parseUnsignedLong(range[0], 16) <= address
                    && address + size <= Long.parseUnsignedLong(range[1], 16);
        }
        if (!readable)
            throw new IllegalArgumentException("memory at address is not readable");

        byte[] bytes = new byte[(int) size];
        // copy the raw encoded image bytes from native memory into the array
        UNSAFE.copyMemory(null, address, bytes, UNSAFE.arrayBaseOffset(byte[].class), size);

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        // Also saves a JPEG copy in the working directory, named after the decimal address, e.g.
        // loaded-from-memory-4096.jpeg.
        ImageIO.write(image, "jpeg", new File(String.format("loaded-from-memory-%1$d.jpeg", address)));

        this.image = BufferedImageHelper.imageToRGBArray(image);
    }

    @SuppressWarnings("UnusedDeclaration")
    @Command
    public void readImageFromTango(final String tangoUri) throws Exception {
        DeviceProxy proxy = new DeviceProxy(tangoUri);
        DeviceAttribute devImage = proxy.read_attribute("image");
        // The remote attribute arrives flat and is reshaped into rows using its X and Y
        // dimensions.
        this.image = BufferedImageHelper.from1DTo2DArray(devImage.extractLongArray(), devImage.getDimX(), devImage.getDimY());
    }

    @Attribute
    public String[] getResult() throws Exception {
        // Stays null until decode has been called at least once.
        if (result == null) throw new IllegalStateException("Nothing is been yet decoded.");
        // Blocks until the task ends; a DecodingException thrown there reaches the caller wrapped
        // in an ExecutionException.
        return result.get();
    }

    @Command
    public void decode() throws Exception {
        setState(DeviceState.RUNNING);
        // Converted on the calling thread, so changing the image afterwards does not affect this
        // decode.
        final BufferedImage img = BufferedImageHelper.RGBArrayToImage(image);
        result = executor.submit(new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                try {
                    final String[] result = DataMatrixDecoder.this.decoder.decode(img);
                    setState(DeviceState.ON);
                    return result;
                } catch (Decoder.DecodingException e) {
                    setState(DeviceState.FAULT);
                    throw e;
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @Command
    @StateMachine(endState = DeviceState.ON)
    public String[] decodeAndGet() throws Exception {
        // Submits, then waits on the same Future, so the method returns only after decoding
        // finishes.
        decode();
        return this.result.get();
    }

}
