package dk.zalbenex.taxi.status;

/**
 * No constructor or accessors, so code in this package sets the fields directly.
 */
public class CompanyObject {

	String name;				// company name
    String short_name;          // company short name
    String telephone;           // company telephone number
	String image;				// company image

}
