package net.welnetix.core.v2.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Codificacion de URLs como la de JavaScript.
 */
public class EncodingUtil {

    /**
     * Igual que encodeURIComponent de JavaScript (UTF-8): deja sin codificar las letras, los
     * digitos y - _ . ! ~ * ' ( ), y codifica el resto, el espacio como %20.
     */
    public static String encodeURIComponent(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8")
                    .replace("+", "%20")
                    .replace("%21", "!")
                    .replace("%27", "'")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 siempre esta disponible
            throw new IllegalStateException(e);
        }
    }
}
