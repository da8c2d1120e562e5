/*
 * Stand-in for an ELM327 OBD-II adapter (the device is not rebuilt): it answers AT commands and the
 * OBD-II requests of modes 01, 03, 04 and 09 from a Vehicle, as a CAN (ISO 15765-4) car would.
 */
package obdsim;

import java.util.Map;

public class Elm327 {
    private final Vehicle vehicle;
    private boolean echo = true;

    public Elm327(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    /** The whole answer to one command line: the echo, the reply and the prompt */
    public String answer(String line) {
        return (echo ? line + "\r" : "") + reply(line.replace(" ", "").toUpperCase()) + "\r\r>";
    }

    String reply(String cmd) {
        if (cmd.startsWith("AT")) {
            String at = cmd.substring(2);
            if (at.equals("Z")) {
                echo = true;
                return "\r\rELM327 v1.5";
            }
            if (at.equals("I"))
                return "ELM327 v1.5";
            if (at.equals("DP"))
                return "AUTO, ISO 15765-4 (CAN 11/500)";
            if (at.startsWith("E"))
                echo = at.equals("E1");
            // Every other AT command, known or not, is answered "OK", and only E changes anything.
            // A real ELM327 answers "?" to commands it does not know and acts on the ones it does,
            // such as ATSP or ATH1.
            return "OK";
        }
        if (cmd.isEmpty() || cmd.length() % 2 != 0 || !cmd.matches("[0-9A-F]+"))
            return "?";
        int mode = Integer.parseInt(cmd.substring(0, 2), 16);
        int pid = cmd.length() >= 4 ? Integer.parseInt(cmd.substring(2, 4), 16) : -1;
        synchronized (vehicle) {
            if (mode == 1 && pid >= 0)
                return modeOne(pid);
            if (mode == 3) {
                StringBuilder s = new StringBuilder(String.format("43 %02X", vehicle.dtcs.size()));
                for (String dtc : vehicle.dtcs) {
                    int code = ("PCBU".indexOf(dtc.charAt(0)) << 14) | Integer.parseInt(dtc.substring(1), 16);
                    s.append(String.format(" %02X %02X", code >> 8, code & 0xFF));
                }
                return s.toString();
            }
            if (mode == 4) {
                vehicle.dtcs.clear();
                return "44";
            }
            if (mode == 9 && pid == 0)
                return "49 00 40 00 00 00";
            // The VIN comes back on one line. A real ELM327 on CAN splits this answer into
            // numbered frames over several lines.
            if (mode == 9 && pid == 2) {
                StringBuilder s = new StringBuilder("49 02 01");
                for (char c : vehicle.vin.toCharArray())
                    s.append(String.format(" %02X", (int) c));
                return s.toString();
            }
        }
        return "NO DATA";
    }

    private String modeOne(int pid) {
        if (pid % 0x20 == 0) {
            long mask = 0;
            for (int supported : vehicle.pids.keySet())
                if (supported > pid && supported <= pid + 0x20)
                    mask |= 1L << (pid + 0x20 - supported);
                else if (supported > pid + 0x20)
                    mask |= 1;
            if (pid == 0)
                mask |= 1L << 31;
            return String.format("41 %02X %02X %02X %02X %02X", pid, mask >> 24, (mask >> 16) & 0xFF, (mask >> 8) & 0xFF, mask & 0xFF);
        }
        if (pid == 1)
            return String.format("41 01 %02X 07 65 00", (vehicle.dtcs.isEmpty() ? 0 : 0x80) | vehicle.dtcs.size());
        Map.Entry<Integer, int[]> p = vehicle.pids.floorEntry(pid);
        if (p == null || p.getKey() != pid)
            return "NO DATA";
        int value = vehicle.raw(pid);
        return p.getValue()[0] == 2 ? String.format("41 %02X %02X %02X", pid, value >> 8, value & 0xFF)
                : String.format("41 %02X %02X", pid, value & 0xFF);
    }
}
