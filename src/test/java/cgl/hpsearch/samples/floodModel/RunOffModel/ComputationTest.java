package cgl.hpsearch.samples.floodModel.RunOffModel;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import junit.framework.TestCase;

/**
 * A 2x2 grid whose cells all drain to the bottom-right cell, which points off the grid (outlet):
 * SE, S / E, E. Curve numbers 100 (Q = P) and 80 (S = 63.5, Ia = 12.7). With P = 50 mm the CN 80
 * cell gives (37.3)^2 / 100.8 = 13.8025 mm; with P = 60 mm, (47.3)^2 / 110.8 = 20.1921 mm.
 */
public class ComputationTest extends TestCase {
    static String HEADER = "ncols 2\nnrows 2\nxllcorner 0\nyllcorner 0\ncellsize 30\nNODATA_value -9999\n";

    public void testRunoffRoutedToOutlet() throws Exception {
        File dir = Files.createTempDirectory("runoff").toFile();
        write(new File(dir, "t2_cn.asc"), HEADER + "100 80\n100 100\n");
        // Direction codes as in the class comment: 2 SE, 4 S, 1 E. The bottom-right E points off
        // the grid.
        write(new File(dir, "t2_fd.asc"), HEADER + "2 4\n1 1\n");
        Computation model = new Computation(dir.getPath());
        model.addRainfall(20);
        // Rainfall adds up: P = 20 + 30 = 50 mm.
        model.addRainfall(30);
        model.compute();
        // fout00 is per-cell runoff before routing.
        assertEquals(HEADER + "50.0000 13.8025\n50.0000 50.0000\n", read(new File(dir, "fout00.out")));
        // Everything reaches the outlet: 50 + 13.8025 + 50 + 50 = 163.8025.
        assertEquals(HEADER + "0.0000 0.0000\n0.0000 163.8025\n", read(new File(dir, "fout30.out")));
        assertEquals(read(new File(dir, "fout30.out")), read(new File(dir, "fout99.out")));

        // P becomes 60 mm: 3 × 60 + 20.1921 = 200.1921 at the outlet.
        model.addRainfall(10);
        model.compute();
        assertEquals(HEADER + "0.0000 0.0000\n0.0000 200.1921\n", read(new File(dir, "fout99.out")));
    }

    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath())).replace("\r", "");
    }
}
