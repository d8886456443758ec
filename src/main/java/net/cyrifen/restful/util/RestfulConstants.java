/*
 * Holds two shared string constants: a header key prefix and "all".
 */
package net.cyrifen.restful.util;

public class RestfulConstants {

    public final static String RESTFUL_HEADER_KEY_PREFIX="restful_protocol_";

    public final static String ALL="all";
}
