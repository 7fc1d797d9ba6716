package io.dcloud.feature.uniapp.common;

/** Stand-in for the uni-app runtime's native module base: the runtime sets mUniSDKInstance. */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
