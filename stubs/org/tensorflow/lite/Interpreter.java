// Stand-in for TFLite's Interpreter. The TFLite runtime is Android-only and the trained models are
// not here, so this reads the input shape ("shape: batch,height,width,channels") from the
// placeholder model file and computes the outputs from the image itself with OpenCV:
// - two outputs (CaptureNet): the finger mask, the bright parts of the image, and the marker, that
//   mask's cores;
// - one byte output (QualityNet): the ridge sharpness, the variance of the Laplacian, as 0..255.
package org.tensorflow.lite;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Interpreter {

    /** Darker than this is never finger, whatever Otsu's threshold says. */
    private static final double MIN_FINGER_BRIGHTNESS = 64;
    /** Laplacian variance at which quality reaches its top. */
    private static final double SHARP_LAPLACIAN_VARIANCE = 400;

    private final int[] inputShape;

    public Interpreter(ByteBuffer model) {
        byte[] bytes = new byte[model.remaining()];
        model.duplicate().get(bytes);
        Matcher matcher = Pattern.compile("shape:\\s*(\\d+),\\s*(\\d+),\\s*(\\d+),\\s*(\\d+)")
                .matcher(new String(bytes, StandardCharsets.US_ASCII));
        if (!matcher.find()) {
            throw new IllegalArgumentException("The model gives no input shape.");
        }
        inputShape = new int[4];
        for (int i = 0; i < 4; i++) {
            inputShape[i] = Integer.parseInt(matcher.group(i + 1));
        }
    }

    public Tensor getInputTensor(int inputIndex) {
        return new Tensor(inputShape);
    }

    public void run(Object input, Object output) {
        Mat gray = grayInput((ByteBuffer) input);
        Mat laplacian = new Mat();
        Imgproc.Laplacian(gray, laplacian, CvType.CV_64F);
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stddev = new MatOfDouble();
        Core.meanStdDev(laplacian, mean, stddev);
        double variance = stddev.get(0, 0)[0] * stddev.get(0, 0)[0];
        ((byte[][]) output)[0][0] = (byte) Math.round(255 * Math.min(1.0, variance / SHARP_LAPLACIAN_VARIANCE));
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        Mat gray = grayInput((ByteBuffer) inputs[0]);
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        Mat mask = new Mat();
        double otsu = Imgproc.threshold(gray, mask, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        Imgproc.threshold(gray, mask, Math.max(otsu, MIN_FINGER_BRIGHTNESS), 255, Imgproc.THRESH_BINARY);
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(5, 5));
        Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_OPEN, kernel);
        Mat marker = new Mat();
        Imgproc.erode(mask, marker, kernel, new org.opencv.core.Point(-1, -1), 2);
        writeOutput(mask, (byte[][][][]) outputs.get(0));
        writeOutput(marker, (byte[][][][]) outputs.get(1));
    }

    private Mat grayInput(ByteBuffer input) {
        int height = inputShape[1];
        int width = inputShape[2];
        int channels = inputShape[3];
        byte[] pixels = new byte[height * width * channels];
        ByteBuffer view = input.duplicate();
        view.rewind();
        view.get(pixels);
        Mat image = new Mat(height, width, CvType.CV_8UC(channels));
        image.put(0, 0, pixels);
        if (channels == 1) {
            return image;
        }
        Mat gray = new Mat();
        Imgproc.cvtColor(image, gray, channels == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_RGB2GRAY);
        return gray;
    }

    private static void writeOutput(Mat image, byte[][][][] tensor) {
        Mat resized = new Mat();
        Imgproc.resize(image, resized, new Size(tensor[0][0].length, tensor[0].length), 0, 0, Imgproc.INTER_NEAREST);
        byte[] row = new byte[resized.cols()];
        for (int y = 0; y < resized.rows(); y++) {
            resized.get(y, 0, row);
            for (int x = 0; x < row.length; x++) {
                tensor[0][y][x][0] = row[x];
            }
        }
    }
}
