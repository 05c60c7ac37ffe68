// Stand-in for the ads library's ad request; it holds what the builder was given.
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdRequest {
    private final int gender;
    private final Date birthday;
    private final List<String> testDevices;

    private AdRequest(Builder builder) {
        gender = builder.gender;
        birthday = builder.birthday;
        testDevices = new ArrayList<String>(builder.testDevices);
    }

    public static class Builder {
        private int gender;
        private Date birthday;
        private final List<String> testDevices = new ArrayList<String>();

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder addTestDevice(String device) {
            testDevices.add(device);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
