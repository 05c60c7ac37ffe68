package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in helper: splits a multipart/form-data request body into its named parts, for the eQSL
 * and LoTW stand-in servers.
 */
final class FormData {
    private FormData() {
    }

    /** Part name to part content. */
    static Map<String, byte[]> parse(String contentType, InputStream body) throws IOException {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) {
            throw new IOException("Not a multipart request");
        }
        byte[] data = readAll(body);
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(data, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                throw new IOException("Malformed part");
            }
            String headers = new String(data, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (nm.find()) {
                int contentStart = headerEnd + 4;
                int contentEnd = next - 2; // CRLF before the next delimiter
                byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
                System.arraycopy(data, contentStart, content, 0, content.length);
                parts.put(nm.group(1), content);
            }
            pos = next;
        }
        return parts;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Reads ADIF-style fields, {@code <NAME:LENGTH[:TYPE]>value}, where LENGTH counts bytes, from
     * {@code from} up to the record end tag {@code endTag}. Names are upper-cased. Returns the
     * position after the end tag, or -1 when no end tag follows.
     */
    static int readRecord(byte[] data, int from, String endTag, Map<String, String> fields) {
        Pattern tag = Pattern.compile("<([A-Za-z0-9_.]+)(?::(\\d+)(?::[^>]*)?)?>");
        String text = new String(data, StandardCharsets.ISO_8859_1); // one char per byte
        Matcher m = tag.matcher(text);
        int pos = from;
        while (m.find(pos)) {
            String name = m.group(1).toUpperCase();
            if (m.group(2) == null) {
                if (name.equalsIgnoreCase(endTag)) {
                    return m.end();
                }
                pos = m.end();
                continue;
            }
            int len = Integer.parseInt(m.group(2));
            int end = Math.min(data.length, m.end() + len);
            fields.put(name, new String(data, m.end(), end - m.end(), StandardCharsets.UTF_8));
            pos = end;
        }
        return -1;
    }
}
