package ru.zenmerel.dacarpro.libextension.obd.commands.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;

/**
 * Supported PIDs 01-20 (01 00), sent with headers on (AT H1 before, AT H0 after) so that each
 * answering ECU can be told by its header. The result lists them: "7E8;7E9;" (11-bit CAN ids;
 * other protocols give all that precedes "41 00", e.g. "486B10").
 */
public class AvailablePidsCommand_01_20 extends ObdCommand {
    public AvailablePidsCommand_01_20() {
        super("0100", "PIDS_01_20");
    }

    @Override
    public void run(InputStream in, OutputStream out) throws IOException {
        new ObdRawCommand("ATH1").run(in, out);
        try {
            super.run(in, out);
        } finally {
            new ObdRawCommand("ATH0").run(in, out);
        }
    }

    @Override
    protected void performCalculations() {
        StringBuilder sb = new StringBuilder();
        for (String m : msgs) {
            String h = m.substring(0, m.indexOf(resp));
            if (!h.isEmpty())
                sb.append(h.length() % 2 == 1 ? h.substring(0, 3) : h).append(';');
        }
        text = sb.toString();
    }
}
