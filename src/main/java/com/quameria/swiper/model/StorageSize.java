/*
 * Plain mutable holder pairing a float value with a String suffix.
 */
package com.quameria.swiper.model;

public class StorageSize {
    public float value;
    public String suffix;
}
