package unnamed;

import java.util.Date;

/**
 * One contact as signed for LoTW. Frequencies are in kHz.
 */
public class Qso {
    /**
     * Every mode the log stores: the mode list's entries, PHONE (the default), the old DATA and
     * UNKNOWN (rows from before the mode column existed).
     */
    public enum Mode {
        PHONE, SSB, FM, AM, CW, RTTY, PSK31, DATA, UNKNOWN
    }

    public String callSign;
    public double frequency;
    public double rxFrequency;
    public FrequencyValidator.Band band;
    public FrequencyValidator.Band rxBand;
    public Mode mode;
    public Date time;
    public String notes;
}
