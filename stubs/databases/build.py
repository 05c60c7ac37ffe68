#!/usr/bin/env python3
"""Builds the small databases the app ships in src/main/assets/databases/ (run once; the files are committed).

geonames (GeoNamesDatabase), prefix (DxccNameDatabase), ctyDat (CtyDatDatabase), callsign (CallSignDatabase)
are opened through SQLiteAssetHelper; geoData (GeoDatabase) through SpatialDatabaseHelper and the jsqlite
stand-in, whose Within() reads the Geometry column as POLYGON/MULTIPOLYGON text (lon lat).
Ids agree across files: country._id = world_country.FIPS_CNTRY (FIPS codes, as stubs/downloads uses),
county._id = counties.CNTYIDFP, state.dxcc / country.defaultDxcc = dxccNumbers.adif = dxccData.dxcc,
state.subDxcc is a callData prefix. Coverage is small: the US (Washington, Oregon, California, Alaska),
Canada (Ontario, British Columbia), and the countries of the download packs at country level.
"""
import os, sqlite3

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "assets", "databases")

CONTINENTS = [("NA", "North America"), ("SA", "South America"), ("EU", "Europe"), ("AF", "Africa"),
              ("AS", "Asia"), ("OC", "Oceania"), ("AN", "Antarctica")]

# _id, name, primaryCountry, GMCountryName, GNCountryName, MQCountryName, defaultDxcc, reliable, continent,
# NominatimStateName, NominatimCountyName
COUNTRIES = [
    ("US", "United States", 1, "United States", "US", "us", 291, 1, "NA", "state", "county"),
    ("CA", "Canada", 1, "Canada", "CA", "ca", 1, 1, "NA", "state", "county"),
    ("UK", "United Kingdom", 1, "United Kingdom", "GB", "gb", 223, 0, "EU", "state", "county"),
    ("FR", "France", 1, "France", "FR", "fr", 227, 0, "EU", "state", "county"),
    ("GM", "Germany", 1, "Germany", "DE", "de", 230, 0, "EU", "state", "county"),
    ("IT", "Italy", 1, "Italy", "IT", "it", 248, 0, "EU", "state", "county"),
    ("RS", "Russia", 1, "Russia", "RU", "ru", 54, 0, "EU", "state", "county"),
    ("BU", "Bulgaria", 1, "Bulgaria", "BG", "bg", 212, 0, "EU", "state", "county"),
    ("JA", "Japan", 1, "Japan", "JP", "jp", 339, 0, "AS", "state", "county"),
]

# _id, name, countryCode, GMStateName, GNStateName, MQStateName, dxcc, subDxcc, cqZone, GabbiCode, GabbiName
STATES = [
    ("US.WA", "Washington", "US", "Washington", "Washington", "Washington", 291, "K", 3, 2, "US_STATE"),
    ("US.OR", "Oregon", "US", "Oregon", "Oregon", "Oregon", 291, "K", 3, 2, "US_STATE"),
    ("US.CA", "California", "US", "California", "California", "California", 291, "K", 3, 2, "US_STATE"),
    ("US.AK", "Alaska", "US", "Alaska", "Alaska", "Alaska", 6, "KL7", 1, 2, "US_STATE"),
    ("CA.08", "Ontario", "CA", "Ontario", "Ontario", "Ontario", 1, "VE3", 4, 2, "CA_PROVINCE"),
    ("CA.02", "British Columbia", "CA", "British Columbia", "British Columbia", "British Columbia", 1, "VE7", 3, 2, "CA_PROVINCE"),
]

# _id, name, stateCode, countryCode, GMCountyName, GNCountyName, MQCountyName
COUNTIES = [
    ("53033", "King County", "US.WA", "US", "King County", "King County", "King County"),
    ("53061", "Snohomish County", "US.WA", "US", "Snohomish County", "Snohomish County", "Snohomish County"),
    ("41051", "Multnomah County", "US.OR", "US", "Multnomah County", "Multnomah County", "Multnomah County"),
    ("06075", "San Francisco County", "US.CA", "US", "San Francisco County", "San Francisco County", "San Francisco County"),
    ("06037", "Los Angeles County", "US.CA", "US", "Los Angeles County", "Los Angeles County", "Los Angeles County"),
    ("02020", "Anchorage Municipality", "US.AK", "US", "Anchorage", "Anchorage", "Anchorage"),
    ("CA.08.35", "Toronto", "CA.08", "CA", "Toronto", "Toronto", "Toronto"),
    ("CA.02.15", "Greater Vancouver", "CA.02", "CA", "Greater Vancouver", "Greater Vancouver", "Greater Vancouver"),
]

PRODUCTS = [("US", "US"), ("UK", "UK"), ("IT", "ITALY"), ("BU", "BULGARIA"), ("CA", "CANADA"), ("FR", "FRANCE"),
            ("RS", "RUSSIA")]

# adif, display prefix, name, shortname
DXCC = [(291, "K", "United States of America", "USA"), (6, "KL7", "Alaska", "Alaska"), (1, "VE", "Canada", "Canada"),
        (223, "G", "England", "England"), (227, "F", "France", "France"),
        (230, "DL", "Federal Republic of Germany", "Germany"), (248, "I", "Italy", "Italy"),
        (54, "UA", "European Russia", "Russia"), (212, "LZ", "Bulgaria", "Bulgaria"), (339, "JA", "Japan", "Japan")]

# call (prefix, or =CALL), dxcc, itu, cq (0 = from dxccData)
CALLS = [("K", 291, 0, 0), ("W", 291, 0, 0), ("N", 291, 0, 0), ("AA", 291, 0, 0), ("KL7", 6, 1, 1), ("AL7", 6, 1, 1),
         ("VE", 1, 0, 0), ("VA", 1, 0, 0), ("VE3", 1, 4, 4), ("VE7", 1, 2, 3), ("G", 223, 0, 0), ("M", 223, 0, 0),
         ("F", 227, 0, 0), ("DL", 230, 0, 0), ("I", 248, 0, 0), ("UA", 54, 0, 0), ("LZ", 212, 0, 0),
         ("JA", 339, 0, 0), ("=W1AW", 291, 8, 5)]
# dxcc, itu, cq
DXCC_DATA = [(291, 8, 5), (6, 1, 1), (1, 9, 5), (223, 27, 14), (227, 27, 14), (230, 28, 14), (248, 28, 15),
             (54, 29, 16), (212, 28, 20), (339, 45, 25)]

CALLSIGNS = [("W1AW", "W1AW"), ("K1ABC", "K1ABC"), ("VE3ABC", "VE3ABC"), ("KL7XYZ", "KL7XYZ")]


def ring(points):
    return "(" + ", ".join("%s %s" % p for p in points + [points[0]]) + ")"


def multipolygon(*rings):
    return "MULTIPOLYGON(" + ", ".join("(" + ring(r) + ")" for r in rings) + ")"


def box(w, s, e, n):
    return multipolygon([(w, s), (e, s), (e, n), (w, n)])


# The US-Canada border, west to east (lon, lat), coarse.
BORDER = [(-123.3, 49.0), (-95.2, 49.0), (-89.6, 48.0), (-84.6, 46.5), (-82.4, 45.3), (-82.4, 43.0),
          (-83.1, 42.3), (-82.9, 41.7), (-79.0, 42.8), (-79.05, 43.3), (-76.8, 43.6), (-75.0, 44.9),
          (-71.5, 45.0), (-69.2, 47.4), (-67.8, 47.1), (-67.0, 44.8)]
US_SOUTH = [(-70.0, 41.5), (-75.5, 35.2), (-80.0, 32.0), (-80.0, 25.2), (-81.8, 24.5), (-82.7, 27.8),
            (-84.3, 29.9), (-89.5, 29.0), (-94.0, 29.5), (-97.2, 26.0), (-99.5, 27.6), (-101.4, 29.8),
            (-104.5, 29.6), (-106.5, 31.8), (-111.0, 31.3), (-114.7, 32.7), (-117.1, 32.5), (-120.6, 34.6),
            (-124.4, 40.3), (-124.1, 46.3), (-124.8, 48.4)]
ALASKA = [(-141.0, 60.3), (-141.0, 69.6), (-156.0, 71.4), (-168.0, 65.6), (-165.0, 60.0), (-158.0, 56.0),
          (-165.0, 54.5), (-152.0, 57.5), (-146.0, 60.5)]
CANADA_NORTH = [(-66.0, 43.5), (-59.7, 45.9), (-52.6, 46.6), (-55.5, 51.6), (-60.0, 60.4), (-64.5, 60.3),
                (-78.0, 62.5), (-95.0, 70.0), (-120.0, 70.0), (-141.0, 69.6), (-141.0, 60.3), (-130.0, 56.0),
                (-131.0, 52.0)]

WORLD = [
    ("US", multipolygon(BORDER + US_SOUTH, ALASKA)),
    ("CA", multipolygon(BORDER + CANADA_NORTH)),
    ("UK", box(-8.2, 50.95, 1.8, 58.7)), ("FR", box(-4.8, 42.3, 7.5, 50.9)), ("GM", box(7.6, 47.3, 15.0, 55.0)),
    ("IT", box(7.6, 36.6, 18.5, 47.0)), ("RS", box(28.0, 50.0, 60.0, 70.0)), ("BU", box(22.4, 41.2, 28.6, 44.2)),
    ("JA", box(129.5, 31.0, 145.8, 45.5)),
]
# name, CNTYIDFP, outline
COUNTY_SHAPES = [
    ("King", "53033", box(-122.54, 47.08, -121.06, 47.78)),
    ("Snohomish", "53061", box(-122.45, 47.78, -121.0, 48.30)),
    ("Toronto", "CA.08.35", box(-79.64, 43.58, -79.11, 43.86)),
]


def make(name, version, statements, tables):
    path = os.path.join(OUT, name)
    if os.path.exists(path):
        os.remove(path)
    con = sqlite3.connect(path)
    for s in statements:
        con.execute(s)
    for table, rows in tables:
        if rows:
            con.executemany("INSERT INTO %s VALUES (%s)" % (table, ",".join("?" * len(rows[0]))), rows)
    con.execute("PRAGMA user_version = %d" % version)
    con.commit()
    con.execute("VACUUM")
    con.close()


os.makedirs(OUT, exist_ok=True)
make("geonames", 11, [
    "CREATE TABLE android_metadata (locale TEXT)",
    "CREATE TABLE continents(_id TEXT PRIMARY KEY, name TEXT)",
    "CREATE TABLE country(_id TEXT PRIMARY KEY, name TEXT, primaryCountry INTEGER, GMCountryName TEXT,"
    " GNCountryName TEXT, MQCountryName TEXT, defaultDxcc INTEGER, reliable INTEGER NOT NULL DEFAULT 0,"
    " continent TEXT, NominatimStateName TEXT, NominatimCountyName TEXT)",
    "CREATE TABLE state(_id TEXT PRIMARY KEY, name TEXT, countryCode TEXT, GMStateName TEXT, GNStateName TEXT,"
    " MQStateName TEXT, dxcc INTEGER, subDxcc TEXT, cqZone INTEGER, GabbiCode INTEGER, GabbiName TEXT)",
    "CREATE TABLE county(_id TEXT PRIMARY KEY, name TEXT, stateCode TEXT, countryCode TEXT, GMCountyName TEXT,"
    " GNCountyName TEXT, MQCountyName TEXT)",
    "CREATE TABLE ProductId(countryId TEXT, productId TEXT)",
], [("android_metadata", [("en_US",)]), ("continents", CONTINENTS), ("country", COUNTRIES), ("state", STATES),
    ("county", COUNTIES), ("ProductId", PRODUCTS)])
make("prefix", 3, [
    "CREATE TABLE android_metadata (locale TEXT)",
    "CREATE TABLE dxccNumbers(adif INTEGER PRIMARY KEY, dxcc TEXT, name TEXT, shortname TEXT)",
], [("android_metadata", [("en_US",)]), ("dxccNumbers", DXCC)])
make("ctyDat", 4, [
    "CREATE TABLE android_metadata (locale TEXT)",
    "CREATE TABLE callData(call TEXT COLLATE NOCASE, dxcc INTEGER, itu INTEGER, cq INTEGER)",
    "CREATE TABLE dxccData(dxcc INTEGER PRIMARY KEY, itu INTEGER, cq INTEGER)",
], [("android_metadata", [("en_US",)]), ("callData", CALLS), ("dxccData", DXCC_DATA)])
make("callsign", 1, [
    "CREATE TABLE android_metadata (locale TEXT)",
    "CREATE TABLE Callsign(CallSign TEXT, baseCall TEXT)",
], [("android_metadata", [("en_US",)]), ("Callsign", CALLSIGNS)])
make("geoData", 2, [
    "CREATE TABLE world_country(PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, FIPS_CNTRY TEXT, Geometry MULTIPOLYGON)",
    "CREATE TABLE counties(PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, \"CNTYIDFP\" TEXT UNIQUE ON CONFLICT"
    " REPLACE, \"Geometry\" MULTIPOLYGON)",
], [])
con = sqlite3.connect(os.path.join(OUT, "geoData"))
con.executemany("INSERT INTO world_country(FIPS_CNTRY, Geometry) VALUES (?,?)", WORLD)
con.executemany("INSERT INTO counties(name, CNTYIDFP, Geometry) VALUES (?,?,?)", COUNTY_SHAPES)
con.commit()
con.execute("VACUUM")
con.close()
