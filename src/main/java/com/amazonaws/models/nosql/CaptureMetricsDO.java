/*
 * Maps one item of a DynamoDB table to a plain Java bean through the AWS mobile DynamoDB mapper
 * annotations. Each private field backs a getter, which is annotated with the attribute name, and
 * a plain setter. The mapper reads the annotated getters when saving and calls the setters when
 * loading, so every attribute needs both halves of its pair. userId is the hash key that
 * identifies the item, and the class holds no logic, so values pass through unchanged.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * The table name is a fixed constant in the annotation, so every instance of this class maps to
 * this one table.
 */
@DynamoDBTable(tableName = "onyxcamerarelease-mobilehub-1699835068-CaptureMetrics")

public class CaptureMetricsDO {
    /**
     * Hash key of the item, so it has to be set before the object is saved or used as a key for a
     * load.
     */
    private String _userId;
    private String _buildModel;
    private String _country;
    /**
     * createdAt and updatedAt are held as plain strings, and the class neither sets nor checks
     * their format, so the caller decides it.
     */
    private String _createdAt;
    /**
     * Numeric attributes use boxed Double, so an unset value stays null rather than defaulting to
     * 0.0 as a primitive field would.
     */
    private Double _cropFactor;
    private String _cropSize;
    private String _database;
    /**
     * Boxed Boolean gives three states: true, false, and null when never set.
     */
    private Boolean _matchSuccess;
    private Double _minLensFocusDist;
    private Double _nfiqScore;
    private String _onyxLicenseKey;
    /**
     * Stored as Double, so an int value is widened on the way in and read back as a Double; for
     * example, 23 comes back as 23.0.
     */
    private Double _sdkInt;
    private Boolean _thresholded;
    private String _uniqueUserId;
    private String _updatedAt;

    /**
     * The same getter carries both the attribute mapping and the hash-key marker, so the key is
     * stored under the attribute name userId.
     */
    @DynamoDBAttribute(attributeName = "userId")
    @DynamoDBHashKey(attributeName = "userId")
    public String getUserId() {
        return _userId;
    }

    /**
     * Setters store the value as given, with no copy or check, and the mapper calls them when it
     * builds an object from a loaded item.
     */
    public void setUserId(final String _userId) {
        this._userId = _userId;
    }
    @DynamoDBAttribute(attributeName = "buildModel")
    public String getBuildModel() {
        return _buildModel;
    }

    public void setBuildModel(final String _buildModel) {
        this._buildModel = _buildModel;
    }
    @DynamoDBAttribute(attributeName = "country")
    public String getCountry() {
        return _country;
    }

    public void setCountry(final String _country) {
        this._country = _country;
    }
    @DynamoDBAttribute(attributeName = "createdAt")
    public String getCreatedAt() {
        return _createdAt;
    }

    public void setCreatedAt(final String _createdAt) {
        this._createdAt = _createdAt;
    }
    @DynamoDBAttribute(attributeName = "cropFactor")
    public Double getCropFactor() {
        return _cropFactor;
    }

    public void setCropFactor(final Double _cropFactor) {
        this._cropFactor = _cropFactor;
    }
    @DynamoDBAttribute(attributeName = "cropSize")
    public String getCropSize() {
        return _cropSize;
    }

    public void setCropSize(final String _cropSize) {
        this._cropSize = _cropSize;
    }
    @DynamoDBAttribute(attributeName = "database")
    public String getDatabase() {
        return _database;
    }

    public void setDatabase(final String _database) {
        this._database = _database;
    }
    @DynamoDBAttribute(attributeName = "matchSuccess")
    public Boolean getMatchSuccess() {
        return _matchSuccess;
    }

    public void setMatchSuccess(final Boolean _matchSuccess) {
        this._matchSuccess = _matchSuccess;
    }
    @DynamoDBAttribute(attributeName = "minLensFocusDist")
    public Double getMinLensFocusDist() {
        return _minLensFocusDist;
    }

    public void setMinLensFocusDist(final Double _minLensFocusDist) {
        this._minLensFocusDist = _minLensFocusDist;
    }
    @DynamoDBAttribute(attributeName = "nfiqScore")
    public Double getNfiqScore() {
        return _nfiqScore;
    }

    public void setNfiqScore(final Double _nfiqScore) {
        this._nfiqScore = _nfiqScore;
    }
    @DynamoDBAttribute(attributeName = "onyxLicenseKey")
    public String getOnyxLicenseKey() {
        return _onyxLicenseKey;
    }

    public void setOnyxLicenseKey(final String _onyxLicenseKey) {
        this._onyxLicenseKey = _onyxLicenseKey;
    }
    @DynamoDBAttribute(attributeName = "sdkInt")
    public Double getSdkInt() {
        return _sdkInt;
    }

    public void setSdkInt(final Double _sdkInt) {
        this._sdkInt = _sdkInt;
    }
    @DynamoDBAttribute(attributeName = "thresholded")
    public Boolean getThresholded() {
        return _thresholded;
    }

    public void setThresholded(final Boolean _thresholded) {
        this._thresholded = _thresholded;
    }
    @DynamoDBAttribute(attributeName = "uniqueUserId")
    public String getUniqueUserId() {
        return _uniqueUserId;
    }

    public void setUniqueUserId(final String _uniqueUserId) {
        this._uniqueUserId = _uniqueUserId;
    }
    @DynamoDBAttribute(attributeName = "updatedAt")
    public String getUpdatedAt() {
        return _updatedAt;
    }

    public void setUpdatedAt(final String _updatedAt) {
        this._updatedAt = _updatedAt;
    }

}
