// A plain stand-in for a camera's Tango device, which these machines lack: a read/write image, nothing more.
package camera;

import org.tango.server.ServerManager;
import org.tango.server.annotation.Attribute;
import org.tango.server.annotation.Device;

@Device
public class Camera {

    @Attribute(maxDimX = 4096, maxDimY = 4096)
    private volatile int[][] image;

    public static void main(String[] args) {
        ServerManager.getInstance().start(args, Camera.class);
    }

    public int[][] getImage() {
        return image;
    }

    public void setImage(int[][] image) {
        this.image = image;
    }
}
