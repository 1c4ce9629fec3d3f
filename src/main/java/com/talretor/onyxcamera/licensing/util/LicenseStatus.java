package com.talretor.onyxcamera.licensing.util;

/**
 * The license_status values the license server answers with.
 */
public enum LicenseStatus {
    VALID
}
