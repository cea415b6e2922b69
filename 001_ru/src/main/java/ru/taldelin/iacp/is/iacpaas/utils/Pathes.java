/*
 * Parses and builds slash-separated paths in which an element containing '/' is wrapped in ‴ so it
 * stays whole. split yields trimmed elements, checkAndQuote and join rebuild a path, and sub drops
 * the last element.
 */
package ru.taldelin.iacp.is.iacpaas.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Pathes {

    private static final String BORDER = "‴";

    /**
     * For 'a/‴b/c‴/d' the result is 'a/‴b/c‴'; fewer than two elements give an empty string.
     */
    public static String sub(String path) {
        String[] pathElemets = split(path);
        if(pathElemets.length < 2) return "";
        String prePath = checkAndQuote(pathElemets[0]);
        for(int i = 1; i< pathElemets.length-1; i++) {
            prePath = join(prePath, checkAndQuote(pathElemets[i]));
        }
        return prePath;
    }

    public static boolean isComplex(String path) {
        return split(path).length > 1;
    }
    /**
     * Example: in 'a / ‴b/c‴ / d' the quote is at index 4. The text before it adds 'a' and the
     * quoted 'b/c' is added as is. The leading ' /' is stripped from the rest, leaving ' d', and
     * trimming gives ['a','b/c','d']. Null or empty input gives an empty array.
     */
    public static String[] split(String path) {
        if (path == null || path.length() == 0) return new String[0];

        String subPath = path;
        int quotesPos = path.indexOf(BORDER);
        List<String> pathElements = new ArrayList<>();
        while (quotesPos >= 0) {
            String subPath1 = subPath.substring(0, quotesPos);
            String[] notQuotedPathElements = subPath1.split("\\s*/\\s*");
            if (subPath1.trim().length() > 0) {
                pathElements.addAll(Arrays.asList(notQuotedPathElements));
            }

            subPath1 = subPath.substring(quotesPos + 1);
            int secondQuotes = subPath1.indexOf(BORDER);
            pathElements.add(subPath1.substring(0, secondQuotes));

            subPath = subPath1.substring(secondQuotes+1).replaceFirst("^\\s*/", "");
            quotesPos = subPath.indexOf(BORDER);
        }

        if (subPath.trim().length() > 0) {
            pathElements.addAll(Arrays.asList(subPath.split("\\s*/\\s*")));
        }

        pathElements.replaceAll(DataConverter::trim);
        return pathElements.toArray(new String[0]);
    }

    /**
     * Components are appended unquoted, so elements containing '/' need checkAndQuote first; at
     * least one component is expected.
     */
    public static String join(String... pathComponents) {
        StringBuilder result = new StringBuilder();
        result.append(pathComponents[0]);
        for (int i = 1; i<pathComponents.length; i++) {
            result.append('/').append(pathComponents[i]);
        }
        return result.toString();
    }

    public static String checkAndQuote(String element) {
        if(!element.contains("/"))
            return element;
        else
            return BORDER + element + BORDER;
    }

    public static String[] splitted(String ... pathComponents) {
        return pathComponents;
    }
}
