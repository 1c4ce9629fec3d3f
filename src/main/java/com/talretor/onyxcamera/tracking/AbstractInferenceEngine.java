package com.talretor.onyxcamera.tracking;

import android.app.Activity;

import org.opencv.core.Mat;
import org.tensorflow.lite.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Owns a TFLite interpreter for one model. The input shape [batch, height, width, channels] is
 * read from the model, and each image is copied as bytes into imageData before the subclass runs
 * the model.
 */
public abstract class AbstractInferenceEngine implements InferenceEngine {

  private final Interpreter interpreter;
  private final int batchSize;
  private final int imageHeight;
  private final int imageWidth;
  private final int channels;
  protected final ByteBuffer imageData;

  public AbstractInferenceEngine(ByteBuffer modelBuffer) {
    interpreter = new Interpreter(modelBuffer);
    int[] shape = interpreter.getInputTensor(0).shape();
    batchSize = shape[0];
    imageHeight = shape[1];
    imageWidth = shape[2];
    channels = shape[3];
    imageData = ByteBuffer.allocateDirect(batchSize * imageHeight * imageWidth * channels);
    imageData.order(ByteOrder.nativeOrder());
  }

  /**
   * Reads a raw resource model into a direct buffer, as the interpreter takes it.
   */
  public static ByteBuffer loadModelFile(Activity activity, int modelResourceId) throws IOException {
    try (InputStream inputStream = activity.getResources().openRawResource(modelResourceId)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      for (int read; (read = inputStream.read(chunk)) != -1; ) {
        bytes.write(chunk, 0, read);
      }
      ByteBuffer modelBuffer = ByteBuffer.allocateDirect(bytes.size());
      modelBuffer.put(bytes.toByteArray());
      modelBuffer.rewind();
      return modelBuffer;
    }
  }

  @Override
  public synchronized Map<String, Object> runInference(Mat image) {
    // The callers bring the image at the model's size.
    byte[] pixels = new byte[(int) (image.total() * image.channels())];
    image.get(0, 0, pixels);
    imageData.rewind();
    imageData.put(pixels);
    imageData.rewind();
    return runInferenceHandler();
  }

  protected abstract Map<String, Object> runInferenceHandler();

  @Override
  public boolean isValid() {
    return interpreter != null;
  }

  public Interpreter getInterpreter() {
    return interpreter;
  }

  public int getBatchSize() {
    return batchSize;
  }

  @Override
  public int getImageWidth() {
    return imageWidth;
  }

  @Override
  public int getImageHeight() {
    return imageHeight;
  }
}
