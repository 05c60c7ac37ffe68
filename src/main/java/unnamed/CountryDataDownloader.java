/*
 * Maps a country product and a download type to a fixed archive URL for DataDownloader, returning
 * null for any pair it does not list. The shared instance is created on the first getInstance call
 * and reused after that.
 */
package unnamed;

import android.content.Context;

public class CountryDataDownloader extends DataDownloader {
    private static CountryDataDownloader instance;

    public CountryDataDownloader(Context context) {
        super(context);
    }

    /**
     * Later calls ignore c, so the instance keeps the context from the first call.
     */
    public static CountryDataDownloader getInstance(Context c) {
        if (instance == null) {
            instance = new CountryDataDownloader(c);
        }
        return instance;
    }

    @Override
    protected String getDownloadUrl(Product.ProductKind countryId, DataDownloader.DownloadType downloadType) {
        // Stays null when no case matches. For example, US with NAMES matches no inner case, so
        // null is returned and requestDownload starts nothing.
        String url = null;
        switch (countryId) {
            case FRANCE:
                switch (downloadType) {
                    case NAMES:
                        url = "https://downloads.example/data/france_names.zip";
                        break;
                    case OFFLINE:
                        url = "https://downloads.example/data/france_geo.zip";
                        break;
                }
                break;
            // US lists only OFFLINE, so NAMES, OTHER and ALL all return null.
            case US:
                switch (downloadType) {
                    case OFFLINE:
                        url = "https://downloads.example/data/usa_counties.zip";
                        break;
                }
                break;
            case ITALY:
                switch (downloadType) {
                    case NAMES:
                        url = "https://downloads.example/data/italy_names.zip";
                        break;
                    case OFFLINE:
                        url = "https://downloads.example/data/italy_counties.zip";
                        break;
                }
                break;
            // UK, CANADA and BULGARIA ignore downloadType and return their names archive for every
            // type, OFFLINE and ALL included.
            case UK:
                url = "https://downloads.example/data/uk_names.zip";
                break;
            case CANADA:
                url = "https://downloads.example/data/canada_names.zip";
                break;
            case BULGARIA:
                url = "https://downloads.example/data/bulgaria_names.zip";
                break;
            case RUSSIA:
                switch (downloadType) {
                    case NAMES:
                        url = "https://downloads.example/data/russia_names.zip";
                        break;
                    case OFFLINE:
                        url = "https://downloads.example/data/russia_counties.zip";
                        break;
                }
                break;
        }
        return url;
    }
}
