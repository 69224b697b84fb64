/*
 * Plain mutable holder for two long figures, total and free.
 */
package com.quameria.swiper.model;

public class SDCardInfo {
    public long total;
    public long free;
}
