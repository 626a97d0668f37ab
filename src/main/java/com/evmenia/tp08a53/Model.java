package com.evmenia.tp08a53;

/**
 * Constant names must match MES model names with '-' turned into '_'. getType is used as the test
 * module id. The ordinal is the stored model value (Constants.TP08A53_2GB_B, TP08A53_2GB_NW_B).
 */
public enum Model {
    TP08A53_2GB_B("TP08A53-2GB-B", Constants.SYSTEM_TEST_MODULE),
    TP08A53_2GB_NW_B("TP08A53-2GB-NW-B", Constants.SYSTEM_TEST_MODULE);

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
