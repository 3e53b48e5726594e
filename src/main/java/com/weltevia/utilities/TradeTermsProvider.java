/*
 * Builds the trade-term choices for a picker by parsing a fixed JSON array with Gson into
 * TradeTerm objects, each with a full name and a short code. getTradeTerms parses anew on each
 * call, then renames the first entry, a prompt row with an empty short code, to the caller's
 * placeholder text.
 */
package com.weltevia.utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class TradeTermsProvider {

    private static String tradeTerms = "[{\"name\":\"Select Trade Term\",\"short_code\":\"\"},{\"name\":\"Cost and Freight\",\"short_code\":\"CFR\"},{\"name\":\"Cost, Insurance and Freight\",\"short_code\":\"CIF\"},{\"name\":\"Carriage and Insurance Paid To\",\"short_code\":\"CIP\"},{\"name\":\"Carriage Paid To\",\"short_code\":\"CPT\"},{\"name\":\"Delivered at Place\",\"short_code\":\"DAP\"},{\"name\":\"Delivered at Frontier\",\"short_code\":\"DAF\"},{\"name\":\"Delivered Ex Quay\",\"short_code\":\"DEQ\"},{\"name\":\"Delivered Ex Ship\",\"short_code\":\"DES\"},{\"name\":\"Delivered Duty Paid\",\"short_code\":\"DDP\"},{\"name\":\"Delivered Duty Unpaid\",\"short_code\":\"DDU\"},{\"name\":\"Exworks\",\"short_code\":\"EXW\"},{\"name\":\"Free Alongside Ship\",\"short_code\":\"FAS\"},{\"name\":\"Free Carrier\",\"short_code\":\"FCA\"},{\"name\":\"Free On Board\",\"short_code\":\"FOB\"}]";

    public static List<TradeTerm> getTradeTerms(String placeholder) {

        Gson gson = new GsonBuilder().create();
        List<TradeTerm> list =  Arrays.asList(gson.fromJson(tradeTerms, TradeTerm[].class));

        // The rename touches only this call's list. For example, getTradeTerms("Choose a term")
        // returns fifteen entries whose first has the name Choose a term and an empty short code,
        // and a later call starts again from the JSON text. A null placeholder leaves that name
        // null.
        TradeTerm placeholderTradeTerm = list.get(0);
        placeholderTradeTerm.setName(placeholder);

        return list;
    }


    public class TradeTerm  {
        public String name;
        @SerializedName("short_code")
        public String shortCode;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getShortCode() {
            return shortCode;
        }

        public void setShortCode(String shortCode) {
            this.shortCode = shortCode;
        }

        @Override
        public String toString() {
            return "TradeTerm{" +
                    "name='" + name + '\'' +
                    ", shortCode='" + shortCode + '\'' +
                    '}';
        }
    }

}
