/*
 * Holds one label and its running hit count, starting at zero.
 */
package com.elvalio.itelmobiledialer.testunit;

final class TestHitRecord {
    String label;
    int hitCount;

    TestHitRecord(String label){
        this.label = label;
        this.hitCount = 0;
    }
}
