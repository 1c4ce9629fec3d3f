/*
 * Runs the quality model on the image data into a one-byte output and reports it as qualityOutput,
 * scaled to the range 0.0 through 1.0.
 */
package com.talretor.onyxcamera.tracking;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper class for QualityNet, hides implementation details.
 */
public class QualityNet extends AbstractInferenceEngine {

  public QualityNet(ByteBuffer qualityNetFlatBuffer) { super(qualityNetFlatBuffer); }

  @Override
  protected Map<String, Object> runInferenceHandler() {
    byte[][] qualityNetOutput = new byte[1][1];
    getInterpreter().run(imageData, qualityNetOutput);

    Map<String, Object> result = new HashMap<String, Object>() {{
      // Masking with 0xFF reads the byte as unsigned, so 255 maps to 1.0 and 128 to about 0.502.
      put("qualityOutput", (qualityNetOutput[0][0] & 0xFF) / 255.0);
    }};

    return result;
  }
}
