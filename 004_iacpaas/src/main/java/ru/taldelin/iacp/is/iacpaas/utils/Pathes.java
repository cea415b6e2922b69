/*
 * Handles paths made of elements separated by slashes, turning them into arrays and back.
 * Everything goes through split, which cuts a path into trimmed elements and keeps any element
 * wrapped in BORDER marks whole; join glues elements back with " / ". The other methods split,
 * drop an element or test the count, then rejoin.
 */
package ru.taldelin.iacp.is.iacpaas.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Pathes {
    /**
     * Element wrapper; checkAndQuote adds it so that split keeps a slash inside an element.
     */
    private static final String BORDER = "‴";

    @Deprecated
    public static String sub(String path) {
        String[] pathElemets = split(path);
        if (pathElemets.length < 2) return "";
        String prePath = pathElemets[0];
        for (int i = 1; i < pathElemets.length - 1; i++) {
            prePath = join(prePath, pathElemets[i]);
        }
        return prePath;
    }

    /**
     * Drops the last element, so "a / b / c" gives "a / b"; a single element gives "". Elements
     * are rejoined without BORDER marks.
     */
    public static String noSuffix(String path) {
        String[] pathElemets = split(path);
        if (pathElemets.length < 2) return "";
        String prePath = pathElemets[0];
        for (int i = 1; i < pathElemets.length - 1; i++) {
            prePath = join(prePath, pathElemets[i]);
        }
        return prePath;
    }

    /**
     * Drops the first element, so "a / b / c" gives "b / c"; a single element gives "".
     */
    public static String noPrefix(String path) {
        String[] pathElemets = split(path);
        if (pathElemets.length < 2) return "";
        String endPath = pathElemets[1];
        for (int i = 2; i <= pathElemets.length-1; i++) {
            endPath = join(endPath, pathElemets[i]);
        }
        return endPath;
    }
    public static boolean isComplex(String path){
        return split(path).length>1;
    }


    /**
     * Null or empty input gives an empty array. For "a / ‴b/c‴ / d" the result is [a, b/c, d].
     */
    public static String[] split(String path) {
        if (path == null || path.isEmpty()){
            return new String[]{};
        }
        String subPath = path;
        int quotesPos = path.indexOf(BORDER);
        List<String> pathElements = new ArrayList<>();
        // an element enclosed in BORDER marks is kept whole, even if it contains '/'
        while(quotesPos>=0){
            String subPath1 = subPath.substring(0,quotesPos);
            if(!subPath1.trim().isEmpty()) {
                pathElements.addAll(Arrays.asList(subPath1.split("\\s*/\\s*")));
            }
            subPath1 = subPath.substring(quotesPos+1);
            int secondQuotes = subPath1.indexOf(BORDER);
            pathElements.add(subPath1.substring(0,secondQuotes));
            // Strips the separator after a closing mark, so it does not make an empty element.
            subPath = subPath1.substring(secondQuotes+1).replaceFirst("^\\s*/\\s*", "");
            quotesPos = subPath.indexOf(BORDER);
        }
        if(!subPath.isEmpty()) {
            pathElements.addAll(Arrays.asList(subPath.split("\\s*/\\s*")));
        }
        // Each element is passed through DataConverter.trim.
        pathElements.replaceAll(DataConverter::trim);
        return pathElements.toArray(new String[]{});
    }

    /**
     * Needs at least one component, because element zero is read unconditionally.
     */
    public static String join(String... pathComponents){
        StringBuilder result = new StringBuilder();
        result.append(pathComponents[0]);
        for (int i = 1; i < pathComponents.length; i++) {
            result.append(" / ").append(pathComponents[i]);
        }
        return result.toString().trim();
    }

    public static String checkAndQuote(String element){
        if(!element.contains("/")) return element;
        return BORDER +element+BORDER;
    }
    public static String[] splitted(String...pathComponents){
        return pathComponents;
    }
}
