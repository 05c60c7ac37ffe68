#!/usr/bin/env python3
"""Rebuilds the country data archives the download stand-in (stubs/standin/DownloadServer.java) serves.

Each <name>.zip holds one SQLite file. Names archives (read by GeoNamesDatabase.accept) have the tables
state and county; county archives (read by GeoDatabase.accept) have counties(name, cntyidfp, geometry)
with the outline as MULTIPOLYGON text (lon lat), the form the jsqlite stand-in reads.
Country ids are the FIPS codes the shipped geonames database uses.
"""
import os, sqlite3, tempfile, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))

# state: _id, cqZone, name, countryCode, GNStateName, MQStateName, GMStateName, dxcc, subDxcc, GabbiCode, GabbiName
# county: _id, name, stateCode, countryCode, GNCountyName, MQCountyName, GMCountyName
NAMES = {
    "france_names": (
        [("FR.11", 14, "Ile-de-France", "FR", "Ile-de-France", "Ile-de-France", "Ile-de-France", 227, "F", 0, ""),
         ("FR.93", 14, "Provence-Alpes-Cote d'Azur", "FR", "Provence-Alpes-Cote d'Azur", "Provence-Alpes-Cote d'Azur", "Provence-Alpes-Cote d'Azur", 227, "F", 0, "")],
        [("FR.11.75", "Paris", "FR.11", "FR", "Paris", "Paris", "Paris"),
         ("FR.93.13", "Bouches-du-Rhone", "FR.93", "FR", "Bouches-du-Rhone", "Bouches-du-Rhone", "Bouches-du-Rhone")]),
    "italy_names": (
        [("IT.09", 15, "Lombardia", "IT", "Lombardy", "Lombardia", "Lombardy", 248, "I", 9, "Lombardia"),
         ("IT.07", 15, "Lazio", "IT", "Lazio", "Lazio", "Lazio", 248, "I", 7, "Lazio")],
        [("IT.09.MI", "Milano", "IT.09", "IT", "Provincia di Milano", "Milano", "Milan"),
         ("IT.07.RM", "Roma", "IT.07", "IT", "Provincia di Roma", "Roma", "Rome")]),
    "russia_names": (
        [("RS.48", 16, "Moscow", "RS", "Moscow", "Moscow", "Moscow", 54, "UA", 0, "")],
        [("RS.48.01", "Tsentralny", "RS.48", "RS", "Tsentralny", "Central Administrative Okrug", "Tsentralny")]),
    "uk_names": (
        [("UK.ENG", 14, "England", "UK", "England", "England", "England", 223, "G", 0, "")],
        [("UK.ENG.GLA", "Greater London", "UK.ENG", "UK", "Greater London", "Greater London", "Greater London")]),
    "canada_names": (
        [("CA.08", 4, "Ontario", "CA", "Ontario", "Ontario", "Ontario", 1, "VE3", 0, "")],
        [("CA.08.35", "Toronto", "CA.08", "CA", "Toronto", "Toronto", "Toronto")]),
    "bulgaria_names": (
        [("BU.42", 20, "Sofia-Capital", "BU", "Sofia-Capital", "Sofia City", "Sofia City Province", 212, "LZ", 0, "")],
        [("BU.42.SOF", "Stolichna", "BU.42", "BU", "Stolichna", "Sofia", "Sofia")]),
}

def box(w, s, e, n):
    return "MULTIPOLYGON(((%s %s, %s %s, %s %s, %s %s, %s %s)))" % (w, s, e, s, e, n, w, n, w, s)

COUNTIES = {
    "usa_counties": [("San Francisco", "06075", box(-122.52, 37.70, -122.35, 37.83)),
                     ("Los Angeles", "06037", box(-118.95, 33.70, -117.65, 34.82))],
    "france_geo": [("Paris", "FR.11.75", box(2.22, 48.81, 2.47, 48.91)),
                   ("Bouches-du-Rhone", "FR.93.13", box(4.23, 43.16, 5.82, 43.93))],
    "italy_counties": [("Milano", "IT.09.MI", box(8.70, 45.15, 9.55, 45.65)),
                       ("Roma", "IT.07.RM", box(11.70, 41.60, 13.30, 42.30))],
    "russia_counties": [("Tsentralny", "RS.48.01", box(37.53, 55.72, 37.70, 55.79))],
}

def write_zip(name, fill):
    fd, db = tempfile.mkstemp(suffix=".db")
    os.close(fd)
    os.remove(db)
    con = sqlite3.connect(db)
    fill(con)
    con.commit()
    con.execute("VACUUM")
    con.close()
    with zipfile.ZipFile(os.path.join(HERE, name + ".zip"), "w", zipfile.ZIP_DEFLATED) as z:
        z.write(db, name + ".db")
    os.remove(db)

def names(states, counties):
    def fill(con):
        con.execute("CREATE TABLE state(_id TEXT PRIMARY KEY, cqZone INTEGER, name TEXT, countryCode TEXT, GNStateName TEXT,"
                    " MQStateName TEXT, GMStateName TEXT, dxcc INTEGER, subDxcc TEXT, GabbiCode INTEGER, GabbiName TEXT)")
        con.execute("CREATE TABLE county(_id TEXT PRIMARY KEY, name TEXT, stateCode TEXT, countryCode TEXT, GNCountyName TEXT,"
                    " MQCountyName TEXT, GMCountyName TEXT)")
        con.executemany("INSERT INTO state VALUES (?,?,?,?,?,?,?,?,?,?,?)", states)
        con.executemany("INSERT INTO county VALUES (?,?,?,?,?,?,?)", counties)
    return fill

def counties(rows):
    def fill(con):
        con.execute("CREATE TABLE counties(name TEXT, cntyidfp TEXT, geometry TEXT)")
        con.executemany("INSERT INTO counties VALUES (?,?,?)", rows)
    return fill

for n, (s, c) in NAMES.items():
    write_zip(n, names(s, c))
for n, rows in COUNTIES.items():
    write_zip(n, counties(rows))
