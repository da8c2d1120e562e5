/*
 * Stand-in for the car behind the OBD-II adapter (the device is not rebuilt): a vehicle described
 * by a plain file, whose path the obdsim.vehicle property gives (default stubs/vehicle.txt):
 *   vin <17 characters>
 *   pid <hex> <bytes> <min raw> <max raw> <period s>   a mode 01 PID whose raw value swings
 *                                                      between min and max over the period
 *   dtc <code> ...                                     stored trouble codes
 */
package obdsim;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Vehicle {
    private static final Map<String, Vehicle> loaded = new HashMap<>();
    private final long start = System.currentTimeMillis();
    String vin = "";
    final TreeMap<Integer, int[]> pids = new TreeMap<>();
    final List<String> dtcs = new ArrayList<>();

    /** The vehicle of the file the property names, loaded once a run so that cleared DTCs stay cleared */
    public static synchronized Vehicle get() {
        String path = System.getProperty("obdsim.vehicle", "stubs/vehicle.txt");
        Vehicle vehicle = loaded.get(path);
        if (vehicle == null) {
            vehicle = new Vehicle();
            try {
                for (String line : Files.readAllLines(Paths.get(path))) {
                    String[] f = line.trim().split("\\s+");
                    if (f[0].equals("vin"))
                        vehicle.vin = f[1];
                    else if (f[0].equals("pid"))
                        vehicle.pids.put(Integer.parseInt(f[1], 16), new int[]{Integer.parseInt(f[2]),
                                Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5])});
                    else if (f[0].equals("dtc"))
                        for (int i = 1; i < f.length; i++)
                            vehicle.dtcs.add(f[i]);
                }
            } catch (IOException e) {
                throw new IllegalStateException("No vehicle file " + path, e);
            }
            loaded.put(path, vehicle);
        }
        return vehicle;
    }

    /** The raw value of a PID now: {bytes, value} */
    synchronized int raw(int pid) {
        int[] p = pids.get(pid);
        double t = (System.currentTimeMillis() - start) / 1000.0;
        return (int) Math.round(p[1] + (p[2] - p[1]) * (1 + Math.sin(2 * Math.PI * t / p[3])) / 2);
    }
}
