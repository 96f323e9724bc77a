package com.prisaren.motionsvideos;

public class Smv_Const {

    public static String facebook_Nativ = "YOUR_FB_NATIVE_AD_ID";
    public static String FB_BANNER_AD_PUB_ID = "YOUR_FB_BANNER_AD_ID";
    public static String PRIVACY_POLICY = "http://privacy-policy.example/policy.htm";
    public static boolean isActive_adMob = true;
    /* The cut song that the preview screen plays and adds, set by Smv_AudioActivity */
    public static String audioPreviewUri = "";
}
