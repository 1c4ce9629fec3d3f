package com.talretor.onyxcamera.tracking;

import android.content.Context;
import android.util.TimingLogger;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import timber.log.Timber;

/**
 * Wrapper class for the capture net model that hides implementation details.
 */
public class CaptureNet extends AbstractInferenceEngine {

  private final static int OUTPUT_DEPTH = 1;

  private final byte[][][][] maskTensor;
  private final byte[][][][] markerTensor;
  private static final String TAG = "CaptureNet";

  public CaptureNet(ByteBuffer capturenetFlatBuffer) {
    super(capturenetFlatBuffer);
    // Both output tensors are allocated once, shaped [batch][width][height][1], and overwritten by
    // every inference run.
    maskTensor =
        new byte[getBatchSize()][getImageWidth()][getImageHeight()][OUTPUT_DEPTH];
    markerTensor =
        new byte[getBatchSize()][getImageWidth()][getImageHeight()][OUTPUT_DEPTH];

    Timber.d("Created CaptureNet.");
  }

  /**
   * Reads in and parses the JSON labels file from a raw resource.
   * @param context context used to access resources
   * @param resourceID raw resource id of the labels file
   * @return map parsed from the labels JSON
   * @throws IOException thrown when the resource cannot be read.
   */
  private HashMap<String, Object> loadLabels(Context context, int resourceID) throws IOException {
    InputStream labelsFile = (context.getResources().openRawResource(resourceID));
    String labelsJSON = inputStreamToString(labelsFile);
    Gson gson = new Gson();
    // Gson parses into a raw HashMap, so JSON numbers come back as Double.
    return gson.fromJson(labelsJSON, HashMap.class);
  }

  /**
   * Converts InputStream to a string for parsing json
   * @param is inputStream to translate
   * @return a string representation of inputStream
   * @throws IOException thrown when the stream cannot be read.
   */
  private String inputStreamToString(InputStream is) throws IOException {
    StringBuilder sb = new StringBuilder();
    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    int c;
    while ((c = br.read()) != -1) {
      sb.append((char) c);
    }
    return sb.toString();
  }

  /**
   * Runs the inference engine on the loaded model and image.
   * @return map holding the "maskOutput" and "markerOutput" Mats
   */
  @Override
  public Map<String, Object> runInferenceHandler() {
    TimingLogger timings = new TimingLogger(TAG, "runInference");

    timings.addSplit("matToByteBufferPixels");
    Object[] inputData = { imageData };

    final Map<Integer, Object> outputs = new HashMap<>();
    // Keys are model output indices: 0 fills the mask tensor and 1 the marker tensor.
    outputs.put(0, maskTensor);
    outputs.put(1, markerTensor);

    getInterpreter().runForMultipleInputsOutputs(inputData, outputs);

    timings.addSplit("runForMultipleInputsOutputs");
    timings.dumpToLog();

    // sliceOutImage copies into a new buffer, so these Mats keep their values when the tensors are
    // reused.
    Map<String, Object> result = new HashMap<String, Object>() {{
      put("maskOutput", sliceOutImage(maskTensor));
      put("markerOutput", sliceOutImage(markerTensor));
    }};

    return result;
  }

  /**
   * Copies batch 0, channel 0 of a tensor into a single-channel 8-bit Mat, and the second
   * dimension becomes rows. Example: a 1x256x256x1 tensor gives a 256x256 Mat backed by 65536
   * bytes.
   */
  private Mat sliceOutImage(byte[][][][] data) {
    int rows = data[0].length;
    int cols = data[0][0].length;
    ByteBuffer buffer = ByteBuffer.allocateDirect(rows * cols);
    for (int row = 0; row < rows; row++)
      for (int col = 0; col < cols; col++)
        buffer.put(data[0][row][col][0]);
    return new Mat(rows, cols, CvType.CV_8UC1, buffer);
  }

}
