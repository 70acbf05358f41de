package stubs;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/*
 * Stand-in for an ELM327 OBD-II adapter (the Wi-Fi kind) and the car behind it: a TCP server that
 * speaks the ELM327 text protocol and answers modes 01, 03, 04, 09 from a car-state file.
 * One client at a time; the next is accepted after it closes. Settings outlive a connection.
 *
 * Run:   java -cp target/classes stubs.Elm327Server <car-state-file> <port>    (port 0 = a free one)
 * Tests: Elm327Server s = Elm327Server.start(file, 0); s.getPort(); s.set("rpm", "900"); s.close();
 *
 * Car-state file: "key=value" lines, '#' starts a comment line. Values in engineering units.
 *   ecus=7E8,7E9     CAN ids of the answering ECUs (default 7E8); the first is the engine ECU, which
 *                    answers everything below; the others answer 0100 only, with an empty bitmap
 *   dtc=P0301,P0420  stored trouble codes: mode 03, MIL and count in 0101; mode 04 clears them
 *   vin=, calid=, ecuname= ASCII for 0902, 0904, 090A;  cvn=8 hex digits for 0906
 *   mode 01 (key PID unit): load 04 %, coolant 05 C, map 0B kPa, rpm 0C, speed 0D km/h, intake 0F C,
 *   maf 10 g/s, throttle 11 %, obd 1C (code), runtime 1F s, distmil 21 km, railpressure 23 kPa,
 *   fuellevel 2F %, warmups 30, distcleared 31 km, baro 33 kPa, lambda 34 (wideband ratio, 0 mA),
 *   cat1 3C C, cat2 3E C, voltage 42 V, absload 43 %, eqratio 44, ambient 46 C, accd 49 %, acce 4A %,
 *   fueltype 51 (code), fuelrate 5E L/h. A PID present is supported (0100/0120/0140 bitmaps); 0101 always.
 *
 * Dialogue. A request ends with CR (LF, spaces and case ignored). The reply: the request echoed
 * (if echo is on), the answer lines, an empty line, the prompt; lines end with CR (CR LF after ATL1),
 * so a reply ends "\r\r>". After ATZ: echo on, line feeds, headers off, spaces on. The bus is always
 * CAN 11/500 whatever ATSP/ATTP say; no "SEARCHING...". ATZ, ATWS -> reset, "ELM327 v1.5";
 * ATI -> "ELM327 v1.5"; ATD -> defaults, "OK"; ATE0/1 echo, ATL0/1 line feeds, ATH0/1 headers,
 * ATS0/1 spaces -> "OK"; ATIGN -> "ON"; any other AT (ATSP6, ATST3E, ATAT1...) -> "OK"; empty ->
 * the last request again; not hex -> "?"; "MMPP" hex, an odd trailing digit (response count)
 * ignored; nothing answers -> "NO DATA".
 * Each answering ECU prints its bytes as ISO-TP frames (ATS0 removes the spaces):
 *   headers on:  "7E8 06 41 00 98 3B 80 13 00" (id, PCI, data padded with 00 to 8 bytes); longer:
 *                "7E8 10 14 49 02 01 57 30 4C", then "7E8 21 ..", "7E8 22 .." (7 data bytes each)
 *   headers off: "41 00 98 3B 80 13"; longer: the byte count "014", "0: 49 02 01 57 30 4C", "1: .."
 * Bytes (SAE J1979): 41 PID value, e.g. 41 0C 1A F8 for rpm 1726; 41 01 (MIL 80 | code count) 07 65 00;
 * 43 count + 2 bytes a code (P/C/B/U in the top 2 bits); 44; 49 PID 01 + ASCII padded with 00 (VIN
 * 17, cal id 16, ECU name 20 bytes) or the 4 CVN bytes.
 */
public class Elm327Server implements Closeable {
    /** Mode+PID, key, bytes and for mode 01: bytes A.. = round(value * scale + offset). */
    static final String[] TABLE = ("0104 load 1 2.55 0;0105 coolant 1 1 40;010B map 1 1 0;010C rpm 2 4 0;"
            + "010D speed 1 1 0;010F intake 1 1 40;0110 maf 2 100 0;0111 throttle 1 2.55 0;011C obd 1 1 0;"
            + "011F runtime 2 1 0;0121 distmil 2 1 0;0123 railpressure 2 0.1 0;012F fuellevel 1 2.55 0;"
            + "0130 warmups 1 1 0;0131 distcleared 2 1 0;0133 baro 1 1 0;0134 lambda 4 2147483648 32768;"
            + "013C cat1 2 10 400;013E cat2 2 10 400;0142 voltage 2 1000 0;0143 absload 2 2.55 0;"
            + "0144 eqratio 2 32768 0;0146 ambient 1 1 40;0149 accd 1 2.55 0;014A acce 1 2.55 0;"
            + "0151 fueltype 1 1 0;015E fuelrate 2 20 0;0902 vin 17;0904 calid 16;0906 cvn 4;090A ecuname 20")
            .split(";");

    final Map<String, String> car = new ConcurrentHashMap<>();
    final ServerSocket server;
    final Thread thread;
    volatile Socket client;
    boolean echo, lf, headers, spaces;
    String last = "";

    public Elm327Server(String carFile, int port) throws IOException {
        for (String l : Files.readAllLines(Paths.get(carFile), StandardCharsets.UTF_8)) {
            int i = l.indexOf('=');
            if (i > 0 && !l.trim().startsWith("#"))
                car.put(l.substring(0, i).trim(), l.substring(i + 1).trim());
        }
        at("D");
        server = new ServerSocket(port);
        thread = new Thread(this::serve, "Elm327Server");
        thread.setDaemon(true);
        thread.start();
    }

    public static Elm327Server start(String carFile, int port) throws IOException {
        return new Elm327Server(carFile, port);
    }

    public int getPort() { return server.getLocalPort(); }

    /** Changes one car-state value while running, e.g. set("speed", "80"). */
    public void set(String key, String value) { car.put(key, value); }

    @Override
    public void close() throws IOException {
        server.close();
        if (client != null) client.close();
    }

    public static void main(String[] args) throws Exception {
        Elm327Server s = start(args[0], Integer.parseInt(args[1]));
        System.out.println("ELM327 stand-in listening on port " + s.getPort());
        s.thread.join();
    }

    void serve() {
        while (!server.isClosed()) {
            try (Socket c = server.accept()) {
                client = c;
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "US-ASCII"));
                OutputStream out = c.getOutputStream();
                for (String l; (l = in.readLine()) != null; ) { // a line ends with CR, LF or CR LF
                    out.write(reply(l).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } catch (IOException e) {
                // the client left or close() was called: wait for the next client
            }
        }
    }

    synchronized String reply(String raw) {
        String c = raw.replace(" ", "").toUpperCase(Locale.ROOT);
        if (c.isEmpty()) c = last;
        last = c;
        String eol = lf ? "\r\n" : "\r";
        StringBuilder sb = new StringBuilder(echo ? raw + eol : "");
        for (String l : answer(c)) sb.append(l).append(eol);
        return sb.append(eol).append('>').toString();
    }

    List<String> answer(String c) {
        if (c.startsWith("AT")) return Collections.singletonList(at(c.substring(2)));
        if (c.length() % 2 == 1) c = c.substring(0, c.length() - 1);
        if (c.isEmpty() || !c.matches("[0-9A-F]+")) return Collections.singletonList("?");
        int mode = Integer.parseInt(c.substring(0, 2), 16);
        int pid = c.length() >= 4 ? Integer.parseInt(c.substring(2, 4), 16) : -1;
        String[] ecus = car.getOrDefault("ecus", "7E8").split("\\s*,\\s*");
        List<String> out = new ArrayList<>();
        for (String ecu : ecus) {
            List<Integer> d = data(mode, pid, ecu.equals(ecus[0]));
            if (d != null) frames(out, ecu, d);
        }
        return out.isEmpty() ? Collections.singletonList("NO DATA") : out;
    }

    String at(String a) {
        boolean on = a.endsWith("1");
        if (a.matches("Z|WS|D")) {
            echo = spaces = true;
            lf = headers = false;
        }
        if (a.matches("Z|WS|I")) return "ELM327 v1.5";
        if (a.equals("IGN")) return "ON";
        if (a.matches("E[01]")) echo = on;
        if (a.matches("L[01]")) lf = on;
        if (a.matches("H[01]")) headers = on;
        if (a.matches("S[01]")) spaces = on;
        return "OK";
    }

    String[] dtcs() {
        String v = car.getOrDefault("dtc", "").trim();
        return v.isEmpty() ? new String[0] : v.split("\\s*,\\s*");
    }

    /** The answer bytes of one ECU, or null when it does not answer. */
    List<Integer> data(int mode, int pid, boolean engine) {
        List<Integer> d = new ArrayList<>();
        d.add(mode + 0x40);
        if (mode == 3 && engine) {
            String[] codes = dtcs();
            d.add(codes.length);
            for (String s : codes)
                num(d, "PCBU".indexOf(s.charAt(0)) << 14 | Integer.parseInt(s.substring(1), 16), 2);
            return d;
        }
        if (mode == 4 && engine) {
            car.put("dtc", "");
            return d;
        }
        if ((mode != 1 && mode != 9) || pid < 0) return null;
        d.add(pid);
        Set<Integer> s = new TreeSet<>(); // the PIDs this ECU supports in this mode
        if (engine && mode == 1) s.add(1);
        String[] row = null;
        for (String r : TABLE) {
            String[] f = r.split(" ");
            int m = Integer.parseInt(f[0], 16);
            if (engine && m >> 8 == mode && car.containsKey(f[1])) s.add(m & 255);
            if (m == (mode << 8 | pid)) row = f;
        }
        if (pid % 32 == 0 && (mode == 1 && pid == 0 || s.stream().anyMatch(p -> p > pid))) {
            long bits = 0;
            for (int p : s) if (p > pid) bits |= p > pid + 32 ? 1 : 1L << (pid + 32 - p);
            num(d, bits, 4);
        } else if (!s.contains(pid)) {
            return null;
        } else if (mode == 1 && pid == 1) {
            int n = dtcs().length;
            num(d, (n > 0 ? 0x80 : 0) | n, 1);
            num(d, 0x076500, 3);
        } else if (mode == 1) {
            double v = Double.parseDouble(car.get(row[1]));
            num(d, Math.round(v * Double.parseDouble(row[3]) + Double.parseDouble(row[4])), Integer.parseInt(row[2]));
        } else {
            d.add(1);
            String v = car.get(row[1]);
            if (pid == 6) num(d, Long.parseLong(v, 16), 4);
            else for (int i = 0; i < Integer.parseInt(row[2]); i++) d.add(i < v.length() ? (int) v.charAt(i) : 0);
        }
        return d;
    }

    static void num(List<Integer> d, long v, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) d.add((int) (v >> 8 * i & 255));
    }

    static String hex(List<Integer> bytes) {
        return bytes.stream().map(b -> String.format("%02X", b)).collect(Collectors.joining(" "));
    }

    /** Adds one ECU's answer as ISO-TP frames, formatted as the ELM327 prints them. */
    void frames(List<String> out, String ecu, List<Integer> d) {
        int n = d.size();
        boolean multi = n > 7;
        if (multi && !headers) out.add(String.format("%03X", n));
        for (int k = 0, at = 0; at < n; k++) {
            int len = k > 0 ? 7 : multi ? 6 : n;
            List<Integer> f = new ArrayList<>();
            if (k > 0) f.add(0x20 | k & 15);
            else if (multi) Collections.addAll(f, 0x10 | n >> 8, n & 255);
            else f.add(n);
            List<Integer> chunk = d.subList(at, Math.min(n, at + len));
            at += len;
            f.addAll(chunk);
            while (f.size() < 8) f.add(0);
            String line = headers ? ecu + " " + hex(f) : (multi ? String.format("%X: ", k & 15) : "") + hex(chunk);
            out.add(spaces ? line : line.replace(" ", ""));
        }
    }
}
