/*
 * Holds a location's attributes as untyped values and returns each one as text. Every getter calls
 * toString on its field and removes every "{}" from the result, so a field holding an empty map,
 * whose text is "{}", reads as an empty string.
 */
package com.valteno.android.location.feeds.datamodel.megafeed.islikely;

public class Attributes {

	/*
	<location local_offset_hours="-4" offset="-4" timezone="EDT" country="US" region="VA" city="Alexandria" zipcode="22333" lat="38.85" lon="-77.05"> </location>
    */
    private Object lat;
    private Object lon;
    private Object timezone;
    private Object city;
    private Object region;
    private Object country;
    private Object zipcode;
    private Object offset;
    private Object localOffsetHours;

    /**
     * Each field must be set before its getter runs, since toString is called without a null
     * check. A value of 38.85 reads back as "38.85".
     */
    public String lat(){
        return lat.toString().replace("{}","");
    }
    public String lon(){
        return lon.toString().replace("{}", "");
    }

    public String timezone(){
        return timezone.toString().replace("{}", "");
    }

    public String city(){
        return city.toString().replace("{}", "");
    }

    public String region(){
        return region.toString().replace("{}", "");
    }

    public String country(){
        return country.toString().replace("{}", "");
    }

    public String zipcode(){
        return zipcode.toString().replace("{}", "");
    }
    public String offset(){
        return offset.toString().replace("{}", "");
    }


    public String local_offset_hours() { return localOffsetHours.toString().replace("{}", ""); }
}
