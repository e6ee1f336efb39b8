/*
 * Declares an enum type with no constants, so no values exist.
 */
package com.elvalio.itelmobiledialer.testunit;

public enum TimerType {

    ;
}
