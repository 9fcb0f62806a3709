package com.lee.android.common.utils;

/**
 * Hexidecimal identifier generation strategy.<br/>
 * Invoke <b>CUIDHexGenerator.getInstance()</b> to obtain an instance,then invoke
 * <b>generate()</b> to make a produce.<br/>
 */
public class CUIDHexGenerator {
    public static final String PREFIX_SEPRATOR = "-";
    private static final String SEPRATOR = "";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static CUIDHexGenerator instance = new CUIDHexGenerator();

    public static CUIDHexGenerator getInstance() {
        return instance;
    }

    /**
     * Make a distributed identifier.
     *
     * @return a new distributed identifier
     */
    public String generate() {
        // Five formatted parts are joined with no separator, in this order: IP, JVM, high time,
        // low time, count.
        String id = SEPRATOR;
        id += IdGeneratorHelper.format(IdGeneratorHelper.getIP());
        id += IdGeneratorHelper.format(IdGeneratorHelper.getJVM());
        id += IdGeneratorHelper.format(IdGeneratorHelper.getHiTime());
        id += IdGeneratorHelper.format(IdGeneratorHelper.getLoTime());
        id += IdGeneratorHelper.format(IdGeneratorHelper.getCount());
        return id;
    }

    public String generate(String prefix) {
        // Produces "prefix-<id>". A null prefix becomes the text "null".
        return prefix + PREFIX_SEPRATOR + generate();
    }

    /**
     * Joins a class name and a post name with the prefix separator.
     *
     * @param className Class short Name.
     * @param post      post Name.
     * @return the composed name
     */
    public String compose(String className, String post) {
        return className + PREFIX_SEPRATOR + post;
    }
}
