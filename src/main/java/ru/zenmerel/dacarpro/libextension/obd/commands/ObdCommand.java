package ru.zenmerel.dacarpro.libextension.obd.commands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;
import ru.zenmerel.dacarpro.libextension.obd.exceptions.BusInitException;
import ru.zenmerel.dacarpro.libextension.obd.exceptions.MisunderstoodCommandException;
import ru.zenmerel.dacarpro.libextension.obd.exceptions.NoDataException;
import ru.zenmerel.dacarpro.libextension.obd.exceptions.NonNumericResponseException;
import ru.zenmerel.dacarpro.libextension.obd.exceptions.StoppedException;
import ru.zenmerel.dacarpro.libextension.obd.exceptions.UnableToConnectException;
import ru.zenmerel.dacarpro.libextension.obd.exceptions.UnknownErrorException;
import ru.zenmerel.dacarpro.libextension.obd.exceptions.UnsupportedCommandException;

/**
 * One request to an ELM327 adapter. run() sends the text and a CR, reads up to the '>' prompt,
 * drops the echo, "SEARCHING..." and blank lines and turns error replies into exceptions. AT and
 * raw commands keep the reply as text. OBD requests keep every message that carries the expected
 * response ("010D" is answered by "41 0D ..."); a multi-frame CAN reply ("014", "0: ..", "1: ..")
 * counts as one message. buffer holds the data bytes of the first one, and subclasses turn it
 * into value or text in performCalculations().
 */
public abstract class ObdCommand {
    protected final String cmd;
    private final AvailableCommandNames id;
    private final String name;
    private final String unit;
    /** Reply lines as the adapter sent them, without echo, "SEARCHING..." and blank lines. */
    private final List<String> lines = new ArrayList<>();
    /** Messages in hex without spaces (headers kept) that carry the expected response. */
    protected final List<String> msgs = new ArrayList<>();
    /** The expected response prefix: the mode plus 0x40 and the PID, e.g. "410D". */
    protected String resp = "";
    /** Data bytes after resp in the first message: "41 0D 3C" gives {0x3C}. */
    protected int[] buffer = new int[0];
    /** Numeric result; stays 0 when a run fails. */
    protected float value;
    /** Text result; when set it is both the calculated and the formatted result. */
    protected String text;
    /** The error of a failed run, shown as the formatted result. */
    protected String error;

    /** A command shown under the label of an AvailableCommandNames constant. */
    protected ObdCommand(String cmd, AvailableCommandNames id, String unit) {
        this.cmd = cmd;
        this.id = id;
        this.name = null;
        this.unit = unit;
    }

    /** A command the callers know by a fixed name. */
    protected ObdCommand(String cmd, String name) {
        this.cmd = cmd;
        this.id = null;
        this.name = name;
        this.unit = "";
    }

    public void run(InputStream in, OutputStream out) throws IOException {
        out.write((cmd + "\r").getBytes());
        out.flush();
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '>') {
            if (c == -1)
                throw new IOException("Connection closed");
            sb.append((char) c);
        }
        String echo = cmd.replace(" ", "").toUpperCase();
        for (String l : sb.toString().split("[\r\n]")) {
            String s = l.replace(" ", "").toUpperCase();
            if (!s.isEmpty() && !s.equals(echo) && !s.startsWith("SEARCHING") && !s.equals("BUSINIT:...OK"))
                lines.add(l.trim());
        }
        String all = join("").replace(" ", "").toUpperCase();
        if (all.contains("UNABLETOCONNECT")) throw fail(new UnableToConnectException());
        if (all.contains("BUSINIT") && all.contains("ERROR")) throw fail(new BusInitException());
        if (all.contains("STOPPED")) throw fail(new StoppedException());
        if (all.contains("NODATA")) throw fail(new NoDataException());
        if (all.equals("?")) throw fail(new MisunderstoodCommandException());
        if (all.contains("ERROR")) throw fail(new UnknownErrorException());
        if (plain())
            text = join("\n");
        else
            parse(all);
        performCalculations();
    }

    private void parse(String all) {
        String mode = cmd.substring(0, 2);
        resp = Integer.toHexString(Integer.parseInt(mode, 16) + 0x40).toUpperCase() + cmd.substring(2);
        List<String> found = new ArrayList<>();
        int len = 0;
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i).replace(" ", "").toUpperCase();
            if (!l.matches("([0-9A-F]:)?[0-9A-F]+"))
                throw fail(new NonNumericResponseException(l));
            if (i + 1 < lines.size() && lines.get(i + 1).startsWith("0:")) {
                len = Integer.parseInt(l, 16);  // byte count of the multi-frame message below
            } else if (l.indexOf(':') == 1) {
                if (l.charAt(0) == '0' || found.isEmpty())
                    found.add("");
                String m = found.get(found.size() - 1) + l.substring(2);
                found.set(found.size() - 1, len > 0 && m.length() > 2 * len ? m.substring(0, 2 * len) : m);
            } else {
                found.add(l);
            }
        }
        for (String m : found)
            if (m.contains(resp))
                msgs.add(m);
        if (msgs.isEmpty())
            throw fail(all.contains("7F" + mode) ? new UnsupportedCommandException("NOT SUPPORTED") : new NoDataException());
        buffer = bytes(msgs.get(0));
    }

    private RuntimeException fail(RuntimeException e) {
        error = e.getMessage();
        return e;
    }

    private String join(String sep) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines)
            sb.append(sb.length() > 0 ? sep : "").append(l);
        return sb.toString();
    }

    /** True for commands whose reply is kept as text instead of being parsed as hex. */
    protected boolean plain() {
        return cmd.startsWith("AT");
    }

    /** Sets value or text from buffer and msgs after a successful run. */
    protected void performCalculations() {
    }

    /** The data bytes after resp in one message. */
    protected int[] bytes(String msg) {
        String d = msg.substring(msg.indexOf(resp) + resp.length());
        int[] b = new int[d.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = Integer.parseInt(d.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The two first data bytes as one number, 256A+B. */
    protected int ab() {
        return buffer[0] * 256 + buffer[1];
    }

    /** The printable characters of the data bytes of every message (mode 09 text). */
    protected String ascii() {
        StringBuilder sb = new StringBuilder();
        for (String m : msgs)
            for (int b : bytes(m))
                if (b >= 0x20 && b < 0x7F)
                    sb.append((char) b);
        return sb.toString().trim();
    }

    public String getName() {
        return id != null ? id.getValue() : name;
    }

    public String getResultUnit() {
        return unit;
    }

    /** text, or value with at most two decimals and none when whole ("60", "12.34"). */
    public String getCalculatedResult() {
        if (text != null)
            return text;
        float r = Math.round(value * 100) / 100f;
        return r == (int) r ? String.valueOf((int) r) : String.valueOf(r);
    }

    public String getFormattedResult() {
        return error != null ? error : text != null ? text : getCalculatedResult() + unit;
    }
}
