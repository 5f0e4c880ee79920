/*
 * Looks up the brand-name list and the alias list for a device type number by delegating to
 * BrandLists; types outside 0-3 and 6-11 get an empty array. IrCodeMatcher treats a brand's
 * position in getBrands as its row in the index table of the same type.
 */
package com.ws.up.frame.devices.ir;

public class BrandNameTable {

    /**
     * An unknown type returns a new empty array, so the matcher's lookups find no brand instead of
     * failing on null.
     */
    public static String[] getBrands(int typeId) {
        switch (typeId){
            case 0:
                return BrandLists.acBrands();
            case 1:
                return BrandLists.tvBrands();
            case 2:
                return BrandLists.iptvBrands();
            case 3:
                return BrandLists.tvBoxBrands();
            case 6:
                return BrandLists.pjtBrands();
            case 7:
                return BrandLists.dvdBrands();
            case 8:
                return BrandLists.type8Brands();
            case 9:
                return BrandLists.type9Brands();
            case 10:
                return BrandLists.type10Brands();
            case 11:
                return BrandLists.type11Brands();
            default:
                return new String[0];
        }
    }

    /**
     * Accepts exactly the type numbers getBrands does, with the same empty fallback.
     */
    public static String[] getAliases(int typeId) {
        switch (typeId){
            case 0:
                return BrandLists.acAliases();
            case 1:
                return BrandLists.tvAliases();
            case 2:
                return BrandLists.iptvAliases();
            case 3:
                return BrandLists.tvBoxAliases();
            case 6:
                return BrandLists.pjtAliases();
            case 7:
                return BrandLists.dvdAliases();
            case 8:
                return BrandLists.type8Aliases();
            case 9:
                return BrandLists.type9Aliases();
            case 10:
                return BrandLists.type10Aliases();
            case 11:
                return BrandLists.type11Aliases();
            default:
                return new String[0];
        }
    }

}
