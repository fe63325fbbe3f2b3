package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

/**
 * Starts the app on the Robolectric device from its launcher (see the README):
 *   mvn test -Dtest=Start -Dmedia=FOLDER -Dtap="LABEL,LABEL" -Dmaven.test.redirectTestOutputToFile=false
 * copies FOLDER onto the device's external storage, then prints what each screen shows (its texts
 * and the item count of each list) and saves it to target/screens/NN.png: the start screen, then
 * the screen after each tap on the view reading LABEL.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        String media = System.getProperty("media", "");
        if (!media.isEmpty()) {
            device.copyMedia(new File(media));
        }
        device.launch();
        show(device, 0);
        int screen = 1;
        for (String label : System.getProperty("tap", "").split(",")) {
            if (!label.isBlank()) {
                device.tap(label.trim());
                show(device, screen++);
            }
        }
    }

    private static void show(Device device, int screen) throws Exception {
        device.settle(3000);
        File file = new File("target/screens", String.format("%02d.png", screen));
        device.screenshot(file);
        System.out.println("== " + device.top().getClass().getSimpleName() + " (" + file + ")");
        System.out.println("texts: " + device.texts());
        for (Map.Entry<String, Integer> list : device.lists().entrySet()) {
            System.out.println("list " + list.getKey() + ": " + list.getValue() + " items");
        }
    }
}
