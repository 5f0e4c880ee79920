/*
 * Finds which stored remote codes match a captured IR signal. matchRemote decodes the bytes with
 * RleDecoder, renders them as lowercase hex and scans the asset file for the device type line by
 * line; type 0 goes to matchBrandCodes, which grades candidates in three stages. Hits become code
 * indexes through the provider's index table, and each index is returned with the brands whose
 * rows contain it. All working state is local to a call.
 */
package com.ws.up.frame.devices.ir;

import com.ws.up.base.protocol.RleDecoder;
import com.ws.utils.FileUtils;
import com.ws.utils.HexCodec;
import com.ws.utils.UnsignedConversions.IntRef;
import com.ws.utils.UnsignedConversions.ObjectRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public class IrCodeMatcher {
    /**
     * Picks the asset file to scan; type 1 and unlisted numbers fall back to "tv".
     */
    private String deviceTypeName(int deviceTypeId){
        switch (deviceTypeId){
            case 0:return "ac";
            case 2:return "iptv";
            case 3:return "tvbox";
            case 6:return "pjt";
            case 7:return "dvd";
        }
        return "tv";
    }

    /**
     * Returns the text between the first run of four or more 'f' characters and the next 'f', or
     * the end; e.g. "00ffff12abf3" gives "12ab". Without such a run it returns "01", which
     * matchRemote skips for asset lines.
     */
    private String extractPayload(String full){
        String payload = full;
        Matcher matcher = Pattern.compile("f{4,}").matcher(full);
        if (!matcher.find())
            payload = "01";
        else {
            String sync = matcher.group();
            int codeStart = full.indexOf(sync) + sync.length();
            int codeEnd = full.indexOf("f", codeStart);
            if (codeEnd == -1) codeEnd = full.length();
            payload = full.substring(codeStart, codeEnd);
        }
        return payload;
    }

    /**
     * For each code index, every row of the type-0 index table that holds it among its codes (after
     * the count in column 0) adds that row's brand, since rows line up with
     * BrandNameTable.getBrands(0); an index found in no row yields no entry.
     */
    private ArrayList<MatchedKey> buildResults(ArrayList<Integer> intList){
        ArrayList<MatchedKey> matchedKeys = new ArrayList<>();

        int[][] codeDisplayIndexTable = RemoteKeyMaps.codeProvider.getIndexTable(0, 0);
        String[] brands = BrandNameTable.getBrands(0);

        for (Integer i: intList){
            MatchedKey matchedKey;

            for (int y = 0; y < codeDisplayIndexTable.length; y ++){
                for (int x = 1 ; x < codeDisplayIndexTable[y].length; x ++){
                    if (codeDisplayIndexTable[y][x] == i){
                        matchedKey = new MatchedKey(i);
                        // Equality is by index only, so later rows extend the existing entry.
                        if (matchedKeys.contains(matchedKey)){
                            matchedKey = matchedKeys.get(matchedKeys.indexOf(matchedKey));
                        } else {
                            matchedKeys.add(matchedKey);
                        }
                        if (y < brands.length) {
                            if (!matchedKey.brands.contains(brands[y]))
                                matchedKey.brands.add(brands[y]);
                        }
                        break;
                    }
                }
            }
        }
        return matchedKeys;
    }

    public static byte[] decodePayload(byte[] payload){
        return RleDecoder.decode(payload);
    }



    /**
     * Three stages, each requiring the one before: the first 8 hex characters equal, the byte sums
     * before the f run within 30%, and every character from the run's start to codeEnd - 1 equal.
     * Captures under 8 hex characters or without an f run return SMALLER.
     */
    private MatchResult matchBrandCodes(byte[] codes){
        byte[] usable = decodePayload(codes);
        String full = HexCodec.toHexString(usable).toLowerCase();

        if (full.length() < 8) return new MatchResult(ErrorCodes.SMALLER, new ArrayList<>());
        Matcher matcher = Pattern.compile("f{4,}").matcher(full);
        if (!matcher.find()) return new MatchResult(ErrorCodes.SMALLER, new ArrayList<>());
        String sync = matcher.group();
        int syncStart = full.indexOf(sync);
        // This is the run's last 'f', and at least one character must follow it.
        int codeStart = syncStart + sync.length() - 1;
        if (codeStart >= full.length() - 1) return new MatchResult(ErrorCodes.SMALLER, new ArrayList<>());
        // An AtomicInteger lets the value change after creation while the lambda captures an
        // effectively final reference.
        AtomicInteger codeEnd = new AtomicInteger(full.indexOf("f", codeStart + 1));
        if (codeEnd.intValue() == -1) codeEnd.set(full.length());

        char[] codeArray = full.toCharArray();

        HashSet<Integer> frontMatches = new HashSet<>();
        HashSet<Integer> parityMatches = new HashSet<>();
        HashSet<Integer> middleMatches = new HashSet<>();

        ArrayList<CandidateScore> scores = new ArrayList<>();

        FileUtils.readAssetLines(deviceTypeName(0), line -> {
            String candidate = line.replaceAll(" ", "");

            if (!candidate.startsWith("{") || !candidate.endsWith("/")) return true;

            String payload = candidate.toLowerCase().substring(candidate.indexOf("{") + 1, candidate.lastIndexOf("}"));

            // Needing at least codeEnd characters keeps every later index read inside the
            // candidate.
            if (payload.length() < 8 || payload.length() < codeEnd.intValue()) return true;

            char[] payloadArray = payload.toCharArray();

            // `Compare front`
            for (int i = 0; i < 8; i ++) {
                if (Character.toLowerCase(codeArray[i]) != Character.toLowerCase(payloadArray[i])) {
                    return true;
                }
            }

            int index = Integer.parseInt(candidate.replaceAll(" ", "").substring(candidate.indexOf("/*") + 2, candidate.indexOf("*/")));
            frontMatches.add(index);

            // `Compare parity`
            int inputChecksum = 0;
            int payloadChecksum = 0;
            for (int i = 8; i < syncStart; i += 2) {
                int input = Integer.parseInt(codeArray[i] + "" + codeArray[i + 1], 16);
                int data = Integer.parseInt(payloadArray[i] + "" + payloadArray[i + 1], 16);
                inputChecksum += input;
                payloadChecksum += data;
            }
            // With an input sum of 200, a candidate sum of 250 gives 0.25 and passes; 270 gives
            // 0.35 and stops here.
            double penalty = (double) Math.abs(inputChecksum - payloadChecksum) / inputChecksum;
            scores.add(new CandidateScore(index, penalty));
            if (penalty > 0.3) return true;
            parityMatches.add(index);

            // `Compare middle`
            for (int i = syncStart; i < codeEnd.intValue() - 1; ) {
                if (i >= payloadArray.length){
                    return true;
                }
                if (Character.toLowerCase(codeArray[i]) != Character.toLowerCase(payloadArray[i])) {
                    return true;
                }
                if (Character.toLowerCase(codeArray[++i]) != Character.toLowerCase(payloadArray[i])) {
                    return true;
                }
            }
            middleMatches.add(index);

            return true;
        });


        ArrayList<Integer> intList = new ArrayList<>();
        // The sets nest, since an index enters a later set only after the earlier ones, so this
        // keeps the narrowest non-empty one; all empty gives SUCCESS with no keys.
        if (middleMatches.isEmpty()){
            if (parityMatches.isEmpty()){
                intList.addAll(frontMatches);
            } else {
                intList.addAll(parityMatches);
            }
        } else {
            intList.addAll(middleMatches);
        }
        ArrayList<MatchedKey> matchedKeys = buildResults(intList);
        return new MatchResult(ErrorCodes.SUCCESS, matchedKeys);
    }


    private static class CandidateScore{
        public CandidateScore(int code, double score){

        }
    }


    /**
     * A hit: the brand heading in force when the code line was read, and that heading's number.
     */
    public static class BrandIndex{
        public final String brand;
        public final int index;

        public BrandIndex(String line, int index){
            this.brand = line;
            this.index = index;
        }

        @Override
        public String toString() {
            return "Line{" +
                    "brand='" + brand + '\'' +
                    ", index=" + index +
                    '}';
        }
    }

    /**
     * A code index with the brands whose rows contain it; equals and hashCode use the index alone.
     */
    public static class MatchedKey {
        public final ArrayList<String> brands = new ArrayList<>();
        public final int index;

        public MatchedKey(int _index){
            index = _index;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || MatchedKey.class != obj.getClass()) return false;

            MatchedKey that = (MatchedKey) obj;
            return this.index == that.index;
        }

        @Override
        public int hashCode() {
            return index;
        }

        @Override
        public String toString() {
            return "{" +
                    "\"brands\":\"" + brands +"\"" +
                    ", \"index\":" + index +
                    '}';
        }
    }

    /**
     * Values for MatchResult.code: 0 is success, negatives name the failure.
     */
    class ErrorCodes{
        static final int PAYLOAD_INVALID = -1;
        static final int TYPE_NOT_SUPPORTED = -2;
        static final int SMALLER = -3;
        static final int SUCCESS = 0;

    }

    public static class MatchResult {
        public final int code;
        public final ArrayList<MatchedKey> results;
        public MatchResult (int _code, ArrayList<MatchedKey> _results) {
            code = _code;
            results = _results;
        }
        @Override
        public String toString() {
            return "{" +
                    "\"code\":" + code +
                    ", \"results\":" + results +
                    '}';
        }
    }

    /**
     * For types 1 to 3 the hex must start with "00", else PAYLOAD_INVALID is returned.
     */
    public MatchResult matchRemote(int deviceTypeId, byte[] codes){

        if (!RemoteKeyMaps.NetworkKeyMapper.isKnownMode(deviceTypeId)) return new MatchResult(ErrorCodes.TYPE_NOT_SUPPORTED, new ArrayList<>());

        if (deviceTypeId == 0){
            return matchBrandCodes(codes);
        }

        byte[] usable = decodePayload(codes);
        String full = HexCodec.toHexString(usable).toLowerCase();
        if (!full.startsWith("00")) return new MatchResult(ErrorCodes.PAYLOAD_INVALID, new ArrayList<>());
        String payload = extractPayload(full);
        if ("01".equals(payload) || payload.isEmpty()) return new MatchResult(ErrorCodes.SMALLER, new ArrayList<>());
        char[] payloadArray = payload.toCharArray();

        // Mutable holders let the lambda carry the latest heading forward to later code lines;
        // lines before any heading keep the initial values.
        ObjectRef<String> currentBrand = new ObjectRef<>("");
        IntRef currentIndex = new IntRef(0);

        ArrayList<BrandIndex> result1 = new ArrayList<>();


        FileUtils.readAssetLines(deviceTypeName(deviceTypeId), line -> {
            line = line.trim();

            //read brand name if it is
            if (line.contains("//") && !line.contains("////")){
                int indexOf = line.lastIndexOf(" ");
                currentBrand.value = line.substring(line.indexOf(" ") + 1, indexOf);
                currentIndex.value = Integer.parseInt(line.substring(indexOf + 1));
            } else {
                String candidate = extractPayload(line).toLowerCase();
                char[] array = candidate.toCharArray();

                if ("01".equals(candidate)) {
                    return true;
                }

                boolean broken = false;
                // Only the shorter length is compared, so a hit means one payload is a prefix of
                // the other.
                for (int i = 0, len = Math.min(payloadArray.length, array.length); i < len; i ++) {
                    if (Character.toLowerCase(payloadArray[i]) != Character.toLowerCase(array[i])) {
                        broken = true;
                        break;
                    }
                }

                if (!broken) {
                    result1.add(new BrandIndex(currentBrand.value, currentIndex.value));
                }

            }
            return true;
        });

        HashSet<Integer> set = new HashSet<>();
        // A hit's brand position in this type's list picks the row and its heading number the
        // column, e.g. position 2 and number 5 read [2][5]; out-of-range hits are skipped and
        // repeated indexes collapse in the set.
        int[][] codeDisplayIndexTable = RemoteKeyMaps.codeProvider.getIndexTable(deviceTypeId, 0);
        List<String> brands = Arrays.asList(BrandNameTable.getBrands(deviceTypeId));
        for (BrandIndex b: result1){
            int brandIndex = brands.indexOf(b.brand);

            if (brandIndex < 0) continue;

            if (codeDisplayIndexTable.length <= brandIndex) continue;

            int[] brandsTable = codeDisplayIndexTable[brandIndex];
            if (brandsTable.length <= b.index) continue;
            set.add(brandsTable[b.index]);

        }

        ArrayList<MatchedKey> matchedKeys = new ArrayList<>();

        // Same grouping as buildResults over this type's table and brand list.
        for (Integer i: set){
            MatchedKey matchedKey;

            for (int y = 0; y < codeDisplayIndexTable.length; y ++){
                for (int x = 1 ; x < codeDisplayIndexTable[y].length; x ++){
                    if (codeDisplayIndexTable[y][x] == i){
                        matchedKey = new MatchedKey(i);
                        if (matchedKeys.contains(matchedKey)){
                            matchedKey = matchedKeys.get(matchedKeys.indexOf(matchedKey));
                        } else {
                            matchedKeys.add(matchedKey);
                        }
                        if (y < brands.size()) {
                            matchedKey.brands.add(brands.get(y));
                        }
                        break;
                    }
                }
            }
        }

        return new MatchResult(ErrorCodes.SUCCESS, matchedKeys);
    }
}
