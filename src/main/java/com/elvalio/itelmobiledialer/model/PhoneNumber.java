/*
 * Wraps a single number string; its type is always set to Home. Equality compares only the number
 * text.
 */
package com.elvalio.itelmobiledialer.model;

public class PhoneNumber {
	public String phoneNo;
	private PhoneNumberType phoneNumberType;

	public PhoneNumber(String p) {
		phoneNo = p;
		phoneNumberType = PhoneNumberType.Home;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof PhoneNumber) {
			PhoneNumber myPhnuObject = (PhoneNumber) object;
			// The comparison is exact text, so "+1 555" and "1555" differ. A null phoneNo on this
			// side throws.
			return phoneNo.equals(myPhnuObject.phoneNo);
		}
		return false;
	}

	public enum PhoneNumberType {
		Mobile, Work, Home, Main, Other;
	}

}
