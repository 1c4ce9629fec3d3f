/*
 * Lombok data holder pairing a capture's NFIQ metrics with a liveness confidence and a quality
 * metric. The no-argument constructor leaves an empty list and zeros.
 */
package com.talretor.onyxcamera.ui;

import com.talretor.onyx.NfiqMetrics;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CaptureMetrics {
    private List<NfiqMetrics> nfiqMetrics = new ArrayList<>();
    private double livenessConfidence = 0.0;
    private double qualityMetric = 0.0;

}
