/*
 * Declares two getters for a current MyAddress and its string id.
 */
package dk.zalbenex.taxi.location;

import dk.pelvovia.common.MyAddress;

public interface SelectLocationFragmentInterface
{
	MyAddress getCurrentAddress();
	
	String getCurrentAddressId();
}
