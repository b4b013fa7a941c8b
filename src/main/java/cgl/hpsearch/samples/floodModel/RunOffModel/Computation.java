package cgl.hpsearch.samples.floodModel.RunOffModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The runoff model, on the terrain grids t2_cn.asc (SCS curve numbers) and t2_fd.asc (D8 flow
 * directions, ESRI codes 1 E, 2 SE, 4 S, 8 SW, 16 W, 32 NW, 64 N, 128 NE; north is the first row).
 *
 * Units: rainfall and runoff are depths in millimetres. P is the total rainfall received so far.
 * Each cell's runoff is the SCS curve-number runoff S = 25400/CN - 254, Ia = 0.2 S,
 * Q = (P - Ia)^2 / (P - Ia + S) when P > Ia, else 0. A cell whose CN is not in (0,100] (NODATA)
 * gives none.
 *
 * Routing: in each step every cell passes all its water to its D8 downstream neighbour at once.
 * Water whose direction points off the grid, or is no D8 code, stays in its cell, so outlets and
 * pits collect what reaches them and no water is lost. The output grids hold the water in each
 * cell (mm over one cell) after 0, 30, 50, 70 and 99 steps, under the curve-number grid's header.
 */
public class Computation {
    static Logger log = Logger.getLogger("Computation");
    /**
     * CODES[i], DROW[i] and DCOL[i] describe one direction, so the three tables must keep the same
     * order. Rows grow southward because north is row 0, so code 2 (SE) is row +1, col +1.
     */
    private static final int[] CODES = {1, 2, 4, 8, 16, 32, 64, 128};
    private static final int[] DROW = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DCOL = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * The steps must stay ascending. The step counter carries over between outputs, so fout30 is
     * 30 routings from the start, not 30 after fout00. Step 0 writes the unrouted runoff.
     */
    private static final int[] STEPS = {0, 30, 50, 70, 99};
    private String folder;
    /**
     * This is the running total in mm, never reset, so each compute starts again from all rain
     * received so far.
     */
    private double rainfall = 0;

    /**
     * folder holds the terrain files and gets the output files; "" is the working folder.
     */
    public Computation(String folder) {
        this.folder = folder;
    }

    /**
     * Adds one rainfall sample (mm) to the total received so far.
     */
    public void addRainfall(float rain) {
        rainfall += rain;
    }

    public void compute() {
        try {
            Vector header = new Vector();
            double[][] cn = readGrid("t2_cn.asc", header);
            double[][] fd = readGrid("t2_fd.asc", new Vector());
            // The fd grid must have at least the rows and columns of cn. An empty cn grid fails on
            // cn[0], and that failure is only logged.
            double[][] water = new double[cn.length][cn[0].length];
            for (int r = 0; r < cn.length; r++) {
                for (int c = 0; c < cn[r].length; c++) {
                    // NODATA or out-of-range CN cells keep 0 water. CN 100 gives S = 0 and Ia = 0,
                    // so Q = P.
                    if (cn[r][c] <= 0 || cn[r][c] > 100) continue;
                    // For example, CN 80 gives S = 317.5 - 254 = 63.5 and Ia = 12.7. With P = 50,
                    // Q = 37.3^2 / (37.3 + 63.5) = 1391.29 / 100.8, about 13.80 mm.
                    double s = 25400 / cn[r][c] - 254;
                    double ia = 0.2 * s;
                    if (rainfall > ia) water[r][c] = (rainfall - ia) * (rainfall - ia) / (rainfall - ia + s);
                }
            }
            int step = 0;
            for (int k = 0; k < STEPS.length; k++) {
                // Each step moves water at most one cell, so after n steps water has travelled at
                // most n cells.
                for (; step < STEPS[k]; step++) water = route(water, fd);
                // %02d gives fout00.out, fout30.out and so on up to fout99.out. A step of 100 or
                // more would give three digits.
                writeGrid(String.format("fout%02d.out", STEPS[k]), header, water);
            }
            log.info("Computed runoff for rainfall " + rainfall + " mm");
        } catch (Exception e) {
            // Any failure, such as a missing file or a bad number, is only logged. Output files
            // written before it stay on disk.
            log.error("Runoff computation failed", e);
        }
    }

    private double[][] route(double[][] water, double[][] fd) {
        // Writing into a fresh grid keeps moves within one step from cascading, and the total
        // water is the same before and after.
        double[][] next = new double[water.length][water[0].length];
        for (int r = 0; r < water.length; r++) {
            for (int c = 0; c < water[r].length; c++) {
                int tr = r, tc = c;
                for (int i = 0; i < CODES.length; i++) {
                    // The code is compared as an exact double. A cell with 0, a NODATA value or
                    // any non-code keeps tr and tc at r and c, so its water stays.
                    if (fd[r][c] == CODES[i]) {
                        tr = r + DROW[i];
                        tc = c + DCOL[i];
                    }
                }
                // A target off the grid keeps the water in its own cell, so an edge outlet
                // accumulates instead of draining.
                if (tr < 0 || tr >= water.length || tc < 0 || tc >= water[r].length) {
                    tr = r;
                    tc = c;
                }
                next[tr][tc] += water[r][c];
            }
        }
        return next;
    }

    private File file(String name) {
        // An empty folder means a path relative to the working directory.
        return folder.length() == 0 ? new File(name) : new File(folder, name);
    }

    /**
     * Reads an ESRI ASCII grid: header lines (a keyword, then a value) until the first line of
     * numbers, then nrows rows of ncols values. The header lines go into header as read.
     */
    private double[][] readGrid(String name, Vector header) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(file(name)));
        int rows = 0, cols = 0;
        String line;
        StringTokenizer st = null;
        while ((line = in.readLine()) != null) {
            st = new StringTokenizer(line);
            // Blank lines are skipped, both in the header and before the data.
            if (!st.hasMoreTokens()) continue;
            String key = st.nextToken();
            // The first token not starting with a letter ends the header. The tokenizer is rebuilt
            // so that this line's numbers are read as data instead of lost.
            if (!Character.isLetter(key.charAt(0))) {
                st = new StringTokenizer(line);
                break;
            }
            header.add(line);
            // Only ncols and nrows are parsed. Other header lines such as xllcorner or
            // NODATA_value are only kept for writing back.
            if (key.equalsIgnoreCase("ncols")) cols = Integer.parseInt(st.nextToken());
            if (key.equalsIgnoreCase("nrows")) rows = Integer.parseInt(st.nextToken());
        }
        double[][] grid = new double[rows][cols];
        // Values are read in row order regardless of line breaks, so one row may span lines or
        // share one.
        for (int i = 0; i < rows * cols; i++) {
            while (!st.hasMoreTokens()) st = new StringTokenizer(in.readLine());
            // For example, with 5 columns, i = 7 goes to row 7/5 = 1, column 7%5 = 2.
            grid[i / cols][i % cols] = Double.parseDouble(st.nextToken());
        }
        in.close();
        return grid;
    }

    private void writeGrid(String name, Vector header, double[][] grid) throws Exception {
        PrintWriter out = new PrintWriter(new FileWriter(file(name)));
        // Every output carries the curve-number grid's header, so it keeps its size, origin and
        // cell size.
        for (int i = 0; i < header.size(); i++) out.println(header.get(i));
        for (int r = 0; r < grid.length; r++) {
            StringBuffer row = new StringBuffer();
            for (int c = 0; c < grid[r].length; c++) {
                if (c > 0) row.append(' ');
                // Locale.US keeps '.' as the decimal point whatever the default locale, so the
                // grid stays readable as numbers.
                row.append(String.format(Locale.US, "%.4f", grid[r][c]));
            }
            out.println(row);
        }
        out.close();
    }
}
