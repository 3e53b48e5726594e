package com.weltevia.holders;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A quote table: an ordered list of rows that travels as a JSON array of key/value objects.
 */
public class Quote {

    private List<Row> rows = new ArrayList<>();

    public Quote() {
    }

    /**
     * Parses a JSON array of rows. A null string gives a null list; header fields of the first row
     * are not kept.
     */
    public Quote(String json) {
        rows = new Gson().fromJson(json, new TypeToken<List<Row>>() {}.getType());
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    public List<Row> getQuoteList() {
        return rows;
    }

    /**
     * The rows as a JSON array; a HeaderRow keeps its extra fields.
     */
    public String getQuote() {
        return new Gson().toJson(rows);
    }
}
