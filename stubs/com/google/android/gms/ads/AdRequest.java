// Stand-in for the ads library's ad request; the stand-in banner loads nothing, so it keeps nothing.
package com.google.android.gms.ads;

import java.util.Date;

public class AdRequest {
    public static class Builder {
        public Builder setGender(int gender) {
            return this;
        }

        public Builder setBirthday(Date birthday) {
            return this;
        }

        public Builder addTestDevice(String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
