// Stand-in for coreJNI, the JNI face of the maker's native fingerprint library, which can't be had
// here. It does the work in Java on OpenCV: native objects live in a table under their "pointers",
// Mats come and go by their native addresses as with the real library, and every answer is
// computed from the images given, as plainly as the callers need:
// - fingers are the bright regions of CaptureNet's mask that hold marker pixels, as rotated boxes
//   with an unknown tip;
// - preprocessing normalises the grey image, enhancement binarises its ridges;
// - NFIQ (1 best .. 5 poorest) grows poorer as the ridge gradients weaken;
// - WSQ bytes hold the grey pixels between WSQ's start and end markers;
// - templates and matching hand on to SourceAFIS, reading the grey image at 500 pixels per inch: a
//   template holds SourceAFIS's serialized template, or its ISO/IEC 19794-2 export, and a quality
//   from the same ridge measure as NFIQ; pyramidVerify gives SourceAFIS's score / 400, at most 1,
//   so that the library's threshold of 0.1 falls at SourceAFIS's usual threshold of 40.
package com.talretor.onyx;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

public class coreJNI {

    static {
        OpenCVLoader.initDebug();
    }

    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicLong nextPointer = new AtomicLong(1);

    private static final int LEFT_THUMB = 0;
    private static final int UNKNOWN_LOCATION = 10;
    private static final byte[] ISO_MAGIC = "FMR\0".getBytes(StandardCharsets.US_ASCII);

    private static long allocate(Object object) {
        long pointer = nextPointer.getAndIncrement();
        objects.put(pointer, object);
        return pointer;
    }

    @SuppressWarnings("unchecked")
    private static <T> T at(long pointer) {
        return (T) objects.get(pointer);
    }

    private static void free(long pointer) {
        objects.remove(pointer);
    }

    /** A Java view of a native Mat that this side does not own: it frees nothing when collected. */
    private static final class NativeMat extends Mat {
        NativeMat(long address) {
            super(address);
        }

        NativeMat() {
            super();
        }

        @Override
        protected void finalize() {
        }
    }

    private static Mat mat(long address) {
        return new NativeMat(address);
    }

    private static final class FingerData {
        final RotatedRect box;
        final Point tip;

        FingerData(RotatedRect box, Point tip) {
            this.box = box.clone();
            this.tip = tip.clone();
        }

        FingerData copy() {
            return new FingerData(box, tip);
        }

        boolean tipKnown() {
            return tip.x >= 0 && tip.y >= 0;
        }
    }

    private static final class TemplateData {
        byte[] data;
        int quality;
        int location;
        int nfiqScore;
        String customId;

        TemplateData(byte[] data, int quality, int location) {
            this.data = data.clone();
            this.quality = quality;
            this.location = location;
        }

        TemplateData copy() {
            TemplateData copy = new TemplateData(data, quality, location);
            copy.nfiqScore = nfiqScore;
            copy.customId = customId;
            return copy;
        }
    }

    /** A native vector: the pointers of the elements it owns. */
    private static final class Vector {
        final List<Long> elements = new ArrayList<>();
        final UnaryOperator<Object> copier;
        long capacity;

        Vector(UnaryOperator<Object> copier) {
            this.copier = copier;
        }
    }

    private static final UnaryOperator<Object> COPY_FINGER = finger -> ((FingerData) finger).copy();
    private static final UnaryOperator<Object> COPY_TEMPLATE = template -> ((TemplateData) template).copy();
    private static final UnaryOperator<Object> COPY_MAT = matrix -> ((Mat) matrix).clone();

    private static long newVector(UnaryOperator<Object> copier, long count, Object element) {
        Vector vector = new Vector(copier);
        for (long i = 0; i < count; i++) {
            vector.elements.add(allocate(copier.apply(element)));
        }
        vector.capacity = count;
        return allocate(vector);
    }

    private static long copyVector(long pointer) {
        Vector source = at(pointer);
        Vector vector = new Vector(source.copier);
        for (long element : source.elements) {
            vector.elements.add(allocate(source.copier.apply(at(element))));
        }
        vector.capacity = vector.elements.size();
        return allocate(vector);
    }

    private static long capacity(long pointer) {
        Vector vector = at(pointer);
        return Math.max(vector.capacity, vector.elements.size());
    }

    private static void reserve(long pointer, long count) {
        Vector vector = at(pointer);
        vector.capacity = Math.max(vector.capacity, count);
    }

    private static int size(long pointer) {
        return ((Vector) at(pointer)).elements.size();
    }

    private static void pushBack(long pointer, Object element) {
        Vector vector = at(pointer);
        vector.elements.add(allocate(vector.copier.apply(element)));
    }

    private static long element(long pointer, int index) {
        return ((Vector) at(pointer)).elements.get(index);
    }

    /** Puts a copy in place and hands the old element's pointer, and its ownership, back. */
    private static long replace(long pointer, int index, Object element) {
        Vector vector = at(pointer);
        return vector.elements.set(index, allocate(vector.copier.apply(element)));
    }

    private static void removeRange(long pointer, int fromIndex, int toIndex) {
        List<Long> removed = ((Vector) at(pointer)).elements.subList(fromIndex, toIndex);
        removed.forEach(coreJNI::free);
        removed.clear();
    }

    private static void deleteVector(long pointer) {
        removeRange(pointer, 0, size(pointer));
        free(pointer);
    }

    // Library

    public static void initOnyx() {
        OpenCVLoader.initDebug();
    }

    // Finger

    public static long new_Finger__SWIG_0() {
        return allocate(new FingerData(new RotatedRect(), new Point(-1, -1)));
    }

    public static long new_Finger__SWIG_1(RotatedRect rect, Point tip) {
        return allocate(new FingerData(rect, tip));
    }

    public static long new_Finger__SWIG_2(RotatedRect rect) {
        return allocate(new FingerData(rect, new Point(-1, -1)));
    }

    public static long new_Finger__SWIG_3(long pointer, Finger finger) {
        return allocate(((FingerData) at(pointer)).copy());
    }

    public static void delete_Finger(long pointer) {
        free(pointer);
    }

    public static boolean Finger_isValid(long pointer, Finger finger) {
        return ((FingerData) at(pointer)).box.size.area() > 0;
    }

    public static void Finger_drawFingerMask(long pointer, Finger finger, long matAddress) {
        Imgproc.fillConvexPoly(mat(matAddress), corners(((FingerData) at(pointer)).box, new Point(0, 0)), new Scalar(255));
    }

    public static Mat Finger_getBoundedFingerMask(long pointer, Finger finger, Size size) {
        Rect bounds = Finger_getClampedRect(pointer, finger, size);
        Mat mask = Mat.zeros(bounds.height, bounds.width, CvType.CV_8UC1);
        Imgproc.fillConvexPoly(mask, corners(((FingerData) at(pointer)).box, bounds.tl()), new Scalar(255));
        return mask;
    }

    private static MatOfPoint corners(RotatedRect box, Point origin) {
        Point[] points = new Point[4];
        box.points(points);
        for (Point point : points) {
            point.x -= origin.x;
            point.y -= origin.y;
        }
        return new MatOfPoint(points);
    }

    public static Rect Finger_getRect(long pointer, Finger finger) {
        return ((FingerData) at(pointer)).box.boundingRect();
    }

    public static Rect Finger_getClampedRect(long pointer, Finger finger, Size size) {
        Rect rect = Finger_getRect(pointer, finger);
        int left = Math.max(0, rect.x);
        int top = Math.max(0, rect.y);
        int right = Math.min((int) size.width, rect.x + rect.width);
        int bottom = Math.min((int) size.height, rect.y + rect.height);
        return new Rect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    public static float Finger_angle(long pointer, Finger finger) {
        return (float) ((FingerData) at(pointer)).box.angle;
    }

    public static Size Finger_size(long pointer, Finger finger) {
        return ((FingerData) at(pointer)).box.size.clone();
    }

    public static Point Finger_center(long pointer, Finger finger) {
        return ((FingerData) at(pointer)).box.center.clone();
    }

    public static Point Finger_tip(long pointer, Finger finger) {
        return ((FingerData) at(pointer)).tip.clone();
    }

    /** A finger whose tip lies left of its centre turns clockwise to stand upright. */
    public static boolean Finger_rotateClockwise(long pointer, Finger finger) {
        FingerData data = at(pointer);
        return data.tipKnown() && data.tip.x < data.box.center.x;
    }

    public static void Finger_scaleFinger(long pointer, Finger finger, float scale) {
        scale(at(pointer), scale);
    }

    private static void scale(FingerData data, float scale) {
        data.box.center.x *= scale;
        data.box.center.y *= scale;
        data.box.size.width *= scale;
        data.box.size.height *= scale;
        if (data.tipKnown()) {
            data.tip.x *= scale;
            data.tip.y *= scale;
        }
    }

    // FingerVector

    public static long new_FingerVector__SWIG_0() {
        return newVector(COPY_FINGER, 0, null);
    }

    public static long new_FingerVector__SWIG_1(long count) {
        return newVector(COPY_FINGER, count, new FingerData(new RotatedRect(), new Point(-1, -1)));
    }

    public static long new_FingerVector__SWIG_2(long pointer, FingerVector vector) {
        return copyVector(pointer);
    }

    public static void delete_FingerVector(long pointer) {
        deleteVector(pointer);
    }

    public static long FingerVector_capacity(long pointer, FingerVector vector) {
        return capacity(pointer);
    }

    public static void FingerVector_reserve(long pointer, FingerVector vector, long count) {
        reserve(pointer, count);
    }

    public static boolean FingerVector_isEmpty(long pointer, FingerVector vector) {
        return size(pointer) == 0;
    }

    public static void FingerVector_clear(long pointer, FingerVector vector) {
        removeRange(pointer, 0, size(pointer));
    }

    public static void FingerVector_push_back(long pointer, FingerVector vector, long fingerPointer, Finger finger) {
        pushBack(pointer, at(fingerPointer));
    }

    public static long FingerVector_get(long pointer, FingerVector vector, int index) {
        return element(pointer, index);
    }

    public static long FingerVector_set(long pointer, FingerVector vector, int index, long fingerPointer, Finger finger) {
        return replace(pointer, index, at(fingerPointer));
    }

    public static int FingerVector_size(long pointer, FingerVector vector) {
        return size(pointer);
    }

    public static void FingerVector_removeRange(long pointer, FingerVector vector, int fromIndex, int toIndex) {
        removeRange(pointer, fromIndex, toIndex);
    }

    // MatVector

    public static long new_MatVector__SWIG_0() {
        return newVector(COPY_MAT, 0, null);
    }

    public static long new_MatVector__SWIG_1(long count) {
        return newVector(COPY_MAT, count, new Mat());
    }

    public static long new_MatVector__SWIG_2(long pointer, MatVector vector) {
        return copyVector(pointer);
    }

    public static void delete_MatVector(long pointer) {
        deleteVector(pointer);
    }

    public static long MatVector_capacity(long pointer, MatVector vector) {
        return capacity(pointer);
    }

    public static void MatVector_reserve(long pointer, MatVector vector, long count) {
        reserve(pointer, count);
    }

    public static boolean MatVector_isEmpty(long pointer, MatVector vector) {
        return size(pointer) == 0;
    }

    public static void MatVector_clear(long pointer, MatVector vector) {
        removeRange(pointer, 0, size(pointer));
    }

    public static void MatVector_push_back(long pointer, MatVector vector, long matAddress) {
        pushBack(pointer, mat(matAddress));
    }

    /** A copy whose native Mat the caller's new Mat(address) takes over. */
    public static long MatVector_get(long pointer, MatVector vector, int index) {
        Mat copy = new NativeMat();
        ((Mat) at(element(pointer, index))).copyTo(copy);
        return copy.nativeObj;
    }

    public static Mat MatVector_set(long pointer, MatVector vector, int index, long matAddress) {
        long old = replace(pointer, index, mat(matAddress));
        Mat previous = at(old);
        free(old);
        return previous;
    }

    public static int MatVector_size(long pointer, MatVector vector) {
        return size(pointer);
    }

    public static void MatVector_removeRange(long pointer, MatVector vector, int fromIndex, int toIndex) {
        removeRange(pointer, fromIndex, toIndex);
    }

    // FingerprintTemplate

    public static int FingerprintTemplate_LEFT_THUMB_get() {
        return LEFT_THUMB;
    }

    public static long new_FingerprintTemplate__SWIG_0() {
        return allocate(new TemplateData(new byte[0], 0, UNKNOWN_LOCATION));
    }

    public static long new_FingerprintTemplate__SWIG_1(byte[] data, int quality, int location) {
        return allocate(new TemplateData(data, quality, location));
    }

    public static long new_FingerprintTemplate__SWIG_2(byte[] data, int quality) {
        return allocate(new TemplateData(data, quality, UNKNOWN_LOCATION));
    }

    public static long new_FingerprintTemplate__SWIG_3(long pointer, FingerprintTemplate template) {
        return allocate(((TemplateData) at(pointer)).copy());
    }

    public static void delete_FingerprintTemplate(long pointer) {
        free(pointer);
    }

    public static byte[] FingerprintTemplate_getData(long pointer, FingerprintTemplate template) {
        return ((TemplateData) at(pointer)).data.clone();
    }

    public static int FingerprintTemplate_getFingerLocation(long pointer, FingerprintTemplate template) {
        return ((TemplateData) at(pointer)).location;
    }

    public static void FingerprintTemplate_setFingerLocation(long pointer, FingerprintTemplate template, int location) {
        ((TemplateData) at(pointer)).location = location;
    }

    public static int FingerprintTemplate_getQuality(long pointer, FingerprintTemplate template) {
        return ((TemplateData) at(pointer)).quality;
    }

    public static boolean FingerprintTemplate_isEmpty(long pointer, FingerprintTemplate template) {
        return ((TemplateData) at(pointer)).data.length == 0;
    }

    public static int FingerprintTemplate_getNfiqScore(long pointer, FingerprintTemplate template) {
        return ((TemplateData) at(pointer)).nfiqScore;
    }

    public static void FingerprintTemplate_setNfiqScore(long pointer, FingerprintTemplate template, int nfiqScore) {
        ((TemplateData) at(pointer)).nfiqScore = nfiqScore;
    }

    public static String FingerprintTemplate_getCustomId(long pointer, FingerprintTemplate template) {
        return ((TemplateData) at(pointer)).customId;
    }

    public static void FingerprintTemplate_setCustomId(long pointer, FingerprintTemplate template, String customId) {
        ((TemplateData) at(pointer)).customId = customId;
    }

    // FingerprintTemplateVector

    public static long new_FingerprintTemplateVector__SWIG_0() {
        return newVector(COPY_TEMPLATE, 0, null);
    }

    public static long new_FingerprintTemplateVector__SWIG_1(long count) {
        return newVector(COPY_TEMPLATE, count, new TemplateData(new byte[0], 0, UNKNOWN_LOCATION));
    }

    public static long new_FingerprintTemplateVector__SWIG_2(long pointer, FingerprintTemplateVector vector) {
        return copyVector(pointer);
    }

    public static void delete_FingerprintTemplateVector(long pointer) {
        deleteVector(pointer);
    }

    public static long FingerprintTemplateVector_capacity(long pointer, FingerprintTemplateVector vector) {
        return capacity(pointer);
    }

    public static void FingerprintTemplateVector_reserve(long pointer, FingerprintTemplateVector vector, long count) {
        reserve(pointer, count);
    }

    public static boolean FingerprintTemplateVector_isEmpty(long pointer, FingerprintTemplateVector vector) {
        return size(pointer) == 0;
    }

    public static void FingerprintTemplateVector_clear(long pointer, FingerprintTemplateVector vector) {
        removeRange(pointer, 0, size(pointer));
    }

    public static void FingerprintTemplateVector_push_back(long pointer, FingerprintTemplateVector vector, long templatePointer, FingerprintTemplate template) {
        pushBack(pointer, at(templatePointer));
    }

    public static long FingerprintTemplateVector_get(long pointer, FingerprintTemplateVector vector, int index) {
        return element(pointer, index);
    }

    public static long FingerprintTemplateVector_set(long pointer, FingerprintTemplateVector vector, int index, long templatePointer, FingerprintTemplate template) {
        return replace(pointer, index, at(templatePointer));
    }

    public static int FingerprintTemplateVector_size(long pointer, FingerprintTemplateVector vector) {
        return size(pointer);
    }

    public static void FingerprintTemplateVector_removeRange(long pointer, FingerprintTemplateVector vector, int fromIndex, int toIndex) {
        removeRange(pointer, fromIndex, toIndex);
    }

    // NfiqMetrics

    public static int NfiqMetrics_getNfiqScore(long pointer, NfiqMetrics metrics) {
        return (Integer) at(pointer);
    }

    public static void delete_NfiqMetrics(long pointer) {
        free(pointer);
    }

    // Image functions

    private static Mat gray(Mat image) {
        if (image.channels() == 1) {
            return image;
        }
        Mat gray = new Mat();
        Imgproc.cvtColor(image, gray, image.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_RGB2GRAY);
        return gray;
    }

    public static long findFingers(long imageAddress, long maskAddress, long markerAddress, float threshold) {
        Mat mask = new Mat();
        Imgproc.threshold(mat(maskAddress), mask, threshold * 255, 255, Imgproc.THRESH_BINARY);
        Mat marker = new Mat();
        Imgproc.threshold(mat(markerAddress), marker, threshold * 255, 255, Imgproc.THRESH_BINARY);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(mask, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        double minimumArea = 0.01 * mask.total();
        List<RotatedRect> boxes = new ArrayList<>();
        for (MatOfPoint contour : contours) {
            Rect bounds = Imgproc.boundingRect(contour);
            if (Imgproc.contourArea(contour) >= minimumArea && Core.countNonZero(new Mat(marker, bounds)) > 0) {
                boxes.add(Imgproc.minAreaRect(new MatOfPoint2f(contour.toArray())));
            }
        }
        boxes.sort(Comparator.comparingDouble(box -> box.center.x));
        long vector = new_FingerVector__SWIG_0();
        for (RotatedRect box : boxes) {
            pushBack(vector, new FingerData(box, new Point(-1, -1)));
        }
        return vector;
    }

    /**
     * Reads the ridge period along the middle row; ridges lie about 1/55 inch apart. Fewer than
     * four ridges across gives -1.
     */
    public static double findPixelsPerInch(long grayAddress) {
        Mat gray = gray(mat(grayAddress));
        Mat row = new Mat();
        Imgproc.GaussianBlur(gray.row(gray.rows() / 2), row, new Size(5, 1), 0);
        double[] values = new double[row.cols()];
        for (int x = 0; x < values.length; x++) {
            values[x] = row.get(0, x)[0];
        }
        double mean = Arrays.stream(values).average().orElse(0);
        int crossings = 0;
        for (int x = 1; x < values.length; x++) {
            if ((values[x - 1] - mean) * (values[x] - mean) < 0) {
                crossings++;
            }
        }
        if (crossings < 8) {
            return -1;
        }
        double ridgePeriod = 2.0 * values.length / crossings;
        return ridgePeriod * 55.0;
    }

    public static void extractSlapImage(long imageAddress, long vectorPointer, FingerVector vector, float scale, long slapAddress) {
        Mat image = mat(imageAddress);
        int left = image.cols();
        int top = image.rows();
        int right = 0;
        int bottom = 0;
        for (long element : ((Vector) at(vectorPointer)).elements) {
            FingerData finger = ((FingerData) at(element)).copy();
            scale(finger, scale);
            Rect bounds = finger.box.boundingRect();
            left = Math.min(left, Math.max(0, bounds.x));
            top = Math.min(top, Math.max(0, bounds.y));
            right = Math.max(right, Math.min(image.cols(), bounds.x + bounds.width));
            bottom = Math.max(bottom, Math.min(image.rows(), bounds.y + bounds.height));
        }
        new Mat(image, new Rect(left, top, right - left, bottom - top)).copyTo(mat(slapAddress));
    }

    public static byte[] matToWsq__SWIG_0(long imageAddress) {
        return matToWsq__SWIG_1(imageAddress, "", 500);
    }

    /**
     * Unlike a WSQ encoder, which writes wavelet-compressed data in marked segments, this stub
     * stores uncompressed grey bytes. After the start marker come the comment (as
     * DataOutputStream's length-prefixed modified UTF-8) and the big-endian width, height and
     * pixels per inch, then the pixels and the end marker. A WSQ decoder cannot read the result.
     */
    public static byte[] matToWsq__SWIG_1(long imageAddress, String comment, int pixelsPerInch) {
        Mat gray = gray(mat(imageAddress));
        byte[] pixels = new byte[(int) gray.total()];
        gray.get(0, 0, pixels);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeShort(0xFFA0);
            out.writeUTF(comment);
            out.writeInt(gray.cols());
            out.writeInt(gray.rows());
            out.writeInt(pixelsPerInch);
            out.write(pixels);
            out.writeShort(0xFFA1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static void preprocessFingerprint(long srcAddress, long dstAddress) {
        Core.normalize(gray(mat(srcAddress)), mat(dstAddress), 0, 255, Core.NORM_MINMAX, CvType.CV_8U);
    }

    /**
     * Turns the crop about its centre so the finger's long axis stands upright, a quarter turn
     * clockwise or anticlockwise past the axis as asked, keeping the whole turned image.
     */
    public static void axisAlign(long srcAddress, long dstAddress, long fingerPointer, Finger finger, boolean rotateClockwise, int interpolation) {
        Mat src = mat(srcAddress);
        RotatedRect box = ((FingerData) at(fingerPointer)).box;
        double axisAngle = box.size.width >= box.size.height ? box.angle : box.angle + 90;
        double angle = axisAngle + (rotateClockwise ? -90 : 90);
        Point centre = new Point(src.cols() / 2.0, src.rows() / 2.0);
        Mat rotation = Imgproc.getRotationMatrix2D(centre, angle, 1.0);
        double cos = Math.abs(Math.cos(Math.toRadians(angle)));
        double sin = Math.abs(Math.sin(Math.toRadians(angle)));
        Size turned = new Size(Math.round(src.cols() * cos + src.rows() * sin), Math.round(src.cols() * sin + src.rows() * cos));
        rotation.put(0, 2, rotation.get(0, 2)[0] + turned.width / 2 - centre.x);
        rotation.put(1, 2, rotation.get(1, 2)[0] + turned.height / 2 - centre.y);
        Imgproc.warpAffine(src, mat(dstAddress), rotation, turned, interpolation, Core.BORDER_CONSTANT, Scalar.all(0));
    }

    /**
     * From the mean ridge gradient, scaled to 500 pixels per inch: strong, sharp ridges give 1,
     * faint or missing ones 5.
     */
    public static long computeNfiq(long fingerprintAddress, int pixelsPerInch) {
        double strength = ridgeStrength(mat(fingerprintAddress), pixelsPerInch);
        double[] limits = {120, 80, 40, 15};
        int score = 1;
        while (score <= limits.length && strength < limits[score - 1]) {
            score++;
        }
        return allocate(score);
    }

    /** The mean ridge gradient, scaled to 500 pixels per inch. */
    private static double ridgeStrength(Mat image, int pixelsPerInch) {
        Mat gray = gray(image);
        Mat gradientX = new Mat();
        Mat gradientY = new Mat();
        Imgproc.Sobel(gray, gradientX, CvType.CV_32F, 1, 0);
        Imgproc.Sobel(gray, gradientY, CvType.CV_32F, 0, 1);
        Mat magnitude = new Mat();
        Core.magnitude(gradientX, gradientY, magnitude);
        return Core.mean(magnitude).val[0] * pixelsPerInch / 500.0;
    }

    public static void enhanceFingerprint(long srcAddress, long rgbAddress, long grayAddress) {
        Mat gray = mat(grayAddress);
        Imgproc.GaussianBlur(gray(mat(srcAddress)), gray, new Size(3, 3), 0);
        Imgproc.adaptiveThreshold(gray, gray, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, 0);
        Imgproc.cvtColor(gray, mat(rgbAddress), Imgproc.COLOR_GRAY2RGB);
    }

    public static long generateFingerprintTemplate(long fingerprintAddress) {
        Mat image = gray(mat(fingerprintAddress));
        return allocate(new TemplateData(sourceAfisTemplate(image).toByteArray(), templateQuality(image), UNKNOWN_LOCATION));
    }

    public static long generateIsoFingerprintTemplate(long fingerprintAddress) {
        Mat image = gray(mat(fingerprintAddress));
        byte[] iso = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, sourceAfisTemplate(image));
        return allocate(new TemplateData(iso, templateQuality(image), UNKNOWN_LOCATION));
    }

    private static com.machinezoo.sourceafis.FingerprintTemplate sourceAfisTemplate(Mat image) {
        Mat gray = gray(image);
        byte[] pixels = new byte[(int) gray.total()];
        gray.get(0, 0, pixels);
        return new com.machinezoo.sourceafis.FingerprintTemplate(
                new FingerprintImage(gray.cols(), gray.rows(), pixels, new FingerprintImageOptions().dpi(500)));
    }

    /** 0..100, reaching 100 where the ridges are strong enough for NFIQ's best score. */
    private static int templateQuality(Mat image) {
        return (int) Math.min(100, Math.round(ridgeStrength(image, 500) * 100 / 120));
    }

    public static float pyramidVerify(long templatePointer, FingerprintTemplate template, long probeAddress) {
        byte[] data = ((TemplateData) at(templatePointer)).data;
        boolean iso = data.length > ISO_MAGIC.length && Arrays.equals(Arrays.copyOf(data, ISO_MAGIC.length), ISO_MAGIC);
        com.machinezoo.sourceafis.FingerprintTemplate reference = iso
                ? FingerprintCompatibility.importTemplate(data) : new com.machinezoo.sourceafis.FingerprintTemplate(data);
        double score = new FingerprintMatcher(reference).match(sourceAfisTemplate(mat(probeAddress)));
        return (float) Math.min(1, score / 400);
    }
}
