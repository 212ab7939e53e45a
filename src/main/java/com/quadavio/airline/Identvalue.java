package com.quadavio.airline;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/*
 * One airline: its codes, name, country, links and a position for the map.
 */
@DatabaseTable
public class Identvalue {

    /**
     * Set by the database on create. The data file has no column for it.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private String kennzeichen;     // ICAO code
    @DatabaseField
    private String kennzeichen2;    // IATA code
    @DatabaseField
    private String kennzeichen3;    // callsign
    @DatabaseField
    private String ort;             // airline name
    @DatabaseField
    private String land;            // country
    @DatabaseField
    private String link;            // Wikipedia path, such as /wiki/Lufthansa
    @DatabaseField
    private String link2;           // web site
    @DatabaseField
    private Double lat;
    @DatabaseField
    private Double lng;

    /**
     * ORMLite builds rows read back from the table with this no-argument constructor.
     */
    Identvalue() {
        // for ORMLite
    }

    /**
     * Takes the fields in the order of the data file; a null stands for a missing value.
     */
    Identvalue(String[] fields) {
        // Needs at least nine entries: fewer throw ArrayIndexOutOfBoundsException, and extra
        // entries are ignored.
        kennzeichen = fields[0];
        kennzeichen2 = fields[1];
        kennzeichen3 = fields[2];
        ort = fields[3];
        land = fields[4];
        link = fields[5];
        link2 = fields[6];
        // A non-empty value that is not a number throws NumberFormatException, which aborts the
        // database fill.
        lat = fields[7] == null ? null : Double.valueOf(fields[7]);
        lng = fields[8] == null ? null : Double.valueOf(fields[8]);
    }

    public String getKennzeichen() {
        return kennzeichen;
    }

    public String getKennzeichen2() {
        return kennzeichen2;
    }

    public String getKennzeichen3() {
        return kennzeichen3;
    }

    public String getOrt() {
        return ort;
    }

    public String getLand() {
        return land;
    }

    public String getLink() {
        return link;
    }

    public String getLink2() {
        return link2;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }
}
