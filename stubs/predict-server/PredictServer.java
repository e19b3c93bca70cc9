/*
 * Stand-in for the picture server behind SERVER_URL and SERVER2_URL, which can't be had here.
 * A plain program on the JDK alone that takes the app's multipart POST /predict (parts picture,
 * app_instance_id, device_lang, platform) and answers:
 *   200 with a JPEG of the same size, the sent picture with fewer colours (a simple cartoon-like
 *       effect);
 *   200 with a short text body when the picture is (nearly) one flat colour: its "no face";
 *   400 when there is no picture part or it does not decode.
 * Run: java stubs/predict-server/PredictServer.java [PORT]   (default 5005; 0 takes a free port)
 * It listens on 127.0.0.1 only and prints a line for each request it answers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class PredictServer {

    /** Channels that vary less than this over the whole picture count as one flat colour. */
    private static final int FLAT_RANGE = 16;
    /** Values kept per colour channel. */
    private static final int LEVELS = 4;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5005;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/predict", PredictServer::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/predict");
        System.out.flush();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8), "not a POST");
                return;
            }
            Map<String, byte[]> parts = parseMultipart(
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestBody().readAllBytes());
            byte[] pictureBytes = parts.get("picture");
            BufferedImage picture = pictureBytes == null ? null : ImageIO.read(new ByteArrayInputStream(pictureBytes));
            String received = "parts=" + String.join(",", parts.keySet())
                    + (picture == null ? "" : " picture=" + picture.getWidth() + "x" + picture.getHeight());
            if (picture == null) {
                answer(exchange, 400, "text/plain", "no picture".getBytes(StandardCharsets.UTF_8), received);
            } else if (isFlat(picture)) {
                answer(exchange, 200, "text/plain", "no face".getBytes(StandardCharsets.UTF_8), received);
            } else {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(posterize(picture), "jpg", jpeg);
                answer(exchange, 200, "image/jpeg", jpeg.toByteArray(), received);
            }
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body, String received)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        String answered = type.startsWith("image/") ? "picture" : new String(body, StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + received
                + " -> " + status + " " + answered);
        System.out.flush();
    }

    /** The parts by name; an empty map when the body is not multipart/form-data. */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = contentType == null ? "" : contentType;
        Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundaryMatcher.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("name=\"([^\"]*)\"");
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, partStart);
            int headersEnd = indexOf(body, headerEnd, partStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
            Matcher name = namePattern.matcher(headers);
            int contentStart = headersEnd + headerEnd.length;
            // The line end before the next delimiter belongs to the delimiter.
            int contentEnd = Math.max(contentStart, next - 2);
            if (name.find()) {
                byte[] content = new byte[contentEnd - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            start = next;
        }
        return parts;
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

    static boolean isFlat(BufferedImage picture) {
        int[] min = {255, 255, 255};
        int[] max = {0, 0, 0};
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int rgb = picture.getRGB(x, y);
                for (int c = 0; c < 3; c++) {
                    int value = (rgb >> (16 - 8 * c)) & 0xFF;
                    min[c] = Math.min(min[c], value);
                    max[c] = Math.max(max[c], value);
                }
            }
        }
        for (int c = 0; c < 3; c++) {
            if (max[c] - min[c] >= FLAT_RANGE) {
                return false;
            }
        }
        return true;
    }

    /** Each channel falls to the middle of one of LEVELS bands. */
    static BufferedImage posterize(BufferedImage picture) {
        BufferedImage out = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
        int band = 256 / LEVELS;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int rgb = picture.getRGB(x, y);
                int result = 0;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int value = (rgb >> shift) & 0xFF;
                    result |= (value / band * band + band / 2) << shift;
                }
                out.setRGB(x, y, result);
            }
        }
        return out;
    }
}
