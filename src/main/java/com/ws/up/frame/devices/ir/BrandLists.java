/*
 * The IR remote brand names and model names per device type that BrandNameTable hands to the
 * brand and model pickers: air conditioner, TV, IPTV box, TV box, projector, DVD player, camera
 * (8), audio (9), heater (10) and light (11) remotes. Each call returns a fresh copy, so a caller may sort it.
 */
package com.ws.up.frame.devices.ir;

class BrandLists {
    private static final String[] AC = {"Gree", "Midea", "Haier", "Daikin", "Mitsubishi", "Panasonic",
            "LG", "Samsung", "Hitachi", "Toshiba", "Fujitsu", "Sharp"};
    private static final String[] TV = {"Samsung", "LG", "Sony", "Panasonic", "Philips", "Sharp", "TCL",
            "Hisense", "Toshiba", "Skyworth"};
    private static final String[] IPTV = {"Huawei", "ZTE", "FiberHome"};
    private static final String[] TV_BOX = {"Xiaomi", "Apple", "Roku", "Amazon", "Huawei"};
    private static final String[] PJT = {"Epson", "BenQ", "Optoma", "ViewSonic", "Sony"};
    private static final String[] DVD = {"Sony", "Philips", "Panasonic", "Pioneer", "Samsung"};
    private static final String[] HEATER = {"Midea", "Gree", "Dyson", "Panasonic"};
    private static final String[] AUDIO = {"Sony", "Yamaha", "Bose", "Philips"};
    private static final String[] CAMERA = {"Canon", "Nikon", "Sony"};
    private static final String[] LIGHT = {"Philips", "Opple", "Panasonic"};
    private static final String[] MODELS = {"Model 1", "Model 2", "Model 3", "Model 4", "Model 5"};

    static String[] acBrands() { return AC.clone(); }
    static String[] tvBrands() { return TV.clone(); }
    static String[] iptvBrands() { return IPTV.clone(); }
    static String[] tvBoxBrands() { return TV_BOX.clone(); }
    static String[] pjtBrands() { return PJT.clone(); }
    static String[] dvdBrands() { return DVD.clone(); }
    static String[] type8Brands() { return CAMERA.clone(); }
    static String[] type9Brands() { return AUDIO.clone(); }
    static String[] type10Brands() { return HEATER.clone(); }
    static String[] type11Brands() { return LIGHT.clone(); }

    static String[] acAliases() { return MODELS.clone(); }
    static String[] tvAliases() { return MODELS.clone(); }
    static String[] iptvAliases() { return MODELS.clone(); }
    static String[] tvBoxAliases() { return MODELS.clone(); }
    static String[] pjtAliases() { return MODELS.clone(); }
    static String[] dvdAliases() { return MODELS.clone(); }
    static String[] type8Aliases() { return MODELS.clone(); }
    static String[] type9Aliases() { return MODELS.clone(); }
    static String[] type10Aliases() { return MODELS.clone(); }
    static String[] type11Aliases() { return MODELS.clone(); }
}
