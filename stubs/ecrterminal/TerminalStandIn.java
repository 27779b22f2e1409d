/*
 * Stand-in for the payment terminal, a device that is not here. It reads and writes the terminal
 * end of a pseudo-terminal pair (see stubs/terminal) as a plain file and answers the ECR frames
 * with its own framing code, keeping its state in memory: logged off until a logon, 13 for a zero
 * amount, approval with the next STAN or invoice number, voids matched against recorded sales, 56
 * from the last approved sale. With --silent it approves and records sales but sends no response.
 */
package ecrterminal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TerminalStandIn {
    private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15, FS = 0x1C;

    private final boolean silent;
    private boolean loggedOn = false;
    private int lastNumber = 0;
    private final List<Map<String, String>> sales = new ArrayList<>();
    private Map<String, String> lastApproved;

    private TerminalStandIn(boolean silent) {
        this.silent = silent;
    }

    /** args: the terminal end of the pair, then --silent or nothing. */
    public static void main(String[] args) throws IOException {
        TerminalStandIn terminal = new TerminalStandIn(Arrays.asList(args).contains("--silent"));
        try (DataInputStream in = new DataInputStream(new FileInputStream(args[0])); OutputStream out = new FileOutputStream(args[0])) {
            terminal.serve(in, out);
        }
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        int first;
        while ((first = in.read()) != -1) {
            if (first != STX) {
                continue; // ACK, NAK and stray bytes
            }
            byte[] length = new byte[2];
            in.readFully(length);
            byte[] rest = new byte[bcd(length[0]) * 100 + bcd(length[1]) + 2];
            in.readFully(rest);
            int lrc = (length[0] ^ length[1]) & 0xFF;
            for (int i = 0; i < rest.length - 1; i++) {
                lrc ^= rest[i] & 0xFF;
            }
            if (lrc != (rest[rest.length - 1] & 0xFF)) {
                out.write(NAK);
                out.flush();
                continue;
            }
            out.write(ACK);
            String body = new String(rest, 0, rest.length - 2, StandardCharsets.US_ASCII);
            Map<String, String> fields = new LinkedHashMap<>();
            for (int i = 17; i + 4 <= body.length(); ) {
                int size = bcd(rest[i + 2]) * 100 + bcd(rest[i + 3]);
                fields.put(body.substring(i, i + 2), body.substring(i + 4, i + 4 + size));
                i += size + 5;
            }
            String function = body.substring(12, 14);
            Map<String, String> response = new LinkedHashMap<>();
            String code = answer(function, fields, response);
            if (code != null) {
                out.write(frame(body.substring(0, 12) + function + code, response));
            }
            out.flush();
        }
    }

    /** Fills the response's fields and gives its response code, or null for no response. */
    private String answer(String function, Map<String, String> request, Map<String, String> response) {
        boolean nets = "30".equals(function) || "13".equals(function);
        String referenceField = nets ? "HD" : "D8";
        switch (function) {
            case "80":
                loggedOn = true;
                response.put("02", "LOGON OK");
                return "00";
            case "55":
                response.put("02", "TERMINAL READY");
                return "00";
            case "56":
                if (lastApproved == null) {
                    response.put("02", "NO TRANSACTION");
                    return "NA";
                }
                response.putAll(lastApproved);
                return "00";
            case "30": case "20": case "UE": case "13": case "26":
                response.putAll(request);
                if (!loggedOn) {
                    response.put("02", "LOGON REQUIRED");
                    return "LR";
                }
                break;
            default:
                return null;
        }
        if ("13".equals(function) || "26".equals(function)) {
            for (Map<String, String> sale : sales) {
                if (sale.get("kind").equals(nets ? "NETS" : "CREDIT") && !sale.containsKey("voided")
                        && sale.get("65").equals(request.get("65")) && sale.get(referenceField).equals(request.get(referenceField))
                        && sale.get("40").equals(request.get("40"))) {
                    sale.put("voided", "Y");
                    response.put("02", "VOID APPROVED");
                    response.put("L7", sale.get("L7"));
                    response.put("D4", sale.get("D4"));
                    return "00";
                }
            }
            response.put("02", "NO SUCH TRANSACTION");
            return "25";
        }
        if (Long.parseLong(request.get("40")) == 0) {
            response.put("02", "INVALID AMOUNT");
            return "13";
        }
        response.put("65", String.format("%06d", ++lastNumber));
        response.put("02", "APPROVED");
        response.put("L7", nets ? "NETS" : "UE".equals(function) ? request.get("35") : "VISA");
        response.put("D4", nets ? "00" : "01");
        lastApproved = new LinkedHashMap<>(response);
        lastApproved.put("HD", request.get(referenceField));
        Map<String, String> sale = new LinkedHashMap<>(response);
        sale.put("kind", nets ? "NETS" : "CREDIT");
        sales.add(sale);
        return silent ? null : "00";
    }

    private static int bcd(byte value) {
        return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
    }

    private static byte[] frame(String header, Map<String, String> fields) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(header.getBytes(StandardCharsets.US_ASCII));
        body.write(FS);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            byte[] data = field.getValue().getBytes(StandardCharsets.US_ASCII);
            body.writeBytes(field.getKey().getBytes(StandardCharsets.US_ASCII));
            body.write(data.length / 1000 << 4 | data.length / 100 % 10);
            body.write(data.length / 10 % 10 << 4 | data.length % 10);
            body.writeBytes(data);
            body.write(FS);
        }
        byte[] content = body.toByteArray();
        byte[] frame = new byte[content.length + 5];
        frame[0] = STX;
        frame[1] = (byte) (content.length / 1000 << 4 | content.length / 100 % 10);
        frame[2] = (byte) (content.length / 10 % 10 << 4 | content.length % 10);
        System.arraycopy(content, 0, frame, 3, content.length);
        frame[frame.length - 2] = ETX;
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }
}
