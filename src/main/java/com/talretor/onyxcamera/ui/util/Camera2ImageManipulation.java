/*
 * Writes camera image bytes to files. dumpFile writes a byte array and turns any I/O failure into
 * a RuntimeException. ImageSaver, run as a task, copies the first plane of an Image to a file and
 * then closes the Image.
 */
package com.talretor.onyxcamera.ui.util;

import android.media.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Camera2ImageManipulation {

    private void saveRawYuv(byte[] data, int dataWidth, int textureViewWidth, int yRowStride, int yPixelStride, int uvRowStride, int uvPixelStride) {
        try {
            FileOutputStream ofstream = null;
            ofstream.write(data);
            ofstream.close();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Opening and writing fail with different messages, so the exception text shows which step
     * broke; the cause is kept.
     */
    private static void dumpFile(File fileName, byte[] data) {
        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(fileName);
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to create output file " + fileName, ioe);
        }
        // try-with-resources closes the stream after writing, also when write throws.
        try (FileOutputStream out = outStream) {
            out.write(data);
        } catch (IOException ioe) {
            throw new RuntimeException("failed writing data to file " + fileName, ioe);
        }
    }


    private static class ImageSaver implements Runnable {

        /**
         * The image to save
         */
        private final Image mImage;
        /**
         * The file we save the image into.
         */
        private final File mFile;

        public ImageSaver(Image image, File file) {
            mImage = image;
            mFile = file;
        }

        @Override
        public void run() {
            if (mImage != null) {
                // Only plane 0 is copied. For a JPEG image that plane holds the whole encoded
                // file, while the other planes of multi-plane formats are not written.
                ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                FileOutputStream output = null;
                try {
                    output = new FileOutputStream(mFile);
                    output.write(bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally frees the Image even if the write fails; a null image
                    // does nothing.
                    mImage.close();
                    if (null != output) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }

}
