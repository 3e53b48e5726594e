/*
 * Parses a fixed JSON array of trade regions with Gson into TradeRegion objects, each holding an
 * English name, a localized name from the name_cn key and a selection flag. The string is parsed
 * again on each call to getTradeRegions, so every call hands back new objects, and flags set on
 * one list do not show in another.
 */
package com.weltevia.utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class TradeRegionProvider {

    static String tradeTerms = "[{\"name\":\"ALL\",\"name_cn\":\"全部区域\",\"is_selected\":false},{\"name\":\"SOUTH EAST ASIA\",\"name_cn\":\"东南亚\",\"is_selected\":false},{\"name\":\"MIDDLE EAST & AFRICA\",\"name_cn\":\"中东和非洲\",\"is_selected\":false},{\"name\":\"EUROPE\",\"name_cn\":\"欧洲\",\"is_selected\":false},{\"name\":\"NORTH AMERICA\",\"name_cn\":\"北美\",\"is_selected\":false},{\"name\":\"CENTRAL & SOUTH AMERICA\",\"name_cn\":\"中美和南美\",\"is_selected\":false},{\"name\":\"JAPAN\",\"name_cn\":\"日本\",\"is_selected\":false},{\"name\":\"KOREA\",\"name_cn\":\"韩国\",\"is_selected\":false},{\"name\":\"CHINA\",\"name_cn\":\"中国\",\"is_selected\":false},{\"name\":\"SOUTH ASIA\",\"name_cn\":\"南亚\",\"is_selected\":false}]";

    public static List<TradeRegion> getTradeRegions() {

        Gson gson = new GsonBuilder().create();
        // Arrays.asList gives a fixed-size list over the parsed array: set works, but add and
        // remove throw UnsupportedOperationException.
        return Arrays.asList(gson.fromJson(tradeTerms, TradeRegion[].class));
    }

    public class TradeRegion {

        private String name;
        @SerializedName("name_cn")
        private String nameCn;

        private boolean isSelected = false;

        public String getName() {
            return name;
        }

        public String getNameCn() {
            return nameCn;
        }


        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        @Override
        public String toString() {
            // Returns Object's default class-and-hash text, not the region name.
            return super.toString();
        }
    }

}
