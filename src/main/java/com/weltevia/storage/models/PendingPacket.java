/*
 * ORMLite row for the Packets table that holds one packet string under a generated Id; the empty
 * constructor lets ORMLite build instances when it reads rows.
 */
package com.weltevia.storage.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Packets")
public class PendingPacket
{

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int Id;

    @DatabaseField
    public String Packet;

    public PendingPacket() {

    }
    public PendingPacket(String packet) {
        this.Packet=packet;
    }

    @Override
    public String toString() {
        return "PendingPacket{" +
                "Id=" + Id +
                ", Packet='" + Packet + '\'' +
                '}';
    }
}
