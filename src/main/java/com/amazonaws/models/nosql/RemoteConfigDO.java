/*
 * Bean for a second DynamoDB table, read through the same mapper annotations and keyed by userId.
 * Each of its two other attributes is a map from a string key to a map of string pairs, and the
 * getters and setters simply hold whatever map the caller or the mapper passes in.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.Map;

@DynamoDBTable(tableName = "onyxcamerarelease-mobilehub-1699835068-RemoteConfig")

public class RemoteConfigDO {
    private String _userId;
    /**
     * Two-level map in which the outer key selects an entry and the inner map holds that entry's
     * name/value pairs as strings. The setter keeps the reference it is given, so later changes to
     * that map show up through the getter.
     */
    private Map<String, Map<String,String>> _buildModels;
    private Map<String, Map<String,String>> _licenseKeys;

    @DynamoDBAttribute(attributeName = "userId")
    @DynamoDBHashKey(attributeName = "userId")
    public String getUserId() {
        return _userId;
    }

    public void setUserId(final String _userId) {
        this._userId = _userId;
    }
    @DynamoDBAttribute(attributeName = "buildModels")
    public Map<String, Map<String,String>> getBuildModels() {
        return _buildModels;
    }

    public void setBuildModels(final Map<String, Map<String,String>> _buildModels) {
        this._buildModels = _buildModels;
    }
    @DynamoDBAttribute(attributeName = "licenseKeys")
    public Map<String, Map<String,String>> getLicenseKeys() {
        return _licenseKeys;
    }

    public void setLicenseKeys(final Map<String, Map<String,String>> _licenseKeys) {
        this._licenseKeys = _licenseKeys;
    }

}
