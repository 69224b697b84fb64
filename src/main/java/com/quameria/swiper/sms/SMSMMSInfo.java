package com.quameria.swiper.sms;

/**
 * Plain holder with public fields and no behaviour.
 */
public class SMSMMSInfo {
    public String id; //主键
    public int cs;    //编码   106  UTF-8
}
