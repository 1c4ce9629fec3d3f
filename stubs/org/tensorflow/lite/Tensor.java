// Stand-in for TFLite's Tensor: only the shape of the input.
package org.tensorflow.lite;

public class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
