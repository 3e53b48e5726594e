/*
 * Summary block of a message page; its total is read by MessagesResponseV3.getTotal.
 */
package com.weltevia.network.response_models;

public class MessageResponseV3Meta {

    int total;

    public int getTotal() {
        return total;
    }

    @Override
    public String
    toString() {
        return "MessageResponseV3Meta{" +
                "total=" + total +
                '}';
    }
}
