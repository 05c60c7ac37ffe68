package unnamed;

import java.util.Locale;

/**
 * Amateur band plan and frequency units. Frequencies are in kHz; band edges are those of ADIF and
 * include both ends.
 */
public class FrequencyValidator {

    public enum Band {
        B2190M("2190m", 135.7, 137.8),
        B630M("630m", 472, 479),
        B560M("560m", 501, 504),
        B160M("160m", 1800, 2000),
        B80M("80m", 3500, 4000),
        B60M("60m", 5060, 5450),
        B40M("40m", 7000, 7300),
        B30M("30m", 10100, 10150),
        B20M("20m", 14000, 14350),
        B17M("17m", 18068, 18168),
        B15M("15m", 21000, 21450),
        B12M("12m", 24890, 24990),
        B10M("10m", 28000, 29700),
        B6M("6m", 50000, 54000),
        B4M("4m", 70000, 71000),
        B2M("2m", 144000, 148000),
        B1_25M("1.25m", 222000, 225000),
        B70CM("70cm", 420000, 450000),
        B33CM("33cm", 902000, 928000),
        B23CM("23cm", 1240000, 1300000),
        B13CM("13cm", 2300000, 2450000),
        B9CM("9cm", 3300000, 3500000),
        B6CM("6cm", 5650000, 5925000),
        B3CM("3cm", 10000000, 10500000),
        B1_25CM("1.25cm", 24000000, 24250000),
        B6MM("6mm", 47000000, 47200000),
        B4MM("4mm", 75500000, 81000000),
        B2_5MM("2.5mm", 119980000, 120020000),
        B2MM("2mm", 142000000, 149000000),
        B1MM("1mm", 241000000, 250000000);

        final String name;
        final double lower;
        final double upper;

        Band(String name, double lower, double upper) {
            this.name = name;
            this.lower = lower;
            this.upper = upper;
        }
    }

    /**
     * @throws IllegalArgumentException when the frequency is in no amateur band
     */
    public static Band getBand(double kHz) {
        for (Band band : Band.values()) {
            if (kHz >= band.lower && kHz <= band.upper) {
                return band;
            }
        }
        throw new IllegalArgumentException("Not an amateur frequency: " + kHz + " kHz");
    }

    /**
     * The ADIF band name, e.g. "20m".
     */
    public static String getBandName(Band band) {
        return band.name;
    }

    /**
     * The lower edge of the band with this name, in any case.
     *
     * @throws IllegalArgumentException for an unknown band name
     */
    public static double parseBandFrequency(String bandName) {
        for (Band band : Band.values()) {
            if (band.name.equalsIgnoreCase(bandName.trim())) {
                return band.lower;
            }
        }
        throw new IllegalArgumentException("Unknown band: " + bandName);
    }

    public static boolean isAmateurFrequency(double kHz) {
        try {
            getBand(kHz);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Phone is SSB on the bands below 30 MHz, and FM above them and off the bands (null).
     */
    public static boolean isSsbBand(Band band) {
        return band != null && band.upper < 30000;
    }

    /**
     * kHz in one unit of a "frequency_units" value (Hz, kHz, MHz, GHz).
     */
    public static double getUnitFactor(String units) {
        switch (units.toUpperCase(Locale.US)) {
            case "HZ":
                return 0.001;
            case "KHZ":
                return 1;
            case "MHZ":
                return 1000;
            case "GHZ":
                return 1000000;
            default:
                throw new IllegalArgumentException("Unknown frequency unit: " + units);
        }
    }
}
