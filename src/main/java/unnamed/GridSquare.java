package unnamed;

/**
 * One LoTW station location: a grid square with its county, state and country, the zones and
 * DXCC entity of that place, and the call sign it is signed for.
 */
public class GridSquare {
    public String grid;
    public String county;
    public String state;
    public String country;
    public String countyCode;
    public String stateCode;
    public String countryCode;
    public String subdivision;
    public String subdivisionName;
    public String regionName;
    public String callsign;
    public int dxcc;
    public int ituZone;
    public int cqZone;
}
