import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.util.ImageTools;

/**
 * Resampling copies, for each new row, the source row it maps to.
 */
public class ImageToolsTest {

    @Test
    public void halvingTheRowsKeepsTheMappedRows() {
        Phone.start();
        int[] rows = {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004};
        Image image = ImageTools.resample(Image.createRGBImage(rows, 1, 4, false), 1, 2);
        int[] shown = new int[2];
        image.getRGB(shown, 0, 1, 0, 0, 1, 2);
        // Four rows to two map to rows 1 and 3.
        assertArrayEquals(new int[] {0xFF000002, 0xFF000004}, shown);
    }
}
