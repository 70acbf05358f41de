package ru.zenmerel.dacarpro.libextension.obd.commands.control;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Stored trouble codes (03) of every answering ECU, joined by "\n" ("P0101\nP0300"). Each code is
 * two bytes: the top two bits pick P, C, B or U, then one digit and three hex digits. A CAN reply
 * starts with a count byte, which makes its byte count odd; 0000 pairs are padding.
 */
public class TroubleCodesCommand extends ObdCommand {
    public TroubleCodesCommand() {
        super("03", AvailableCommandNames.TROUBLE_CODES, "");
    }

    @Override
    protected void performCalculations() {
        StringBuilder sb = new StringBuilder();
        for (String m : msgs) {
            int[] b = bytes(m);
            for (int i = b.length % 2; i + 1 < b.length; i += 2)
                if (b[i] != 0 || b[i + 1] != 0)
                    sb.append(sb.length() > 0 ? "\n" : "").append(String.format("%c%d%X%02X",
                            "PCBU".charAt(b[i] >> 6), (b[i] >> 4) & 3, b[i] & 0xF, b[i + 1]));
        }
        text = sb.toString();
    }

    /** Empty, not the error text, when the run failed: every line is read as a code. */
    @Override
    public String getFormattedResult() {
        return text == null ? "" : text;
    }
}
