package com.evmenia.tp08a53;

/**
 * Constant names must match MES model names with '-' turned into '_'. getType is used as the test
 * module id.
 */
public enum Model {
    ;

    private String mModel;
    private int mType;

    Model(String model, int type) {
        mModel = model;
        mType = type;
    }

    public String getModel() {
        return mModel;
    }

    public int getType() {
        return mType;
    }
}
