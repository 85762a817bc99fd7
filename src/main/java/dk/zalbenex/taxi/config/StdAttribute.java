/*
 * Lists the standard order attributes, each with a code string, a drawable icon and a string
 * resource title. findByCode maps a code back to a constant, which is how a stored or received
 * code is turned into an attribute.
 */
package dk.zalbenex.taxi.config;

import dk.pelvovia.Taxi.R;

public enum StdAttribute
{
    Pets("pets", R.drawable.pet_icon, R.string.options_pets_title),
    Dog("pets", R.drawable.pet_icon, R.string.options_dog_title),
    Bike("1 bike", R.drawable.bike_icon, R.string.options_bike_title),
    Bikes("2 bikes", R.drawable.bikes_icon, R.string.options_bikes_title),
    Estate("estate", R.drawable.big_taxi_icon, R.string.options_big_taxi_title),
    FourPeople("low rider", R.drawable.regular_taxi_icon, R.string.options_four_people_title),
    SixPeople("6-person car", R.drawable.big_taxi_icon, R.string.options_six_people_title),
    SevenPeople("7-person car", R.drawable.big_taxi_icon, R.string.options_seven_people_title),
    EightPeople("8-person car", R.drawable.big_taxi_icon, R.string.options_eight_people_title),
    Bags("extra travel bags", R.drawable.extra_baggage_icon, R.string.options_bags_title),
    StationWagon("extra travel bags", R.drawable.extra_baggage_icon, R.string.options_station_wagon_title);

    public final String code;
    public final int icon;
    public final int title;


    StdAttribute(String code, int icon, int title)
    {
        this.code = code;
        this.icon = icon;
        this.title = title;
    }


    /**
     * Scans in declaration order, and the first match wins: "pets" always gives Pets, never Dog,
     * and "extra travel bags" gives Bags, never StationWagon. An unknown or null code returns
     * null.
     */
    static public StdAttribute findByCode(String code)
    {
        for (StdAttribute a : StdAttribute.values())
        {
            if (a.code.equals(code))
            {
                return a;
            }
        }
        return null;
    }
}
