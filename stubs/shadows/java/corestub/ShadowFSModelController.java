/*
 * Stand-in for the native diagnostic core behind FSModelController's *Core methods (the maker's
 * engine is not rebuilt): a Robolectric shadow that speaks ELM327 and generic OBD-II (SAE J1979
 * modes 01, 03, 04, 09) through the channel the app hands it, a TCP socket for WiFi, or the
 * simulator in demo mode. It keeps the PID profiles, the sample buffer, the FSL and CSV files and
 * the generic test and service procedures, and calls back into the app as the real core would.
 */
package corestub;

import android.bluetooth.BluetoothAdapter;

import com.norledor.forscancore.channels.BaseChannel;
import com.norledor.forscancore.channels.BluetoothChannel;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.OBDPidType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import obdsim.SimLink;
import obdsim.Vehicle;

@Implements(FSModelController.class)
public class ShadowFSModelController {
    static final int UNSET = -842146596;
    static final int PCM = 1;

    /** A generic mode 01 PID: metric value = raw * k + c; imperial = metric * f + o */
    static final class Pid {
        final int pid, group, precision;
        final String name, descr, unit, imperialUnit;
        final double k, c, min, max, f, o;

        Pid(int pid, String name, String descr, double k, double c, double min, double max, int precision, int group, String unit, String imperialUnit, double f, double o) {
            this.pid = pid; this.name = name; this.descr = descr; this.k = k; this.c = c; this.min = min; this.max = max;
            this.precision = precision; this.group = group; this.unit = unit; this.imperialUnit = imperialUnit; this.f = f; this.o = o;
        }
    }

    static final Map<Integer, Pid> PIDS = new HashMap<>();

    static void pid(int pid, String name, String descr, double k, double c, double min, double max, int precision, int group, String unit, String imperialUnit, double f, double o) {
        PIDS.put(pid, new Pid(pid, name, descr, k, c, min, max, precision, group, unit, imperialUnit, f, o));
    }

    static {
        // SAE J1979 formulas; type groups: 1 %, 2 rpm, 3 V, 4 s, 10 temperature, 11 speed, 12 pressure, 13 air flow
        pid(0x04, "LOAD", "Calculated engine load", 100 / 255.0, 0, 0, 100, 1, 1, "%", null, 1, 0);
        pid(0x05, "ECT", "Engine coolant temperature", 1, -40, -40, 215, 0, 10, "°C", "°F", 1.8, 32);
        pid(0x0B, "MAP", "Intake manifold absolute pressure", 1, 0, 0, 255, 0, 12, "kPa", "psi", 0.145038, 0);
        pid(0x0C, "RPM", "Engine speed", 0.25, 0, 0, 8000, 0, 2, "rpm", null, 1, 0);
        pid(0x0D, "VSS", "Vehicle speed", 1, 0, 0, 255, 0, 11, "km/h", "mph", 0.621371, 0);
        pid(0x0F, "IAT", "Intake air temperature", 1, -40, -40, 215, 0, 10, "°C", "°F", 1.8, 32);
        pid(0x10, "MAF", "Mass air flow rate", 0.01, 0, 0, 655.35, 2, 13, "g/s", "lb/min", 0.132277, 0);
        pid(0x11, "TP", "Throttle position", 100 / 255.0, 0, 0, 100, 1, 1, "%", null, 1, 0);
        pid(0x1F, "RUNTM", "Run time since engine start", 1, 0, 0, 65535, 0, 4, "s", null, 1, 0);
        pid(0x2F, "FLI", "Fuel tank level input", 100 / 255.0, 0, 0, 100, 1, 1, "%", null, 1, 0);
        pid(0x42, "VPWR", "Control module voltage", 0.001, 0, 0, 20, 2, 3, "V", null, 1, 0);
        pid(0x46, "AAT", "Ambient air temperature", 1, -40, -40, 215, 0, 10, "°C", "°F", 1.8, 32);
    }

    /** The user's choices for one PID */
    static final class PidState {
        int typeId = 0xFFFF;
        int variant = 0;
        int precision = -1;
        int[] userMin = {0, 0};
        int[] userMax = {0, 0};
    }

    /** Recorded samples: a row of raw values a line, with its time */
    static final class Buffer {
        final String module;
        final int[] pids;
        final List<Long> times = new ArrayList<>();
        final List<int[]> rows = new ArrayList<>();
        final Map<Integer, int[]> minMax = new HashMap<>();

        Buffer(String module, int[] pids) {
            this.module = module;
            this.pids = pids;
        }
    }

    /** A way to the adapter: bytes out, and what came back (null when nothing came in a while) */
    abstract static class Port {
        abstract void send(byte[] data) throws IOException;
        abstract byte[] receive() throws IOException;
        abstract void close();
    }

    @RealObject FSModelController real;
    final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "core");
        thread.setDaemon(true);
        return thread;
    });
    final Map<Long, PidState> states = new HashMap<>();
    final Map<Integer, List<Integer>> profiles = new HashMap<>();
    final Map<Integer, Buffer> defaultBuffers = new HashMap<>();
    final TreeSet<Integer> supported = new TreeSet<>();
    Map<String, String> strings = null;
    Buffer buffer = null;
    Port port = null;
    volatile boolean stopPM, stopAT;
    boolean debug, metric = true;
    String vehicleInfo = "";

    /**
     * Robolectric runs this empty body in place of FSModelController's static initializer, so none
     * of that initializer's code runs under the tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    // ---------------------------------------------------------------- strings and versions

    @Implementation
    public String loadResourceFromCore(int id) {
        return string(String.valueOf(id));
    }

    synchronized String string(String key) {
        if (strings == null) {
            strings = new HashMap<>();
            try {
                for (String line : Files.readAllLines(Paths.get(real.mResourceFile))) {
                    int eq = line.indexOf('=');
                    if (eq > 0 && !line.startsWith("#"))
                        strings.put(line.substring(0, eq), line.substring(eq + 1));
                }
            } catch (Exception e) {
                log(3, "No strings: " + e.getMessage());
            }
        }
        return strings.getOrDefault(key, "");
    }

    @Implementation
    public int getVersionCore() {
        return 1;
    }

    @Implementation
    public String getVehicleInfoCore() {
        return vehicleInfo;
    }

    void log(int severity, String text) {
        real.eventFromCore(FSModelController.EVENT_LOG, 0, severity, 0, text);
    }

    // ---------------------------------------------------------------- the adapter

    static final class ChannelPort extends Port {
        final BaseChannel channel;

        ChannelPort(BaseChannel channel) throws IOException {
            this.channel = channel;
            if (channel.open() != 1)
                throw new IOException("Unable to open the channel");
        }

        void send(byte[] data) throws IOException {
            if (channel.write(data, data.length) < 0)
                throw new IOException("Write failed");
        }

        byte[] receive() {
            byte[] b = channel.read(256);
            return b == null ? null : java.util.Arrays.copyOfRange(b, 2, b.length);
        }

        void close() {
            channel.close();
        }
    }

    static final class SocketPort extends Port {
        final Socket socket = new Socket();
        final byte[] buffer = new byte[256];

        SocketPort(String ip, int port) throws IOException {
            socket.connect(new InetSocketAddress(ip, port), 3000);
            socket.setSoTimeout(200);
        }

        void send(byte[] data) throws IOException {
            socket.getOutputStream().write(data);
        }

        byte[] receive() throws IOException {
            try {
                InputStream in = socket.getInputStream();
                int n = in.read(buffer);
                if (n < 0)
                    throw new IOException("The adapter closed the connection");
                return java.util.Arrays.copyOf(buffer, n);
            } catch (SocketTimeoutException e) {
                return null;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    static final class SimPort extends Port {
        final SimLink link = new SimLink();
        final byte[] buffer = new byte[256];

        void send(byte[] data) {
            link.write(data, data.length);
        }

        byte[] receive() {
            int n = link.read(buffer, buffer.length);
            return n > 0 ? java.util.Arrays.copyOf(buffer, n) : null;
        }

        void close() {
        }
    }

    /** Sends a command line and returns the answer without the echo and the prompt */
    String exchange(String cmd, boolean logIt) throws IOException {
        port.send((cmd + "\r").getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder answer = new StringBuilder();
        long end = System.currentTimeMillis() + 4000;
        while (answer.indexOf(">") < 0) {
            if (System.currentTimeMillis() > end)
                throw new IOException("No answer to " + cmd);
            byte[] b = port.receive();
            if (b != null)
                answer.append(new String(b, StandardCharsets.ISO_8859_1));
        }
        String text = answer.substring(0, answer.indexOf(">")).trim();
        if (text.startsWith(cmd))
            text = text.substring(cmd.length());
        text = text.replace('\r', '\n').trim();
        if (logIt)
            log(1, cmd + " -> " + text.replace('\n', ' '));
        return text;
    }

    /** The data bytes of the answer line that starts with the header bytes, or null */
    static int[] data(String answer, String header) {
        for (String line : answer.split("\n")) {
            String hex = line.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
            if (hex.startsWith(header) && line.matches("[0-9A-Fa-f ]+")) {
                int[] bytes = new int[(hex.length() - header.length()) / 2];
                for (int i = 0; i < bytes.length; i++)
                    bytes[i] = Integer.parseInt(hex.substring(header.length() + 2 * i, header.length() + 2 * i + 2), 16);
                return bytes;
            }
        }
        return null;
    }

    @Implementation
    public void connectCore(boolean demo, boolean debug, boolean metric, int channel, String devName, String devId,
                            String ip, int port, int ioControl, BaseChannel javaChannel) {
        this.debug = debug;
        this.metric = metric;
        worker.submit(() -> connect(demo, channel, devId, ip, port, javaChannel));
    }

    void connect(boolean demo, int channel, String devId, String ip, int tcpPort, BaseChannel javaChannel) {
        try {
            progress(5);
            if (demo)
                port = new SimPort();
            else if (channel == 6 && javaChannel != null)
                port = new ChannelPort(javaChannel);
            else if (channel == 5)
                port = new ChannelPort(new BluetoothChannel(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(devId), 10));
            else if (channel == 1)
                port = new SocketPort(ip, tcpPort);
            else
                throw new IOException("Unknown connection type " + channel);
            progress(20);
            String id = exchange("ATZ", true);
            if (!id.contains("ELM327"))
                throw new IOException("The adapter is not an ELM327: " + id);
            exchange("ATE0", true);
            exchange("ATSP0", true);
            progress(40);
            supported.clear();
            for (int base = 0; base < 0x60; base += 0x20) {
                int[] mask = data(exchange(String.format("01%02X", base), true), String.format("41%02X", base));
                if (mask == null || mask.length < 4)
                    break;
                for (int bit = 0; bit < 32; bit++)
                    if ((mask[bit / 8] & (0x80 >> (bit % 8))) != 0 && (bit + 1) % 0x20 != 0)
                        supported.add(base + bit + 1);
                if ((mask[3] & 1) == 0)
                    break;
            }
            if (supported.isEmpty())
                throw new IOException("The vehicle does not answer");
            progress(70);
            String vin = vin();
            String protocol = exchange("ATDP", true);
            FSModelController.ModuleDescriptor pcm = new FSModelController.ModuleDescriptor(PCM, "PCM");
            real.mModulesByName.clear();
            real.mModulesByName.put(pcm.name, pcm);
            real.mModulePCM = pcm;
            real.mModuleAll = new FSModelController.ModuleDescriptor(0, loadResourceFromCore(10039));
            vehicleInfo = "VIN: " + vin + "\nAdapter: " + id + "\nProtocol: " + protocol + "\nModules: PCM - "
                    + string("10040") + "\nSupported PIDs: " + supported.size();
            listProcedures();
            progress(100);
            log(1, "Connected");
            real.eventFromCore(FSModelController.EVENT_CONNECTION, 0, 1, 0, null);
        } catch (Exception e) {
            log(3, "Connection failed: " + e.getMessage());
            closePort();
            real.eventFromCore(FSModelController.EVENT_CONNECTION, 0, 0, 0, null);
        }
    }

    String vin() throws IOException {
        int[] bytes = data(exchange("0902", true), "490201");
        StringBuilder vin = new StringBuilder();
        if (bytes != null)
            for (int b : bytes)
                if (b >= 0x20 && b < 0x7F)
                    vin.append((char) b);
        return vin.toString();
    }

    void progress(int percent) {
        real.eventFromCore(FSModelController.EVENT_PROGRESS, 0, percent, 0, null);
    }

    void closePort() {
        if (port != null)
            port.close();
        port = null;
    }

    @Implementation
    public void disconnectCore() {
        stopPM = true;
        stopAT = true;
        worker.submit(() -> {
            closePort();
            log(1, "Disconnected");
            real.eventFromCore(FSModelController.EVENT_CONNECTION, 0, 0, 0, null);
        });
    }

    // ---------------------------------------------------------------- DTCs

    /** The codes the vehicle holds, as mode 03 gives them */
    List<String> readCodes(boolean logIt) throws IOException {
        List<String> codes = new ArrayList<>();
        int[] bytes = data(exchange("03", logIt), "43");
        for (int i = 1; bytes != null && i + 1 < bytes.length && codes.size() < bytes[0]; i += 2) {
            int code = (bytes[i] << 8) | bytes[i + 1];
            codes.add("PCBU".charAt(code >> 14) + String.format("%04X", code & 0x3FFF));
        }
        return codes;
    }

    String dtcText(String code) {
        String text = string(code);
        return text.isEmpty() ? "Unknown DTC" : text;
    }

    @Implementation
    public void readDTCCore(String moduleId, boolean reset) {
        worker.submit(() -> {
            try {
                if (port == null)
                    throw new IOException("Not connected");
                if (moduleId == null || moduleId.equals("PCM")) {
                    if (reset)
                        exchange("04", true);
                    List<String> codes = readCodes(true);
                    for (String code : codes)
                        real.addDTCFromCore("PCM", string("10040"), code, dtcText(code),
                                "%%h(" + code + ")() " + dtcText(code) + "\n" + string("10042"));
                    if (codes.isEmpty())
                        real.addDTCFromCore("PCM", string("10040"), "", string("10041"), string("10041"));
                }
            } catch (Exception e) {
                log(3, "DTC: " + e.getMessage());
            }
            real.eventFromCore(FSModelController.EVENT_DTC_DONE, 0, 0, 0, null);
        });
    }

    // ---------------------------------------------------------------- PIDs and units

    PidState state(long pid) {
        return states.computeIfAbsent(pid, k -> new PidState());
    }

    boolean imperial(long pid) {
        return state(pid).variant == 1 && PIDS.get((int) pid).imperialUnit != null;
    }

    double value(long nativeId, int raw) {
        Pid p = PIDS.get((int) nativeId);
        double metricValue = raw * p.k + p.c;
        return imperial(nativeId) ? metricValue * p.f + p.o : metricValue;
    }

    @Implementation
    public int loadAllPIDsCore(int moduleId) {
        for (int pid : supported)
            addPid(0, pid);
        return 1;
    }

    void addPid(int listType, int pid) {
        Pid p = PIDS.get(pid);
        if (p != null)
            real.getPIDSModel().addPid(listType, pid, ((long) PCM << 16) | pid, pid, p.name, "PCM", p.descr);
    }

    List<Integer> profile(int moduleId) {
        return profiles.computeIfAbsent(moduleId, k -> {
            List<Integer> first = new ArrayList<>();
            for (int pid : supported)
                if (PIDS.containsKey(pid) && first.size() < 4)
                    first.add(pid);
            return first;
        });
    }

    @Implementation
    public int loadPIDProfileToModuleCore(int moduleId) {
        if (supported.isEmpty())
            return -1;
        profile(moduleId);
        return 1;
    }

    @Implementation
    public int getProfilePIDsInModuleCore(int moduleId) {
        for (int pid : profile(moduleId))
            addPid(1, pid);
        return 1;
    }

    @Implementation
    public int updatePIDProfileCore(int moduleId, long[] pids) {
        List<Integer> profile = new ArrayList<>();
        for (long pid : pids)
            profile.add((int) pid);
        profiles.put(moduleId, profile);
        return 1;
    }

    String moduleName(int moduleId) {
        return moduleId == PCM ? "PCM" : "ALL";
    }

    @Implementation
    public int savePIDProfileCore(String path, int moduleId, long[] pids) {
        try (PrintWriter out = new PrintWriter(path + "." + moduleName(moduleId))) {
            for (long pid : pids)
                out.println(String.format("%02X", pid));
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    public int loadPIDProfileCore(int moduleId, String path) {
        try {
            List<Integer> profile = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(path)))
                if (!line.isBlank())
                    profile.add(Integer.parseInt(line.trim(), 16));
            profiles.put(moduleId, profile);
            for (int pid : profile)
                addPid(1, pid);
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    public float calcPidFloatCore(long pid, int raw) {
        return (float) value(pid, raw);
    }

    @Implementation
    public String calcPidStringCore(long pid, int raw) {
        int precision = state(pid).precision >= 0 ? state(pid).precision : PIDS.get((int) pid).precision;
        return String.format(java.util.Locale.US, "%." + precision + "f", value(pid, raw));
    }

    @Implementation
    public String calcPidWithUnitCore(long pid, int raw) {
        return calcPidStringCore(pid, raw) + " " + getPidUnitNameCore(pid);
    }

    @Implementation
    public int[] reversePidCore(long pid, float value) {
        Pid p = PIDS.get((int) pid);
        double metricValue = imperial(pid) ? (value - p.o) / p.f : value;
        return new int[]{1, (int) Math.round((metricValue - p.c) / p.k)};
    }

    float limit(long pid, double metricValue) {
        Pid p = PIDS.get((int) pid);
        return (float) (imperial(pid) ? metricValue * p.f + p.o : metricValue);
    }

    @Implementation
    public float getPidMinCore(long pid) {
        return limit(pid, PIDS.get((int) pid).min);
    }

    @Implementation
    public float getPidMaxCore(long pid) {
        return limit(pid, PIDS.get((int) pid).max);
    }

    @Implementation
    public int[] getPidUserMinCore(long pid) {
        return state(pid).userMin.clone();
    }

    @Implementation
    public int[] getPidUserMaxCore(long pid) {
        return state(pid).userMax.clone();
    }

    @Implementation
    public void setPidUserMinCore(long pid, int value, boolean isSet) {
        state(pid).userMin = new int[]{isSet ? 1 : 0, value};
    }

    @Implementation
    public void setPidUserMaxCore(long pid, int value, boolean isSet) {
        state(pid).userMax = new int[]{isSet ? 1 : 0, value};
    }

    @Implementation
    public int getPidUserPrecisionCore(long pid) {
        return state(pid).precision;
    }

    @Implementation
    public void setPidUserPrecisionCore(long pid, int precision) {
        state(pid).precision = precision;
    }

    @Implementation
    public String getPidUnitNameCore(long pid) {
        Pid p = PIDS.get((int) pid);
        return imperial(pid) ? p.imperialUnit : p.unit;
    }

    @Implementation
    public String getPidHelpCore(long pid) {
        Pid p = PIDS.get((int) pid);
        return p.descr + ", SAE J1979 mode 01 PID " + String.format("%02X", p.pid) + ", %%m(" + p.unit + ")()";
    }

    @Implementation
    public OBDPidType[] loadPidTypesCore(long pid) {
        Pid p = PIDS.get((int) pid);
        int type = state(pid).typeId;
        OBDPidType metricType = new OBDPidType(p.unit, p.group << 8, type == p.group << 8 || type == 0xFFFF, p.unit);
        if (p.imperialUnit == null)
            return new OBDPidType[]{metricType};
        return new OBDPidType[]{metricType, new OBDPidType(p.imperialUnit, (p.group << 8) | 1, type == ((p.group << 8) | 1), p.imperialUnit)};
    }

    @Implementation
    public int getCurrentPidTypeIdCore(long pid) {
        return state(pid).typeId;
    }

    @Implementation
    public void setCurrentPidTypeIdCore(long pid, int typeId, boolean metric) {
        Pid p = PIDS.get((int) pid);
        if (typeId == 0xFFFF)
            typeId = (p.group << 8) | (metric || p.imperialUnit == null ? 0 : 1);
        state(pid).typeId = typeId;
        state(pid).variant = typeId & 0xFF;
    }

    @Implementation
    public void setConverterChainCore(long pid, int typeId) {
        state(pid).variant = typeId & 0xFF;
    }

    // ---------------------------------------------------------------- monitoring and the buffer

    @Implementation
    public void startPMBufferCore(int moduleId) {
        List<Integer> profile = profile(moduleId);
        int[] pids = new int[profile.size()];
        for (int i = 0; i < pids.length; i++)
            pids[i] = profile.get(i);
        buffer = new Buffer(moduleName(moduleId), pids);
        defaultBuffers.put(moduleId, buffer);
        real.mbLoad = false;
    }

    @Implementation
    public void startPMCore(int moduleId) {
        stopPM = false;
        final Buffer recording = buffer;
        worker.submit(() -> {
            real.eventFromCore(FSModelController.EVENT_PM_STATE, 0, 1, 0, null);
            long start = System.currentTimeMillis();
            try {
                while (!stopPM && port != null) {
                    int[] row = new int[recording.pids.length];
                    for (int i = 0; i < row.length; i++) {
                        String header = String.format("41%02X", recording.pids[i]);
                        int[] bytes = data(exchange("01" + header.substring(2), debug), header);
                        row[i] = bytes == null || bytes.length == 0 ? UNSET : bytes.length == 1 ? bytes[0] : (bytes[0] << 8) | bytes[1];
                    }
                    synchronized (recording) {
                        recording.times.add(System.currentTimeMillis() - start);
                        recording.rows.add(row);
                    }
                    real.eventFromCore(FSModelController.EVENT_PM_LINE, 0, 0, recording.rows.size() - 1, null);
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                log(3, "Monitoring stopped: " + e.getMessage());
            }
            real.eventFromCore(FSModelController.EVENT_PM_STATE, 0, 0, 0, null);
        });
    }

    @Implementation
    public void stopPMCore() {
        stopPM = true;
    }

    @Implementation
    public void stopPMBufferCore() {
    }

    @Implementation
    public int loadDefaultBufferCore(int moduleId) {
        buffer = defaultBuffers.get(moduleId);
        real.mbLoad = false;
        return buffer != null && !buffer.rows.isEmpty() ? 1 : -1;
    }

    @Implementation
    public long getBufferSizeCore() {
        return buffer == null ? 0 : buffer.rows.size();
    }

    @Implementation
    public int getPIDSNumCore() {
        return buffer == null ? 0 : buffer.pids.length;
    }

    @Implementation
    public int getItemCore(long line, int pidIndex) {
        synchronized (buffer) {
            return buffer.rows.get((int) line)[pidIndex];
        }
    }

    @Implementation
    public String getBufferTimeForLineCore(long line) {
        synchronized (buffer) {
            return String.format(java.util.Locale.US, "%.2f/%.2f s", buffer.times.get((int) line) / 1000.0,
                    buffer.times.get(buffer.times.size() - 1) / 1000.0);
        }
    }

    @Implementation
    public int[] getBufferMinMaxCore(int pidIndex) {
        if (buffer.minMax.containsKey(pidIndex))
            return buffer.minMax.get(pidIndex);
        int[] minMax = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        synchronized (buffer) {
            for (int[] row : buffer.rows)
                if (row[pidIndex] != UNSET) {
                    minMax[0] = Math.min(minMax[0], row[pidIndex]);
                    minMax[1] = Math.max(minMax[1], row[pidIndex]);
                }
        }
        return minMax;
    }

    @Implementation
    public void setBufferMinMaxCore(int pidIndex, int min, int max) {
        buffer.minMax.put(pidIndex, new int[]{min, max});
    }

    /** FSL, this core's live data file: "FSL 1", "module <name>", "pids <hex>...", then "<ms> <raw>..." lines ("-": no value) */
    @Implementation
    public int copyDefaultFSLCore(String path) {
        if (buffer == null || buffer.rows.isEmpty())
            return -1;
        try (PrintWriter out = new PrintWriter(path)) {
            out.println("FSL 1");
            out.println("module " + buffer.module);
            StringBuilder pids = new StringBuilder("pids");
            for (int pid : buffer.pids)
                pids.append(String.format(" %02X", pid));
            out.println(pids);
            synchronized (buffer) {
                for (int line = 0; line < buffer.rows.size(); line++) {
                    StringBuilder row = new StringBuilder(String.valueOf(buffer.times.get(line)));
                    for (int value : buffer.rows.get(line))
                        row.append(' ').append(value == UNSET ? "-" : String.valueOf(value));
                    out.println(row);
                }
            }
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    public int loadBufferCore(String path) {
        try {
            List<String> lines = Files.readAllLines(Paths.get(path));
            if (!lines.get(0).equals("FSL 1"))
                return -1;
            String[] pidField = lines.get(2).split(" ");
            int[] pids = new int[pidField.length - 1];
            for (int i = 0; i < pids.length; i++)
                pids[i] = Integer.parseInt(pidField[i + 1], 16);
            Buffer loaded = new Buffer(lines.get(1).substring("module ".length()), pids);
            for (String line : lines.subList(3, lines.size())) {
                String[] f = line.split(" ");
                int[] row = new int[pids.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = f[i + 1].equals("-") ? UNSET : Integer.parseInt(f[i + 1]);
                loaded.times.add(Long.parseLong(f[0]));
                loaded.rows.add(row);
            }
            buffer = loaded;
            for (int pid : pids)
                addPid(1, pid);
            return 1;
        } catch (Exception e) {
            log(3, "Unable to open " + path + ": " + e.getMessage());
            return -1;
        }
    }

    @Implementation
    public int saveCSVCore(String path, int moduleId, boolean loaded, char delimiter) {
        if (buffer == null || buffer.rows.isEmpty())
            return -1;
        String d = delimiter == '\\' ? "\t" : String.valueOf(delimiter);
        try (PrintWriter out = new PrintWriter(path)) {
            StringBuilder header = new StringBuilder("Time, s");
            for (int pid : buffer.pids)
                header.append(d).append(PIDS.get(pid).name).append(", ").append(getPidUnitNameCore(pid));
            out.println(header);
            synchronized (buffer) {
                for (int line = 0; line < buffer.rows.size(); line++) {
                    StringBuilder row = new StringBuilder(String.format(java.util.Locale.US, "%.3f", buffer.times.get(line) / 1000.0));
                    for (int i = 0; i < buffer.pids.length; i++) {
                        int value = buffer.rows.get(line)[i];
                        row.append(d).append(value == UNSET ? "" : calcPidStringCore(buffer.pids[i], value));
                    }
                    out.println(row);
                }
            }
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- tests and service procedures

    static final int TESTS = 1;
    static final int SERVICE = 2;

    /** The procedures of a session: id, title, group and text string ids, whether Stop may end it */
    static final int[][] PROCEDURES = {
            {TESTS, 101, 10043, 10047, 0}, {TESTS, 102, 10044, 10048, 0}, {TESTS, 103, 10045, 10048, 1},
            {SERVICE, 201, 10046, 10049, 0}};

    void listProcedures() {
        for (int session : new int[]{TESTS, SERVICE}) {
            real.eventFromCore(FSModelController.EVENT_AT_RECORD, session, 0, 0, null);
            for (int[] p : PROCEDURES)
                if (p[0] == session)
                    real.eventFromCore(FSModelController.EVENT_AT_RECORD, session, p[4], p[1],
                            string("" + p[2]) + "\t" + string("" + p[3]) + "\t" + string("" + p[2]));
        }
    }

    /** The string id of a procedure's title */
    static int titleOf(long procedure) {
        for (int[] p : PROCEDURES)
            if (p[1] == procedure)
                return p[2];
        return 0;
    }

    /** The tabs a procedure opens, as component types */
    static int[] tabsOf(long procedure) {
        return procedure == 102 || procedure == 201 ? new int[]{ShadowATModelController.DTC}
                : procedure == 103 ? new int[]{ShadowATModelController.TABLE} : new int[0];
    }

    @Implementation
    public void startATCore(long command, long packetId, int session) {
        stopAT = false;
        worker.submit(() -> {
            Procedure run = new Procedure(session);
            try {
                if (port == null)
                    throw new IOException("Not connected");
                run.log(1, string("" + titleOf(command)));
                if (command == 101) {
                    run.log(1, "VIN: " + vin());
                } else if (command == 103) {
                    int[] status = data(exchange("0101", true), "4101");
                    if (status == null || status.length < 4)
                        throw new IOException("No readiness data");
                    String section = string("10061");
                    run.row(section, string("10050"), (status[0] & 0x80) != 0 ? "ON" : "OFF");
                    run.row(section, string("10051"), String.valueOf(status[0] & 0x7F));
                    // spark ignition monitors: B bits 0-2 supported, 4-6 not complete; C supported, D not complete
                    int[][] monitors = {{10052, status[1] & 1, status[1] & 0x10}, {10053, status[1] & 2, status[1] & 0x20},
                            {10054, status[1] & 4, status[1] & 0x40}, {10055, status[2] & 1, status[3] & 1},
                            {10056, status[2] & 4, status[3] & 4}, {10057, status[2] & 0x20, status[3] & 0x20}};
                    for (int i = 0; i < monitors.length && !stopAT; i++) {
                        run.row(section, string("" + monitors[i][0]), string(monitors[i][1] == 0 ? "10060" : monitors[i][2] == 0 ? "10058" : "10059"));
                        run.progress(1000 * (i + 1) / monitors.length);
                        Thread.sleep(300);
                    }
                    run.select(2);
                } else {
                    if (command == 201) {
                        exchange("04", true);
                        run.log(1, string("10062"));
                    }
                    List<String> codes = readCodes(true);
                    for (String code : codes)
                        run.dtc("%%h(" + code + ")() " + dtcText(code) + "\n");
                    if (codes.isEmpty())
                        run.dtc(string("10041") + "\n");
                    run.select(2);
                }
                run.log(stopAT ? 2 : 1, stopAT ? string("10063") : "OK");
                run.progress(1000);
            } catch (Exception e) {
                run.log(3, e.getMessage());
            }
            real.eventFromCore(FSModelController.EVENT_AT_STOPPED, session, 0, 0, null);
        });
    }

    @Implementation
    public void stopATCore(int session) {
        stopAT = true;
    }

    /** Sends a running procedure's data to the components of its session */
    final class Procedure {
        final int session;

        Procedure(int session) {
            this.session = session;
        }

        void send(int packetType, ShadowATModelController.Packet packet) {
            real.eventFromCore(FSModelController.EVENT_AT_PACKET, session, packetType, ShadowATModelController.add(packet), null);
        }

        void log(int severity, String text) {
            send(2, new ShadowATModelController.Packet(0, text, severity));
        }

        void progress(int permille) {
            send(1, new ShadowATModelController.Packet(1, null, permille));
        }

        void dtc(String text) {
            send(2, new ShadowATModelController.Packet(2, text, 0));
        }

        void row(String section, String description, String value) {
            ShadowATModelController.Packet packet = new ShadowATModelController.Packet(2, description, 0);
            packet.section = section;
            packet.value = value;
            send(2, packet);
        }

        void select(int slot) {
            send(22, new ShadowATModelController.Packet(slot, null, 0));
        }
    }
}
