/*
 * Holds the inputs for one signing request: key alias, one or more hex digests, signature
 * algorithm and an optional TSA URL. Instances come only from parse, which decodes a Base64
 * string, or from parseJson. parse hands JSON text to parseJson and otherwise reads a comma list,
 * finding the algorithm by its position near the end. Fields it cannot identify stay null.
 */
package com.drametix.pki.types;

import com.drametix.pki.exceptions.CryptographyException;
import com.drametix.utils.Utils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Parámetros para el proceso de generación de archivo de firma digital PKCS#7
 * CMS y TSP.
 * </p>
 * <p>
 * cadena de parametros /^(.*(\s*,\s*){1})([\w\W\d\D\S\W]{3,})$/<br/>
 * esta debe estar separada por comas<br/>
 * formato: [alias],[hash],(hash2),(hash3),[algoritmo],(URL tsa)<br/>
 * </p>
 * <h4>Ejemplos:</h4>
 * <ul>
 * <li>MR.DOE,6f3d026e2f2d6eb8d146c1bdf5be129205e283abd88978111d906362196a355f,SHA256withRSA</li>
 * <li>MR.DOE,6f3d026e2f2d6eb8d146c1bdf5be129205e283abd88978111d906362196a355f,SHA256withRSA,http://tsa.example</li>
 * <li>MR.DOE,6f3d026e2f2d6eb8d146c1bdf5be129205e283abd88978111d906362196a355f,ce72410ff29ef9b256bb36513a2f6861e10fd244,8b8f191f9caf2c69749fc80e3e894ba1378d989a,SHA256withRSA,http://tsa.example</li>
 * <li>MR.DOE,6f3d026e2f2d6eb8d146c1bdf5be129205e283abd88978111d906362196a355f,ce72410ff29ef9b256bb36513a2f6861e10fd244,8b8f191f9caf2c69749fc80e3e894ba1378d989a,SHA256withRSA</li>
 * </ul>
 * <p>
 * hash debe ir escrito en formato hexadecimal por lo que se asume que debe
 * convertirse usando solo 16 caracteres (ya que viene en este formato)
 * </p>
 */
public class SignatureParams implements Serializable {
    private String alias;
    /**
     * Hex strings, one per digest to sign, in input order.
     */
    private String[] digests = null;
    private String tsaUrl;
    private String algorithm;

    private SignatureParams() {
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDigests(String[] digests) {
        this.digests = digests;
    }

    public void setTsaUrl(String tsaUrl) {
        this.tsaUrl = tsaUrl;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlias() {
        return alias;
    }

    public String[] getDigests() {
        return digests;
    }

    public String getTsaUrl() {
        return tsaUrl;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Decodes Base64 as UTF-8 first, so the list form and the JSON form arrive through the same
     * encoded channel.
     */
    @Deprecated
    public static SignatureParams parse(final String encodedParams) throws CryptographyException {
        SignatureParams result = new SignatureParams();

        String params = new String(Base64.getDecoder().decode(encodedParams), StandardCharsets.UTF_8);
        String[] data = null;

        // A leading "{" selects the JSON form, and the comma rules below do not apply to it.
        if (params.startsWith("{")) {
            // es json
            return parseJson(params);
        } else {
            data = params.split(",");
        }

        // Alias, at least one element and an algorithm is the smallest accepted list. split drops
        // trailing empty fields, so "a,b,c,," still counts as 3.
        if (data.length < 3) {
            throw new CryptographyException("Datos insuficientes se esperaba: <alias>{,<digest>}+,<algorithm>[[,<tsa_url>][,<custom_datetime>]]");
        }

        result.alias = Utils.fixString(data[0]);

        String tmp = data[data.length - 1];
        // The algorithm is recognised only by a "sha" prefix and a "withrsa" suffix, ignoring
        // case. For "A,h1,h2,SHA256withRSA" (4 fields), that gives 2 digests, h1 and h2.
        if (tmp.toLowerCase().startsWith("sha") && tmp.toLowerCase().endsWith("withrsa")) {
            // último elemento es el algoritmo
            result.algorithm = tmp;
            // no se especifica tsa
            result.tsaUrl = null;
            // hay datos
            result.digests = new String[data.length - 2];
            // Copies every field between the alias and the algorithm as a digest.
            for (int i = 0; i < (data.length - 2); i++) {
                result.digests[i] = data[i + 1];
            }
        } else {
            // puede llevar tsa url
            tmp = data[data.length - 2];
            // Otherwise the algorithm must be the second-to-last field. If it is not, algorithm
            // and digests stay null and the result is returned as-is.
            if (tmp.toLowerCase().startsWith("sha") && tmp.toLowerCase().endsWith("withrsa")) {
                // penúltimo elemento es el algoritmo
                result.algorithm = tmp;
                tmp = data[data.length - 1];
                // The last field counts as a TSA URL only when it starts with "http". Otherwise it
                // is dropped, but it still takes one slot, so "A,h1,SHA256withRSA,x" gives 1
                // digest.
                if (tmp.toLowerCase().startsWith("http")) {
                    result.tsaUrl = tmp;
                } else {
                    result.tsaUrl = null;
                }
                // hay datos
                result.digests = new String[data.length - 3];
                for (int i = 0; i < (data.length - 3); i++) {
                    result.digests[i] = data[i + 1];
                }
            }
        }

        return result;
    }

    /**
     * Reads the optional keys "alg", "alias", "digests" and "tsa". A missing key leaves its field
     * null. A present key whose value is not text fails on the String cast.
     */
    public static SignatureParams parseJson(final String params) {
        JSONObject jobj = new JSONObject(params);
        SignatureParams result = new SignatureParams();
        if (jobj.has("alg")) {
            result.setAlgorithm((String) jobj.get("alg"));
        }
        if (jobj.has("alias")) {
            result.setAlias((String) jobj.get("alias"));
        }
        if (jobj.has("digests")) {
            if (jobj.get("digests") instanceof JSONArray) {
                // Every array element must be a string, because toArray into String[] cannot store
                // other types.
                result.setDigests(jobj.getJSONArray("digests").toList().toArray(new String[]{}));
            } else if (jobj.get("digests") instanceof String) {
                // A single digest given as a plain string becomes a one-element array.
                result.setDigests(new String[]{jobj.getString("digests")});
            }
        }
        if (jobj.has("tsa")) {
            result.setTsaUrl((String) jobj.get("tsa"));
        }

        return result;
    }
}
