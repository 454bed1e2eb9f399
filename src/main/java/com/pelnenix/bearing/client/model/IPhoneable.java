package com.pelnenix.bearing.client.model;

/**
 * A record with phone numbers.
 */
public interface IPhoneable {

    String getPhoneWork();

    String getPhoneMobile();

    String getPhoneOther();

    String getPhoneOtherType();
}
