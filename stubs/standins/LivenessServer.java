// Stand-in for the liveness server, which can't be had here. It takes the PNG that
// AsyncLivenessRequest posts and answers {"liveness": confidence}, computed from the image: the
// contrast of the fingerprint on its left half, its grey standard deviation over 128, at most 1.
// It listens on 127.0.0.1; the library reaches it through the remote-config livenessUrl
// preference, set to url().
package standins;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class LivenessServer implements AutoCloseable {

    private final HttpServer server;

    public LivenessServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/predict", exchange -> {
            BufferedImage image = ImageIO.read(exchange.getRequestBody());
            if (image == null) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            byte[] body = ("{\"liveness\":" + confidence(image) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static double confidence(BufferedImage image) {
        int width = image.getWidth() / 2;
        int height = image.getHeight();
        double sum = 0;
        double sumOfSquares = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                double grey = ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3.0;
                sum += grey;
                sumOfSquares += grey * grey;
            }
        }
        double count = (double) width * height;
        double variance = sumOfSquares / count - (sum / count) * (sum / count);
        return Math.min(1.0, Math.sqrt(Math.max(0, variance)) / 128.0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/predict";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
